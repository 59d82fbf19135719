/*
 * Opens PreTaskActivity from a task template when the item is clicked, passing the template's task
 * name, type, file types and path as intent extras. It starts the activity for a result with
 * request code 2 from the adapter's activity, so that activity's result handler must check for
 * code 2.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import net.evralio.ccnas.PreTaskActivity;

public final class TaskOpenListener implements View.OnClickListener
{
	public final CreateTaskTemplAdapter page;
	public final String taskName;
	public final int type;
    public final String types;
    public final String path;
	
	public TaskOpenListener(CreateTaskTemplAdapter _page, String _taskName, int _type, String _types, String _path)
	{
		page = _page;
		taskName = _taskName;
		type = _type;
        types = _types;
        path = _path;
	}

	@Override
	public final void onClick(View view)
	{
        Intent intent = new Intent(page.activity, PreTaskActivity.class);
        intent.putExtra("taskName", taskName);
        intent.putExtra("type", type);
        intent.putExtra("types", types);
        intent.putExtra("path", path);
        page.activity.startActivityForResult(intent, 2);
	}
	
}
