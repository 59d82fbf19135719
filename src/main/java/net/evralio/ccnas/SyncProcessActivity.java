/*
 * Shows the progress of the sync tasks held in TaskManager.tasks. onCreate installs a
 * TaskListAdapter, fills it through refresh, and shows a not_task message when there are no tasks.
 * refreshItem updates one task's row in place. It scans only the rows on screen for the adapter
 * item equal to the task and rewrites that row's text views directly, so a progress change does
 * not rebuild the whole list.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.SyncTask;
import app.ui.TaskListAdapter;
import app.ui.TaskManager;
import app.ui.UiUtils;

public class SyncProcessActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_process);
        ListView listView = findViewById(R.id.listViewSyncTask);
        TaskListAdapter adapter = new TaskListAdapter(this);
        listView.setAdapter(adapter);
        // The empty message only informs the user; the list is still shown, with no rows.
        adapter.refresh();
        if(TaskManager.tasks.isEmpty()) {
            UiUtils.showMessageResource(R.string.not_task);
        }
    }

    public void onClickButtonBack(View view) {
        finish();
    }

    public final void refreshItem(int taskId) {
        SyncTask task = TaskManager.getTask(taskId);
        // An id that TaskManager does not know is ignored.
        if(task == null) return;
        ListView listView = findViewById(R.id.listViewSyncTask);
        TaskListAdapter adapter = (TaskListAdapter)listView.getAdapter();
        // Both positions are adapter positions of the rows on screen. For example, with rows 5 to
        // 9 visible, item 7 is child 7 - 5 = 2. A task scrolled out of view is not touched here.
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        for(int i = start; i <= end; i++){
            // equals compares the task against each visible item, and the loop keeps scanning
            // after a match.
            if(task.equals(adapter.getItem(i))){
                // child views are indexed from the first visible row
                View view = listView.getChildAt(i - start);
                // Every row view must contain all nine ids, since a missing one gives null and its
                // setText would throw.
                TextView textViewTaskName = view.findViewById(R.id.textViewTaskName);
                TextView textViewTransferFile = view.findViewById(R.id.textViewTransferFile);
                TextView textViewPendingCount = view.findViewById(R.id.textViewPendingCount);
                TextView textViewTransferSpeed = view.findViewById(R.id.textViewTransferSpeed);
                TextView textViewTransferProgress = view.findViewById(R.id.textViewTransferProgress);
                TextView textViewCopyFile = view.findViewById(R.id.textViewCopyFile);
                TextView textViewRetries = view.findViewById(R.id.textViewRetries);
                TextView textViewCopySpeed = view.findViewById(R.id.textViewCopySpeed);
                TextView textViewCopyProgress = view.findViewById(R.id.textViewCopyProgress);
                textViewTaskName.setText(task.taskName);
                textViewTransferFile.setText(task.getTransferFileName());
                // Numbers go through String.valueOf because setText(int) would read them as a
                // resource id. The same applies to copyPendingCount below.
                textViewPendingCount.setText(String.valueOf(task.getPendingCount()));
                textViewTransferSpeed.setText(task.getTransferSpeed());
                textViewTransferProgress.setText(task.getTransferProgress());
                textViewCopyFile.setText(task.getCopyFileName());
                textViewRetries.setText(String.valueOf(task.copyPendingCount));
                textViewCopySpeed.setText(task.getCopySpeed());
                textViewCopyProgress.setText(task.getCopyProgress());
            }
        }
    }
}
