/*
 * Collects a pairing code and a local folder, then sends a throttled "matchTask" request carrying
 * both plus the login params. The folder comes from SelectPathActivity, launched with request code
 * 1; its result code 2 and "path" extra fill the second input. A result code of 1 from any child
 * makes this page also finish with result 1, passing the close request up to its own caller.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.socket.ApiClient;

import app.ui.UiUtils;

public class MatchTaskActivity extends BaseActivity {
    /** 响应取消按钮点击 **/
    public void onClickButtonCancel(View view) {
        finish();
    }
    
    /** 响应下一步按钮点击 **/
    public void onClickButtonNext(View view) {
        // 取出输入框数据
        EditText editText = findViewById(R.id.editText1);
        EditText editText2 = findViewById(R.id.editText2);
        // The trimmed code must be 4 to 8 characters inclusive; for example "12345" passes, while
        // "123" or "123456789" shows the format error.
        String matchCode = editText.getText().toString().trim();
    
        // 如果配对码不合法就提示
        if (matchCode.length() < 4 || matchCode.length() > 8) {
            UiUtils.showMessageResource(R.string.pair_code_format_error);
            return;
        }
    
        // 如果没有选择文件夹就提示
        String path2 = editText2.getText().toString().trim();
        // Only emptiness is checked here; the text is whatever the folder picker wrote or the user
        // typed.
        if (path2.isEmpty()) {
            UiUtils.showMessageResource(R.string.select_dir_first);
            return;
        }
    
        // 取出输入框数据
        editText = findViewById(R.id.editText1);
        editText2 = findViewById(R.id.editText2);
        matchCode = editText.getText().toString().trim();
    
        // 如果配对码不合法就提示
        if (matchCode.length() < 4 || matchCode.length() > 8) {
            UiUtils.showMessageResource(R.string.pair_code_format_error);
            return;
        }
    
        // 如果我的目录未选择就提示
        path2 = editText2.getText().toString().trim();
        if (path2.isEmpty()) {
            UiUtils.showMessageResource(R.string.select_dir_first);
            return;
        }
    
        // 发送请求
        JSONObject params = UiUtils.buildLoginParams();
        params.put("path2", path2);
        params.put("matchCode", matchCode);
        ApiClient.sendThrottled("matchTask", params);
    }
    
    /** 响应选择文件夹按钮点击 **/
    public void onClickButtonSelectPath(View view) {
        // 打开选择文件夹页面
        Intent intent = new Intent(this, SelectPathActivity.class);
        // Request code 1 is how onActivityResult recognises the folder picker's reply.
        startActivityForResult(intent, 1);
    }
    
    /** 处理onActivityResult消息 **/
    @SuppressWarnings("deprecation")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        // 如果取消就忽略
        if (resultCode == RESULT_CANCELED) {
            return;
        }
    
        // 如果需要关闭本页面
        if (resultCode == 1) {
            setResult(1);
            finish();
            return;
        }
    
        // 如果带回了选择的文件夹就设定
        if (requestCode == 1 && resultCode == 2 && data != null) {
            String path = data.getStringExtra("path");
            EditText editText = findViewById(R.id.editText2);
            editText.setText(path);
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_task);
    }
}
