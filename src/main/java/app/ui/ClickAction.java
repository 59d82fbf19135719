/*
 * Handles taps for several list adapters. kind chooses both the action and the types that owner
 * and target must have: 0 asks to remove a device, 1 opens a folder in the file browser, 2 opens a
 * URL in WebViewActivity, and any other value opens the task detail screen. An owner or target of
 * the wrong type fails with a ClassCastException.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.io.File;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.DeviceListActivity;
import net.evralio.ccnas.R;
import net.evralio.ccnas.TaskInfoActivity;
import net.evralio.ccnas.WebViewActivity;

public final class ClickAction implements View.OnClickListener {
    
    public final ArrayAdapter owner;
    public final int kind;
    public final Object target;

    public ClickAction(ArrayAdapter adapter,Object item , int category) {
        this.kind = category;
        this.owner = adapter;  
        this.target = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind){
        case(0):
            // For device removal the adapter's context must be a DeviceListActivity, which also
            // receives the confirmation result.
            DeviceListActivity deviceListActivity = (DeviceListActivity)((DeviceAdapter)owner).context;
            int deviceId = ((DeviceInfo)target).deviceId;
            Object[] tasks = TaskManager.tasks.values().toArray();
            // A device that any task uses as source or target cannot be removed; the first match
            // shows a message and stops.
            for(int i=0;i<tasks.length;i++){
                SyncTask task = (SyncTask)tasks[i];
                if( task.sourceDeviceId == deviceId || task.targetDeviceId == deviceId ){
                    UiUtils.showMessageResource(R.string.device_has_tasks);
                    return;
                }
            }
            if( deviceId == BaseActivity.getAppId() ){
                UiUtils.showMessageResource(R.string.cannot_remove_self);
            }else{
                // The device is looked up again and nothing is shown if it is no longer known; its
                // id is passed as the dialog type.
                DeviceInfo known = DeviceManager.getDevice(deviceId);
                if( known != null ){
                    UiUtils.showConfirmDialog(deviceListActivity, deviceListActivity,
                            deviceListActivity.getString(R.string.ask_remove_device).replace("${DEVICENAME}", known.name), deviceId);
                }
            }
            break;
        case(1):
            ((FileBrowserAdapter)owner).navigateTo((File)target);
            break;
        case(2):
            MessageAdapter messageAdapter = (MessageAdapter)owner;
            Intent browser = new Intent(messageAdapter.context, WebViewActivity.class);
            browser.putExtra("url", (String)target);
            messageAdapter.context.startActivity(browser);
            break;
        default:
            TaskAdapter taskAdapter = (TaskAdapter)owner;
            Intent taskInfo = new Intent(taskAdapter.context, TaskInfoActivity.class);
            taskInfo.putExtra("taskID", ((SyncTask)target).taskId);
            taskAdapter.context.startActivity(taskInfo);
            break;
        }
    }
}
