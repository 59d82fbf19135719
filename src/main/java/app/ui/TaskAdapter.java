/*
 * Fills each row of the task list from the SyncTask at that position: its name, source and target
 * device, status text and a mode label. A click handler is attached to every row.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;

public final class TaskAdapter extends ArrayAdapter {

    /**
     * Passed to `getStatusText` when building the status text shown in each row.
     */
    public static final int defaultValue = 0;

    public final Context context;

    public TaskAdapter(@NonNull Context context) {
        super(context, R.layout.layout_tasklist_child);
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Rows handed back by the list are reused, and a row is inflated only when none is
        // available. Every field is therefore set again on each call, so no stale text carries
        // over.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_tasklist_child, parent, false);
        }

        TextView taskNameView = convertView.findViewById(R.id.taskNameTextView);
        TextView sourceView = convertView.findViewById(R.id.sourceTextView);
        TextView targetView = convertView.findViewById(R.id.targetTextView);
        TextView modeView = convertView.findViewById(R.id.modeTextView);
        TextView statusView = convertView.findViewById(R.id.statusTextView);

        // Items added to this adapter must be SyncTask objects, or this cast fails.
        SyncTask task = (SyncTask) getItem(position);

        // 设置文本
        taskNameView.setText(task.taskName);
        // When this device is the source or the target, the `line` string is shown instead of a
        // device name.
        if (task.sourceDeviceId == BaseActivity.getAppId()){
            sourceView.setText(R.string.line);
        }else {
            sourceView.setText(DeviceManager.getDeviceName(task.sourceDeviceId));
        }
        if (task.targetDeviceId == BaseActivity.getAppId()){
            targetView.setText(R.string.line);
        }else {
            targetView.setText(DeviceManager.getDeviceName(task.targetDeviceId));
        }
        String status = task.getStatusText(defaultValue);

        statusView.setText(status);

        // The mode label follows the status. An unknown status shows the manual-startup label;
        // otherwise the label shows mobile data when `shouldUseLte` is true, or real-time when it
        // is not.
        if (status.equals(UiUtils.getString(R.string.unknown))) {
            modeView.setText(R.string.manua_startup);
        } else if (task.shouldUseLte()) {
            modeView.setText(R.string.data);
        } else {
            modeView.setText(R.string.realTime);
        }

        // 设置点击事件
        convertView.setOnClickListener(new ClickAction(this, task, 3));

        return convertView;
    }
}
