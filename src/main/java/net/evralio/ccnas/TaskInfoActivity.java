/*
 * Shows one sync task's details from TaskManager, chosen by the "taskID" extra. It lets the user
 * change file types, delete options and LTE permission, or delete the task. onCreate fills the
 * views and decides which option rows are visible and editable from the task mode and whether this
 * device, BaseActivity.getAppId, is the source or the target. File types are picked in
 * SelectFileTypeActivity; onActivityResult shows them and sends "modifyTypes". Deleting goes
 * through a confirm dialog that sends "deletetask". taskId, set in onCreate, ties these later
 * calls to the same task.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.core.Config;
import app.socket.ApiClient;
import app.ui.CheckedChangeListener;
import app.ui.DeviceManager;
import app.ui.LteSwitchListener;
import app.ui.OnDialogResultListener;
import app.ui.SwitchListener;
import app.ui.SyncTask;
import app.ui.TaskManager;
import app.ui.UiUtils;

public class TaskInfoActivity extends BaseActivity implements OnDialogResultListener {
    /**
     * 0 means no "taskID" extra was given; onActivityResult then skips the server update.
     */
    public static final int defaultTaskId = 0;
    public int taskId = defaultTaskId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_info);
        Intent it = getIntent();
        taskId = it.getIntExtra("taskID", defaultTaskId);
        SyncTask task = TaskManager.getTask(taskId);
        // An unknown id stops after setContentView, leaving the layout's default texts and no
        // listeners. taskId keeps the requested id, so a later type change still sends modifyTypes
        // for it.
        if(task == null) return;
        TextView textViewTaskName = findViewById(R.id.textViewTaskName);
        TextView textViewSourceDevice = findViewById(R.id.textViewSourceDevice);
        TextView textViewTargetDevice = findViewById(R.id.textViewTargetDevice);
        TextView textViewSourcePath = findViewById(R.id.textViewSourcePath);
        TextView textViewTargetPath = findViewById(R.id.textViewTargetPath);
        TextView textViewStatus = findViewById(R.id.textViewStatus);
        EditText editTextFileTypes = findViewById(R.id.editTextFileTypes);
        CheckBox checkBoxDeleteScrFile = findViewById(R.id.checkBoxDeleteScrFile);
        CheckBox checkBoxDeleteDestFile = findViewById(R.id.checkBoxDeleteDestFile);
        CheckBox checkBoxAllowLte = findViewById(R.id.checkBoxAllowLte);
        LinearLayout layoutDelDestFile = findViewById(R.id.layoutDelDestFile);
        LinearLayout layoutAllowLte = findViewById(R.id.layoutAllowLte);
        LinearLayout layoutDelScrFile = findViewById(R.id.layoutDelScrFile);
        textViewTaskName.setText(task.taskName);
        textViewSourceDevice.setText(DeviceManager.getDeviceName(task.sourceDeviceId));
        textViewTargetDevice.setText(DeviceManager.getDeviceName(task.targetDeviceId));
        textViewSourcePath.setText(UiUtils.replaceStoragePaths(task.sourcePath));
        textViewTargetPath.setText(UiUtils.replaceStoragePaths(task.targetPath));
        // appId is matched against the task's device ids. Status text: mode TYPE_INFO gives synced.
        // MODE_BACKUP gives disconnected when both ends are this device, waiting_sync when only
        // the source is, and waiting_sync2 otherwise. Any other mode gives unknown_task_status
        // if this device is either end, else unknown_task_status2.
        int appId = BaseActivity.getAppId();
        // status text depends on the task mode and on whether this device is the source or the target
        textViewStatus.setText(task.mode == UiUtils.TYPE_INFO ? UiUtils.getString(R.string.synced) : task.mode == UiUtils.MODE_BACKUP ?
                task.sourceDeviceId == appId ? task.targetDeviceId == appId ? UiUtils.getString(R.string.disconnected) : UiUtils.getString(R.string.waiting_sync) :
                        UiUtils.getString(R.string.waiting_sync2) :
                task.sourceDeviceId == appId || task.targetDeviceId == appId ? UiUtils.getString(R.string.unknown_task_status) :
                        UiUtils.getString(R.string.unknown_task_status2));
        // An empty fileTypes is shown as the all_file_types text; this setText overload resolves
        // the resource id to its string.
        if(task.fileTypes.isEmpty()) {
            editTextFileTypes.setText(R.string.all_file_types);
        } else {
            editTextFileTypes.setText(task.fileTypes);
        }
        // Stored per task, for example "task.12.lte", where 1 means allowed. Overridden below when
        // both ends are the same device.
        checkBoxAllowLte.setChecked(Config.getInt("task."+taskId+".lte") == 1);
        // This device on neither end hides every option row. As target of a task not in sync mode, it
        // shows only the delete-source row, unchecked and disabled. As source, or when the task is
        // in sync mode, it shows the task's values, editable only outside sync mode.
        if(task.sourceDeviceId == appId || task.targetDeviceId == appId) {
            // Example: appId 7, source 3, target 7, mode MODE_SYNC enters here. The rows then show
            // the task's stored values, and both boxes are disabled.
            if(task.sourceDeviceId == appId || task.mode == UiUtils.MODE_SYNC) {
                checkBoxDeleteScrFile.setChecked(task.shouldDeleteOnSynced());
                checkBoxDeleteDestFile.setChecked(task.shouldSyncDelete());
                layoutDelScrFile.setVisibility(View.VISIBLE);
                // The listeners are attached after the setChecked calls above, so loading the
                // screen does not fire them.
                if(task.mode != UiUtils.MODE_SYNC) {
                    checkBoxDeleteScrFile.setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
                    checkBoxDeleteDestFile.setOnCheckedChangeListener(new SwitchListener(this, 2));
                } else {
                    checkBoxDeleteScrFile.setEnabled(false);
                    checkBoxDeleteDestFile.setEnabled(false);
                }
            } else {
                // This is the target outside sync mode: both boxes are cleared and locked, and
                // only the delete-source row stays visible.
                checkBoxDeleteScrFile.setChecked(false);
                checkBoxDeleteDestFile.setChecked(false);
                checkBoxDeleteScrFile.setEnabled(false);
                checkBoxDeleteDestFile.setEnabled(false);
                layoutDelDestFile.setVisibility(View.GONE);
                layoutAllowLte.setVisibility(View.GONE);
                layoutDelScrFile.setVisibility(View.VISIBLE);
            }
        } else {
            checkBoxDeleteScrFile.setChecked(false);
            checkBoxDeleteDestFile.setChecked(false);
            checkBoxDeleteScrFile.setEnabled(false);
            checkBoxDeleteDestFile.setEnabled(false);
            layoutDelDestFile.setVisibility(View.GONE);
            layoutAllowLte.setVisibility(View.GONE);
            layoutDelScrFile.setVisibility(View.GONE);
        }
        // With the same device on both ends, LTE is forced on and locked, and no listener is
        // attached.
        if(task.sourceDeviceId == task.targetDeviceId) {
            checkBoxAllowLte.setChecked(true);
            checkBoxAllowLte.setEnabled(false);
        } else {
            // This listener is also attached after the stored LTE value was applied, so opening
            // the screen does not trigger it.
            checkBoxAllowLte.setOnCheckedChangeListener(new LteSwitchListener(this, task));
        }
    }

    @Override
    public final void onDialogResult(int dialogId, int choice) {
        // Dialog id 1 is the delete confirmation from onClickButtonDelete. Choice 1 sends
        // deletetask and closes the screen without waiting for the reply.
        if(dialogId == 1) {
            if(choice == 1) {
                JSONObject params = UiUtils.buildLoginParams();
                params.put("taskID", taskId);
                ApiClient.sendThrottled("deletetask", params);
                finish();
            }
        }
    }

    public void onClickButtonCancel(View view) {
        finish();
    }

    public void onClickButtonModifyTypes(View view) {
        // onActivityResult accepts only this request code 1 together with result code 2.
        Intent it = new Intent(this, SelectFileTypeActivity.class);
        startActivityForResult(it, 1);
    }

    public void onClickButtonDelete(View view) {
        SyncTask task = TaskManager.getTask(taskId);
        if(task == null) return;
        // The task name fills the ${TASKNAME} placeholder. For example, a task named "Photos"
        // shows ask_del_task with "Photos" in its place.
        UiUtils.showConfirmDialog(this, this, getString(R.string.ask_del_task).replace("${TASKNAME}", task.taskName), 1);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves the text and the task unchanged. With result
        // code 2, data must be non-null and carry "types", since both are dereferenced.
        if(requestCode != 1 || resultCode != 2) return;
        String types = data.getStringExtra("types");
        EditText editTextTypes = findViewById(R.id.editTextFileTypes);
        // An empty selection shows all_file_types, as in onCreate, but is still sent to the server
        // as an empty string.
        if(types.isEmpty()) {
            editTextTypes.setText(R.string.all_file_types);
        } else {
            editTextTypes.setText(types);
        }
        // Without a real task id, the new types are only shown and not sent.
        if(taskId == defaultTaskId) return;
        JSONObject params = UiUtils.buildLoginParams();
        params.put("taskID", taskId);
        params.put("types", types);
        ApiClient.sendThrottled("modifyTypes", params);
    }

    /**
     * These three tips handlers only show a fixed message and change no state.
     */
    public void onClickTipsDeleteDestFile(View view) {
        UiUtils.showMessageResource(R.string.tips3);
    }

    public void onClickTipsDeleteScrFile(View view) {
        UiUtils.showMessageResource(R.string.tips2);
    }

    public void onClickTipsDeleteLte(View view) {
        UiUtils.showMessageResource(R.string.tips4);
    }
}
