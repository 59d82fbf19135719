/*
 * Shows the user's questions in a ListView backed by a QuestionAdapter and lets them add new ones.
 * onCreate installs an empty adapter and sends a throttled "queryQuestion" request. updateListView
 * replaces the rows with a reply's questionList. onClickButtonCreate opens CreateQuestionActivity
 * with request code 1, and onActivityResult appends the returned fields as one new row. Both
 * update paths reach the adapter through the ListView, so they rely on onCreate having installed
 * it.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.socket.ApiClient;
import app.ui.QuestionAdapter;
import app.ui.UiUtils;

public class ServiceActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        ListView listView = findViewById(R.id.listViewService);
        QuestionAdapter adapter = new QuestionAdapter(this);
        listView.setAdapter(adapter);
        JSONObject params = UiUtils.buildLoginParams();
        // The reply is not read here; updateListView is what fills the list from a reply.
        ApiClient.sendThrottled("queryQuestion", params);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onClickButtonCreate uses. resultCode is not checked, so any
        // returned intent carrying data adds a row. Missing extras become 0 or null in that row.
        if(requestCode != 1 || data == null) return;
        int id = data.getIntExtra("id", 0);
        String title = data.getStringExtra("title");
        long createTime = data.getLongExtra("createTime", 0);
        long answerTime = data.getLongExtra("answerTime", 0);
        String content = data.getStringExtra("content");
        String answer = data.getStringExtra("answer");
        ListView listView = findViewById(R.id.listViewService);
        QuestionAdapter adapter = (QuestionAdapter)listView.getAdapter();
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("title", title);
        item.put("createTime", createTime);
        item.put("answerTime", answerTime);
        item.put("content", content);
        item.put("answer", answer);
        adapter.add(item);
        adapter.notifyDataSetChanged();
    }

    public final void updateListView(JSONObject response) {
        ListView listView = findViewById(R.id.listViewService);
        QuestionAdapter adapter = (QuestionAdapter)listView.getAdapter();
        // Clearing first makes each reply replace the list instead of extending it.
        adapter.clear();
        adapter.addAll(response.getJSONArray("questionList"));
    }

    public void onClickButtonCreate(View view) {
        Intent intent = new Intent(this, CreateQuestionActivity.class);
        startActivityForResult(intent, 1);
    }
}
