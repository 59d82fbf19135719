/*
 * Handles a task's mobile-data switch. It stores the choice as 1 or 0 under "task.<id>.lte", asks
 * for the "task" config to be saved, and, only while the current network reports the
 * mobile-network label, acts on it. Turning it on announces the task's state if the task is not
 * completed; turning it off releases a completed task.
 */
package app.ui;

import android.widget.CompoundButton;

import app.core.Config;
import net.evralio.ccnas.TaskInfoActivity;

public final class LteSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final TaskInfoActivity activity;
    public final SyncTask task;

    public LteSwitchListener(TaskInfoActivity activity, SyncTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Config.setValue("task." + activity.taskId + ".lte", isChecked ? 1 : 0);
        Config.requestSave("task");

        // On any other network, only the stored setting changes and the task is left running as it
        // is.
        if (NetChangeCallback.getNetworkType().equals("移动网络")) {

            if (isChecked) {
                if (!task.completed) {
                    TaskManager.sendTaskState(task);
                }
            } else {
                if (task.completed) {
                    task.release();
                }
            }
        }
    }
}
