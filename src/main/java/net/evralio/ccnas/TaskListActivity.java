/*
 * Lists every task in TaskManager.tasks in a TaskAdapter, sorted by FieldGetter.TASK_KEY.
 * refreshTaskList rebuilds the list on each onResume. It can be called from any thread: off the
 * main thread it posts "UpdateTaskList" to EventCenter instead of touching views. The refresh
 * button calls fetchTaskAndDevice.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.core.EventCenter;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import app.ui.FieldGetter;
import app.ui.SyncTask;
import app.ui.TaskAdapter;
import app.ui.TaskManager;

public class TaskListActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        ListView listView = findViewById(R.id.listViewTask);
        listView.setAdapter(new TaskAdapter(this));
    }


    @Override
    public final void onResume() {
        super.onResume();
        refreshTaskList();
    }

    public void onClickButtonRefresh(View view) {
        fetchTaskAndDevice();
    }

    public final void refreshTaskList() {
        // Views may only be changed on the main thread, and comparing loopers tells whether this
        // call runs there.
        if(Looper.getMainLooper() == Looper.myLooper()) {
            ListView listView = findViewById(R.id.listViewTask);
            TaskAdapter adapter = (TaskAdapter) listView.getAdapter();
            Objects.requireNonNull(adapter);
            // Copying the map's values into a new list lets it be sorted without changing
            // TaskManager.tasks and gives the adapter a snapshot.
            List<SyncTask> tasks = new LinkedList<>(TaskManager.tasks.values());
            tasks.sort(Comparator.comparing(FieldGetter.TASK_KEY));
            // Clearing before addAll makes the adapter mirror the current task set; removed tasks
            // disappear.
            adapter.clear();
            adapter.addAll(tasks);
            adapter.notifyDataSetChanged();
        } else {
            EventCenter.post("UpdateTaskList", null, true);
        }
    }
}
