/*
 * Creates a local task from Work to WorkCopy and goes through its info screen. It checks the shown
 * fields, then toggles the two delete switches and sees them saved in task.json and shown again.
 * It changes the file types through SelectFileTypeActivity, which take effect only after the task
 * list refreshes. Last it deletes the task: declining first, then confirming, and checking that
 * its sync is torn down.
 */
package net.evralio.ccnas;

import static net.evralio.ccnas.AppHost.*;
import static org.junit.Assert.*;

import android.widget.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import app.ui.*;

/** The task info screen: what it shows, its switches saved per task in task.json, modify types, delete. */
@RunWith(RobolectricTestRunner.class)
public class TaskInfoTest {
    /**
     * Joins the eight views' values with '|' after each; checkboxes give true or false.
     */
    static String shown(TaskInfoActivity info) {
        return texts(info.getWindow().getDecorView(), R.id.textViewTaskName, R.id.textViewSourceDevice, R.id.textViewSourcePath,
                R.id.textViewTargetPath, R.id.editTextFileTypes, R.id.checkBoxDeleteDestFile, R.id.checkBoxDeleteScrFile, R.id.checkBoxAllowLte);
    }

    /**
     * Opens the task list, refreshes it so the app reloads tasks, then closes it and returns to
     * MainActivity.
     */
    static void refreshList(MainActivity main) {
        TaskListActivity tl = openList(main);
        refresh(tl);
        tl.finish();
        resume(main);
    }

    @Test
    public void showsTaskSavesSwitchesModifiesTypesAndDeletes() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory(), src = new File(root, "Work"), dst = new File(root, "WorkCopy");
        LocalSyncTest.write(src, "a.txt");
        dst.mkdirs();
        MainActivity main = start();
        login(main);
        SyncTask task = createTask(main, src, dst, 1, "txt");
        TaskInfoActivity info = openTaskInfo(main, task.taskName);
        // The name is the mode prefix plus the source folder name. Paths appear relative to
        // external storage, the types are "txt", and of the three switches only allow-LTE is
        // checked.
        assertEquals("备份-Work|TestPhone|内部存储/Work|内部存储/WorkCopy|txt|false|false|true|", shown(info));
        // The allow-LTE box is checked but disabled for this local task.
        assertFalse(info.findViewById(R.id.checkBoxAllowLte).isEnabled());

        // switches: saved per task in task.json and shown again
        info.findViewById(R.id.checkBoxDeleteDestFile).performClick();
        info.findViewById(R.id.checkBoxDeleteScrFile).performClick();
        // Both switches are saved as 1 under the task's id.
        String saved = "\"" + task.taskId + "\":{\"syncDeleteOperate\":1,\"deleteOnSynced\":1}";
        assertTrue(waitFor(() -> file("task.json").contains(saved), 5000));
        info.finish();
        resume(main);
        // Reopening shows the values reloaded, not the old screen's state.
        info = openTaskInfo(main, task.taskName);
        assertTrue(shown(info).endsWith("|true|true|true|"));

        // modify types: modifyTypes to the server, which the list's refresh brings back
        tapText(info, "修改文件类型");
        SelectFileTypeActivity ft = open();
        ((TextView) ft.findViewById(R.id.editText3)).setText("txt,md");
        tapText(ft, "确定");
        // Delivers the type screen's result to the info screen.
        returnResult(info, ft);
        info.finish();
        resume(main);
        refreshList(main);
        // The task object's fileTypes changes only after the list refresh.
        assertEquals("txt,md", task.fileTypes);
        closeWrite(task.sourceWatcher, LocalSyncTest.write(src, "notes.md")); // the running sync takes the added type
        assertTrue(LocalSyncTest.gets(dst, "notes.md", true));

        // delete: "no" keeps it; "yes" sends deletetask: the task leaves the list and its sync stops
        info = openTaskInfo(main, task.taskName);
        tapText(info, "删除任务");
        assertEquals("确定要删除任务“备份-Work”吗？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.No_Button).performClick();
        tapText(info, "删除任务");
        // The watcher is kept in a local so its watchers can still be checked after deletion.
        DirectoryWatcher watcher = task.sourceWatcher;
        ShadowDialog.getLatestDialog().findViewById(2131230815).performClick();
        assertTrue(info.isFinishing() && waitFor(() -> TaskManager.tasks.isEmpty(), 10000));
        // Sync stopped: the watcher has no watchers left, and the transfer and copy fields are
        // null.
        assertTrue(watcher.watchers.isEmpty() && task.sourceTransfer == null && task.targetCopy == null);
        resume(main);
        refreshList(main);
        // A refresh after deletion does not bring the task back.
        assertTrue(TaskManager.tasks.isEmpty());
    }
}
