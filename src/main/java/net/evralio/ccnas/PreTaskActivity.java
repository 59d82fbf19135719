/*
 * Configures a new task before it is created: mode, task name, source folder, optional target
 * folder and file-suffix filter. onCreate takes the base name, type, path and types from the
 * intent, derives a unique name and renders the form. Child pages for the name (request 1),
 * suffixes (2), mode (3) and target folder (4) report back through onActivityResult, and each
 * update ends in refreshViews. Types 1 and 2 create a local task with a target folder via
 * "createLocalTask"; every other type creates a match via "createMatch". When pendingFinish is 1,
 * the next onResume finishes the page with result 1.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.socket.ApiClient;

import app.ui.TaskManager;
import app.ui.UiUtils;

public class PreTaskActivity extends BaseActivity {
    /**
     * Values follow ModifyModeActivity's result codes; 2 and 5 map to sync, all others to backup.
     */
    public int type = 3;                    // 任务模式
    public String sourcePath = null;        // 源文件夹
    public String targetPath = null;        // 目标文件夹
    public int pendingFinish = 0;           // 为1时在页面恢复时关闭本页面
    public String types;                     // 要处理的文件名后缀
    public String baseTaskName = "";        // 基础任务名
    public String taskName;               // 任务名
    
    /** 生成当前任务名 **/
    public final void generateTaskName() {
        // 根据当前任务类型生成基础任务名
        String baseName;
        // Only types 2 and 5 get the sync prefix; every other type, including 0 from a missing
        // extra, gets the backup prefix.
        if (type == 2 || type == 5) {
            baseName = getString(R.string.task_sync) + "-" + baseTaskName;
        } else {
            baseName = getString(R.string.task_backup) + "-" + baseTaskName;
        }
    
        // 查找一个可用的任务名
        String taskName = "";
        // Tries the base name, then base_1 up to base_999. For example, if "X-Photos" and
        // "X-Photos_1" both exist, "X-Photos_2" is chosen. If all 1000 are taken, the loop ends
        // holding base_999.
        for (int i = 0; i < 1000; ++i) {
            // 计算试探性的任务名
            if (i > 0) {
                taskName = baseName + "_" + i;
            } else {
                taskName = baseName;
            }
        
            // 如果没有这个任务名就使用当前的
            if (!TaskManager.hasTaskName(taskName)) {
                break;
            }
        }
        this.taskName = taskName;
    }
    
    /** 根据当前数据刷新UI **/
    public final void refreshViews() {
        TextView taskNameText = findViewById(R.id.textView20);
        TextView pathText = findViewById(R.id.textView1);
        TextView typeText = findViewById(R.id.textView3);
        EditText fileTypesText = findViewById(R.id.editText0);
        taskNameText.setText(taskName);
        pathText.setText(UiUtils.replaceStoragePaths(sourcePath));
        // A null or empty filter is shown as the all-types label, meaning no suffix filter.
        if (types != null && !types.isEmpty()) {
            fileTypesText.setText(types);
        } else {
            fileTypesText.setText(R.string.all_file_types);
        }
        if (type == 1) {
            typeText.setText(R.string.type_backup_express);
        } else if (type == 2) {
            typeText.setText(R.string.type_safe_backup);
        } else if (type == 3) {
            typeText.setText(R.string.type_incremental);
        } else if (type == 5) {
            typeText.setText(R.string.type_express_backup);
        }
    
        // 目标文件夹
        LinearLayout targetPathLayout = findViewById(R.id.nasPathLayout);
        // 如果是快速备份模式或安全备份模式
        if (type == 1 || type == 2) {
            TextView targetPathText = findViewById(R.id.nasPath);
            targetPathText.setText(UiUtils.replaceStoragePaths(this.targetPath));
            targetPathLayout.setVisibility(View.VISIBLE);
        // 隐藏目标文件夹面板
        } else {
            targetPathLayout.setVisibility(View.GONE);
        }
    }
    
    /** 响应onActivityResult消息 **/
    @SuppressWarnings("deprecation")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        // 如果取消就忽略
        if (resultCode == RESULT_CANCELED) {
            return;
        }
    
        // 如果是输入任务名
        if (requestCode == 1) {
            String taskName = data.getStringExtra("text");
            // An empty returned name keeps the current one, and a duplicate name shows an error
            // and keeps it too.
            if (taskName != null && !taskName.isEmpty()) {
                // 如果任务名已经存在就提示
                if (TaskManager.hasTaskName(taskName)) {
                    UiUtils.showMessageResource(R.string.error_taskname_exists);
                    return;
                }
            
                // 如果任务名可用就设定
                this.taskName = taskName;
                refreshViews();
            }
            return;
    
        // 如果是选择文件类型
        } else if (requestCode == 2) {
            // 如果确定设定
            if (resultCode == 2) {
                types = data.getStringExtra("types");
                refreshViews();
            }
            return;
    
        // 如果是修改模式
        } else if (requestCode == 3) {
            // The child's result code itself becomes the new mode.
            type = resultCode;
        
            // 生成一个新的任务名
            String taskName = this.taskName;
            generateTaskName();
            if (!taskName.equals(this.taskName)) {
                UiUtils.showMessageResource(R.string.need_sync);
            }
            refreshViews();
            return;
        }
    
        // 如果带回了选择的文件夹就设定
        if (requestCode == 4 && resultCode == 2 && data != null) {
            targetPath = data.getStringExtra("path");
            refreshViews();
            return;
        }
    }
    
    /** 响应“确定”按钮点击 **/
    public void onClickButtonOK(View view) {
        // The name must be 2 to 32 characters inclusive; 32 matches the maxLen given to
        // InputActivity.
        if (taskName.length() < 2 || taskName.length() > 32) {
            UiUtils.showMessageResource(R.string.error_taskname_length);
            return;
        }
    
        // 如果没有源文件夹就忽略
        if (sourcePath == null || sourcePath.isEmpty()) {
            // A missing source folder stops the request without any message.
            return;
        }
    
        // 如果没有选择目标文件夹就提示
        if (type == 1 || type == 2) {
            if (targetPath == null || targetPath.isEmpty()) {
                UiUtils.showMessageResource(R.string.select_target_dir_first);
                return;
            }
        }
    
        // 根据当前模式生成新任务
        JSONObject params = UiUtils.buildLoginParams();
        int mode = UiUtils.MODE_BACKUP;
        if (type == 2 || type == 5) {
            mode = UiUtils.MODE_SYNC;
        }
    
        // 如果是本地任务
        if (type == 1 || type == 2) {
            // 如果目标目录是源目录的子目录就提示
            if ((targetPath + "/").startsWith(sourcePath + "/")) {
                UiUtils.showMessageResource(R.string.backup_dst_contains_src);
                return;
            }
            params.put("path1", sourcePath);
            params.put("path2", targetPath);
            // types may be null or empty here, and is sent as-is.
            params.put("types", types);
            params.put("taskName", taskName);
            params.put("mode", mode);
            ApiClient.sendThrottled("createLocalTask", params);
    
        // 否则创建匹配任务
        } else {
            params.put("path1", sourcePath);
            params.put("taskName", taskName);
            params.put("mode", mode);
            params.put("types", types);
            ApiClient.sendThrottled("createMatch", params);
        }
    
        // 禁用确定按钮
        Button buttonOK = findViewById(R.id.buttonOK);
        // Disabled after sending to stop duplicate submissions; onCreate enables it again.
        buttonOK.setEnabled(false);
    }
    
    /** 响应“修改模式”按钮点击 **/
    public void onClickModifyMode(View view) {
        Intent intent = new Intent(this, ModifyModeActivity.class);
        startActivityForResult(intent, 3);
    }
    
    /** 响应“修改目标文件夹”按钮点击 **/
    public void onClickModifyPath2(View view) {
        // 打开选择文件夹页面
        Intent intent = new Intent(this, SelectPathActivity.class);
        startActivityForResult(intent, 4);
    }
    
    /** 响应“修改任务名”按钮点击 **/
    public void onClickModifyTaskName(View view) {
        // 打开任务名输入页面
        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("title", getString(R.string.modify_task_name));
        intent.putExtra("tips", getString(R.string.taskname_valid_tips));
        // The current name is prefilled, and maxLen 32 matches the upper limit checked in
        // onClickButtonOK.
        intent.putExtra("text", taskName);
        intent.putExtra("maxLen", 32);
        startActivityForResult(intent, 1);
    }
    
    /** 响应“修改文件后缀”按钮点击 **/
    public void onClickModifyTypes(View view) {
        // 打开文件类型选择页面
        Intent intent = new Intent(this, SelectFileTypeActivity.class);
        startActivityForResult(intent, 2);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_task);
    
        // 取出上一个页面传递过来的数据
        Intent intent = getIntent();
        baseTaskName = intent.getStringExtra("taskName");
        // A missing "type" extra gives 0, which takes the backup prefix and matches none of the
        // type labels.
        type = intent.getIntExtra("type", 0);
    
    
        // 生成任务名
        generateTaskName();
        sourcePath = intent.getStringExtra("path");
        types = intent.getStringExtra("types");
    
        // 启用确定按钮
        Button buttonOK = findViewById(R.id.buttonOK);
        buttonOK.setEnabled(true);
        refreshViews();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // 如果需要退出本页面
        if (pendingFinish == 1) {
            // Reset before finishing so the flag does not carry into a later resume.
            pendingFinish = 0;
            setResult(1);
            finish();
            return;
        }
    }
}
