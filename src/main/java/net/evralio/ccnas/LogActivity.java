/*
 * Shows the log of the task whose id arrives as the taskID extra, rendering each stored line as
 * HTML into one EditText and then scrolling to the end. appendLog adds a single line the same way
 * and scrolls again.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.ScrollView;

import app.ui.ScrollLogToBottom;
import app.ui.ScrollLogToBottomRetry;
import app.ui.SyncTask;
import app.ui.TaskManager;

public class LogActivity extends BaseActivity
{
    public static final int DEFAULT_ID = 0;
    public int taskId = DEFAULT_ID;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        Intent intent = getIntent();
        taskId = intent.getIntExtra("taskID", DEFAULT_ID);
        // A missing or 0 taskID leaves the log empty.
        if(taskId == DEFAULT_ID) return;

        SyncTask syncTask = TaskManager.getTask(taskId);
        if(syncTask == null) return;

        EditText editText = findViewById(R.id.edittext2);
        // Holds the list's lock while reading, so other code that synchronizes on it cannot change
        // the list mid-loop.
        synchronized(syncTask.logLines)
        {
            for(String line : syncTask.logLines)
            {
                Spanned span = Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY);
                editText.getText().append(span);
            }
        }

        ScrollView scrollView = findViewById(R.id.scrollView);
        // The scroll is posted so that it runs after the appended text is laid out.
        scrollView.post(new ScrollLogToBottom(scrollView));
    }

    public final void appendLog(String line)
    {
        EditText editText = findViewById(R.id.edittext2);
        editText.getText().append(Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY));
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Uses the retrying scroll runnable, unlike the first load in onCreate.
        scrollView.post(new ScrollLogToBottomRetry(scrollView));
    }
}
