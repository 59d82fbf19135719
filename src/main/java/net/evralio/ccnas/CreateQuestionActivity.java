/*
 * Form for posting a question. The title and content are trimmed and both are required, and the
 * request is sent on its own ApiClient thread without error reporting, with a simple time check to
 * block quick repeat posts.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSONObject;

import app.core.TimeUtil;

import app.ui.UiUtils;

import app.socket.ApiClient;

public class CreateQuestionActivity extends BaseActivity {

    public void onClickButtonCancel(View view) {
        finish();
    }

    public void onClickButtonCreate(View view) {
        EditText etTitle = findViewById(R.id.et_title);
        EditText etContent = findViewById(R.id.et_content);
        String title = etTitle.getText().toString().trim();
        String content = etContent.getText().toString().trim();
        // Text that is only spaces counts as empty once trimmed.
        if (title.isEmpty() || content.isEmpty()) {
            UiUtils.showMessageResource(R.string.hit_question);
            return;
        }
        JSONObject payload = UiUtils.buildLoginParams();
        payload.put("title", title);
        payload.put("content", content);
        // The shared lastSendTimes map is checked by hand here instead of going through
        // sendThrottled, because this request turns off error reporting.
        long lastSendTime = ApiClient.lastSendTimes.getOrDefault("createQuestion", 0L);
        long now = TimeUtil.now();
        // A second post less than 3 TimeUtil.now units after the last one only shows a tip.
        if (now - lastSendTime < 3) {
            UiUtils.showTipResource(R.string.frequent_operation);
        } else {
            ApiClient.lastSendTimes.put("createQuestion", now);
            ApiClient httpClient = new ApiClient("createQuestion", payload);
            httpClient.setReportErrors(false);
            httpClient.start();
        }
        // The form closes in both branches, so text from a throttled attempt is lost.
        finish();
    }

    public void onClickEditText(View view) {
        EditText etContent = findViewById(R.id.et_content);
        etContent.requestFocus();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_question);
        ScrollView layoutAll = findViewById(R.id.scrollView);
        // Any drag over the scroll area moves focus to the content field.
        layoutAll.setOnDragListener(new View.OnDragListener() {
            @Override
            public final boolean onDrag(View v, DragEvent event) {
                EditText et = findViewById(R.id.et_content);
                et.requestFocus();
                // Returning false leaves the drag unaccepted, so this view gets no further events
                // from that drag.
                return false;
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only warns; the form stays usable while logged out.
        if (!loggedIn)
            UiUtils.showMessageResource(R.string.please_login_first);
    }

}
