/*
 * Shows the user's current pairing (match) record and lets them withdraw it. When the intent has a
 * non-empty "matchCode" extra, onCreate fills five text views from the extras. Otherwise it sends
 * a throttled "queryMatch" request, and refreshMatch later fills the same views from the response.
 * The match-code view also serves as state: cancel reads its text and sends "cancelMatch" only
 * when that text is not the idle string.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import app.core.TimeUtil;

import app.socket.ApiClient;

import app.ui.UiUtils;

public class MatchInfoActivity extends BaseActivity {
    /** 响应撤销匹配按钮点击 **/
    public void onClickButtonCancel(View view) {
        // 如果处于空闲状态就忽略
        // 否则发送撤销匹配指令
        TextView textView = findViewById(R.id.textView6);
        // The code is read back from the view rather than from a field, so whatever onCreate or
        // refreshMatch last wrote decides what gets cancelled.
        String code = textView.getText().toString().trim();
        // The comparison is against the localized idle string, which refreshMatch writes when
        // there is no match; any other text, including an empty one, is sent as the code.
        if (code.equals(getString(R.string.idle))) {
            return;
        }
        JSONObject params = UiUtils.buildLoginParams();
        params.put("matchCode", code);
        ApiClient.sendThrottled("cancelMatch", params);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_info);
        Intent intent = getIntent();
    
        // 如果有上一次任务信息就使用
        String code = intent.getStringExtra("matchCode");
        // Both a null and an empty code count as no earlier record and fall through to the query
        // branch.
        if (code != null && !code.equals("")) {
            TextView taskName = findViewById(R.id.textView20);
            TextView path1 = findViewById(R.id.textView1);
            TextView matchCode = findViewById(R.id.textView6);
            TextView lastTime = findViewById(R.id.textView2);
            TextView typeText = findViewById(R.id.textView22);
            taskName.setText(intent.getStringExtra("taskName"));
            path1.setText(UiUtils.replaceStoragePaths(intent.getStringExtra("path1")));
            matchCode.setText(code);
            // A missing "mode" extra defaults to 0 before the label lookup, and a missing
            // "lastTime" likewise becomes 0 before formatting.
            typeText.setText(UiUtils.getTypeLabel(intent.getIntExtra("mode", 0)));
    
            // 格式化最后匹配时间
            lastTime.setText(TimeUtil.formatTime(intent.getLongExtra("lastTime", 0)));
    
        // 否则主动查询匹配信息
        } else {
            JSONObject params = UiUtils.buildLoginParams();
            ApiClient.sendThrottled("queryMatch", params);
        }
    }

    /** 显示查询到的匹配信息，没有匹配时显示空闲 **/
    public final void refreshMatch(JSONObject response) {
        // A missing "matchInfo" object means no active match: only the code view is reset to idle,
        // and the other views keep their earlier text.
        JSONObject data = response.getJSONObject("matchInfo");
        TextView matchCode = findViewById(R.id.textView6);
        if (data == null) {
            matchCode.setText(R.string.idle);
            return;
        }
        TextView taskName = findViewById(R.id.textView20);
        TextView path1 = findViewById(R.id.textView1);
        TextView lastTime = findViewById(R.id.textView2);
        TextView typeText = findViewById(R.id.textView22);
        taskName.setText(data.getString("taskName"));
        path1.setText(UiUtils.replaceStoragePaths(data.getString("path1")));
        matchCode.setText(data.getString("matchCode"));
        // With fastjson, getIntValue and getLongValue give 0 for absent keys, so a partial record
        // still shows a label and a time.
        typeText.setText(UiUtils.getTypeLabel(data.getIntValue("mode")));
        lastTime.setText(TimeUtil.formatTime(data.getLongValue("lastTime")));
    }
}
