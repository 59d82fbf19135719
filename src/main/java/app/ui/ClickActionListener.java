/*
 * One click listener class serves three list adapters. The type picks the action and how owner and
 * target are cast: 0 expects a FileBrowserAdapter with a File, 1 a MessageAdapter with a String,
 * and any other value a TaskListAdapter with a SyncTask. A mismatched pairing fails with a
 * ClassCastException only when the row is clicked.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.IOException;

import net.evralio.ccnas.LogActivity;
import net.evralio.ccnas.WebViewActivity;

public final class ClickActionListener implements View.OnClickListener {
    public final int type;
    public final ArrayAdapter owner;
    public final Object target;

    public ClickActionListener(ArrayAdapter owner, Object target, int type) {
        this.type = type;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (type){
            case 0 -> selectPath((FileBrowserAdapter)owner,(File) target);
            case 1 -> showDetail((MessageAdapter)owner,(String) target);
            default -> openTaskLog((TaskListAdapter) owner, (SyncTask) target);
        }
    }

    void selectPath(FileBrowserAdapter owner, File target){
        // The canonical path resolves links and dot segments; if that lookup throws, the absolute
        // path is returned instead, so setReturn is always called.
        try {owner.activity.setReturn(target.getCanonicalPath());}catch (IOException e){owner.activity.setReturn(target.getAbsolutePath());}
    }

    void showDetail(MessageAdapter owner, String target){
        Intent intent = new Intent(owner.context, WebViewActivity.class);
        intent.putExtra("text", target);
        owner.context.startActivity(intent);
    }

    void openTaskLog(TaskListAdapter owner, SyncTask target) {
        Intent intent = new Intent(owner.context, LogActivity.class);
        intent.putExtra("taskID", target.taskId);
        owner.context.startActivity(intent);
    }
}
