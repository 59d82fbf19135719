/*
 * Browses folders under external storage with a FileBrowserAdapter on the list view and returns
 * the chosen folder via setReturn, with result code 2 and a "path" extra. The adapter's currentDir
 * is the shared navigation state: the up, root and new-folder actions read it and call navigateTo,
 * where null means the starting view. New folders are named through InputActivity (request code 1)
 * and created inside currentDir.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.Objects;

import app.ui.FileBrowserAdapter;
import app.ui.UiUtils;

public class SelectPathActivity extends BaseActivity {
    /**
     * Up navigation stops at this folder.
     */
    public final File rootDir = Environment.getExternalStorageDirectory();
    
    /** 响应界面回复消息 **/
    @SuppressWarnings("deprecation")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果是创建新目录
        if (requestCode == 1 && resultCode == 1 && data != null) {
            // InputActivity replies with result code 1 and the typed name in "text".
            String dirName = data.getStringExtra("text");
    
            // 获取文件夹适配器
            ListView listView = findViewById(R.id.listView);
            FileBrowserAdapter adapter = (FileBrowserAdapter) listView.getAdapter();
            // In the start view there is no folder to create into, so the name is dropped.
            if (adapter.currentDir == null) {
                return;
            }
    
            // 如果文件夹不存在就创建之
            File newDir = new File(adapter.currentDir, dirName);
            // If the folder already exists, nothing is shown and nothing is refreshed.
            if (!newDir.exists()) {
                // mkdirs also creates missing parents, so a name such as "a/b" makes two levels.
                if (newDir.mkdirs()) {
                    // Navigating to the same folder reloads its listing so the new entry appears.
                    adapter.navigateTo(adapter.currentDir);
                } else {
                    UiUtils.showMessageResource(R.string.create_dir_fail);
                }
            }
        }
    }
    
    /** 响应“新建文件夹”按钮点击 **/
    public void onClickButtonNewDir(View view) {
        // 打开新建文件夹的页面
        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("title", getString(R.string.new_dir));
        intent.putExtra("tips", getString(R.string.dir_name_text));
        intent.putExtra("maxLen", 100);
        startActivityForResult(intent, 1);
    }
    
    /** 响应“上一级”按钮点击 **/
    @RequiresApi(api = Build.VERSION_CODES.R)
    public void onClickButtonPre(View view) {
        // 获取文件夹适配器
        ListView listView = findViewById(R.id.listView);
        FileBrowserAdapter adapter = (FileBrowserAdapter) listView.getAdapter();
        // From the start view, "up" just reloads that view.
        if (adapter.currentDir == null) {
            adapter.navigateTo(null);
            return;
        }
    
        // 如果当前目录已经是根目录就忽略
        if (adapter.currentDir.equals(rootDir)) {
            return;
        }
        // 导航到上一级文件夹
        File preDir = adapter.currentDir.getParentFile();
        // Throws if the folder has no parent; this line is reached only when currentDir is not
        // rootDir.
        Objects.requireNonNull(preDir);
        adapter.navigateTo(preDir);
    }
    
    /** 响应“返回根目录”按钮点击 **/
    @RequiresApi(api = Build.VERSION_CODES.R)
    public void onClickButtonRoot(View view) {
        // 获取文件夹适配器
        ListView listView = findViewById(R.id.listView);
        FileBrowserAdapter adapter = (FileBrowserAdapter) listView.getAdapter();
        adapter.navigateTo(null);
    }
    
    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_path);
        ListView listView = findViewById(R.id.listView);
        FileBrowserAdapter adapter = new FileBrowserAdapter(this);
        listView.setAdapter(adapter);
        // null opens the adapter's starting view.
        adapter.navigateTo(null);
    }
    
    /** 返回选中的路径 **/
    public final void setReturn(String path) {
        // Result code 2 with a "path" extra is the reply that MatchTaskActivity and
        // PreTaskActivity accept from this page.
        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(2, intent);
        finish();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
    }
}
