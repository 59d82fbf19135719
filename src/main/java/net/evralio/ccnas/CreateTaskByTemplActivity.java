/*
 * Lists task templates held in UiUtils.taskTemplates and also lets the user pick a custom path,
 * handing either route on to task setup. onCreate installs a CreateTaskTemplAdapter on the list
 * before it calls loadTaskTemplates, which casts the list's adapter back to that type. A custom
 * pick runs in two steps: SelectPathActivity under request code 1, then PreTaskActivity under
 * request code 2. Only a result of 1 from the second step closes this screen.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.core.TimeUtil;

import java.io.File;
import java.util.LinkedList;

import app.ui.UiUtils;
import app.ui.CreateTaskTemplAdapter;

import app.socket.ApiClient;

public class CreateTaskByTemplActivity extends BaseActivity {
    
    public final void loadTaskTemplates()
    {
        // Both branches show whatever UiUtils.taskTemplates holds right now; this method reads the
        // shared list straight after sending rather than taking a reply from the request.
        LinkedList<JSONObject> taskTemplates;
        // Only ask the server again once the last request is older than 600
        if(TimeUtil.isRecent("getTaskTempList", 600))
            taskTemplates = UiUtils.taskTemplates;
        else
        {
            // The time is marked before sending, so further calls inside the window reuse the
            // shared list without sending another request.
            TimeUtil.markTime("getTaskTempList");
            JSONObject jsonData = new JSONObject();
            jsonData.put("userid", BaseActivity.getUserID());
            jsonData.put("deviceID", BaseActivity.getAppId());
            ApiClient.sendThrottled("getTaskTempl", jsonData);
            taskTemplates = UiUtils.taskTemplates;
        }
        
        // With no list yet, the adapter keeps the rows it already has.
        if(taskTemplates == null) return;
        ListView lvFiles = findViewById(R.id.lvFiles);
        CreateTaskTemplAdapter adapter = (CreateTaskTemplAdapter) lvFiles.getAdapter();
        // Clearing first means each load replaces the rows instead of appending duplicates.
        adapter.clear();
        adapter.addAll(taskTemplates);
        adapter.notifyDataSetChanged();
    }
    
    public void onClickCustom(View view)
    {
        Intent intent = new Intent(this, SelectPathActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_tpl);
        ListView lvFiles = findViewById(R.id.lvFiles);
        CreateTaskTemplAdapter adapter = new CreateTaskTemplAdapter(this);
        lvFiles.setAdapter(adapter);
        loadTaskTemplates();
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child activity ends here for either request code, before any extras are
        // read.
        if(resultCode == RESULT_CANCELED) 
            return;

        if(requestCode == 1)
        {
            if(resultCode == 2)
            {
                if(data == null) return;
                String path = data.getStringExtra("path");
                // Only the last path part names the task: a picked path of /sdcard/Docs gives
                // taskName Docs, while pos and path both carry the full absolute path.
                File selectedFile = new File(path);
                String filename = selectedFile.getName();
                Intent intent = new Intent(this, PreTaskActivity.class);
                intent.putExtra("taskName", filename);
                intent.putExtra("pos", selectedFile.getAbsolutePath());
                // Every custom pick sends type 3 and an empty types value; no template is involved
                // on this route.
                intent.putExtra("type", 3);
                intent.putExtra("types", "");
                intent.putExtra("path", selectedFile.getAbsolutePath());
                startActivityForResult(intent, 2);
            }
        }
        else if(requestCode == 2)
        {
            // Result 1 from task setup closes this screen too; any other result leaves the user
            // here to choose again.
            if(resultCode == 1)
                finish();
        }
    }
}
