/*
 * Shows the sync tasks that involve this device. refresh keeps only tasks from TaskManager whose
 * source or target is this app's id, sorts them by task name and replaces the adapter's contents.
 * getView then binds each SyncTask's transfer and copy progress into a recycled row and attaches a
 * click listener.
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

import java.util.Comparator;
import java.util.LinkedList;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;

public final class TaskListAdapter extends ArrayAdapter {

    public static final int defaultFlag = 0;
    public final Context context;

    public TaskListAdapter(@NonNull Context context) {
        super(context, R.layout.view_task_brief);
        this.context = context;
    }

    public final void refresh(){
        LinkedList<SyncTask> taskList = new LinkedList<SyncTask>();
        // The map's values are copied to an array first, so the filter loop does not iterate the
        // shared map directly.
        Object[] tasks = TaskManager.tasks.values().toArray();
        for(int i=0;i<tasks.length;i++){
            SyncTask task = (SyncTask)tasks[i];
            int appId = BaseActivity.getAppId();
            // Tasks between two other devices are left out: with appId 3, a task from 3 to 5 is
            // kept and one from 4 to 5 is not.
            if( task.sourceDeviceId == appId || task.targetDeviceId == appId ) taskList.addLast( task );
        }
        taskList.sort( Comparator.comparing( KeyExtractor.TASK_NAME_GETTER ) );
        // 刷新控件
        clear();
        addAll(taskList);
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public final View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_task_brief, parent, false);
        }
        TextView taskName = convertView.findViewById(R.id.textViewTaskName);
        TextView transName = convertView.findViewById(R.id.textViewTransferFile);
        TextView taskRunning = convertView.findViewById(R.id.textViewPendingCount);
        TextView copySpeed = convertView.findViewById(R.id.textViewCopySpeed);
        TextView copyProgress = convertView.findViewById(R.id.textViewCopyProgress);
        TextView copyFileName = convertView.findViewById(R.id.textViewCopyFile);
        TextView copyPending = convertView.findViewById(R.id.textViewRetries);
        TextView taskSpeed = convertView.findViewById(R.id.textViewTransferSpeed);
        TextView taskProgress = convertView.findViewById(R.id.textViewTransferProgress);

        SyncTask task = (SyncTask)getItem(position);
        taskName.setText(task.taskName);
        transName .setText(task.getTransferFileName());
        // Counts go through String.valueOf because setText with an int would be read as a string
        // resource id.
        taskRunning.setText(String.valueOf(task.getPendingCount()));
        taskSpeed.setText(task.getTransferSpeed());
        taskProgress.setText(task.getTransferProgress());
        copyFileName.setText(task.getCopyFileName());
        // The view with id textViewRetries receives the copyPendingCount field, while
        // textViewPendingCount shows getPendingCount.
        copyPending.setText( String.valueOf(task.copyPendingCount) );
        copySpeed.setText(task.getCopySpeed());
        copyProgress.setText(task.getCopyProgress());

        convertView.setOnClickListener(new ClickActionListener(this,task,2));
        return convertView;
    }
}
