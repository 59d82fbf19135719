/*
 * Makes DCIM and Documents under external storage, logs in, opens the new-task screen and checks
 * two ways into PreTaskActivity. Server templates are listed only when their folder exists, and
 * picking one fills in the task name, folder, mode and file types. The custom route drives
 * SelectPathActivity: it enters a folder, creates one through InputActivity, goes up, jumps to the
 * root and chooses a folder.
 */
package net.evralio.ccnas;

import static net.evralio.ccnas.AppHost.*;
import static org.junit.Assert.*;

import android.widget.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create from a server template whose folder exists here, or from a folder browsed to in SelectPathActivity. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskByTemplTest {
    /**
     * Joins the four summary fields for a single-string comparison, each followed by a separator
     * as the expected strings show, so an empty editText0 leaves a trailing bar.
     */
    static String pre(PreTaskActivity pt) {
        return texts(pt.getWindow().getDecorView(), R.id.textView20, R.id.textView1, R.id.textView3, R.id.editText0);
    }

    @Test
    public void templatesWithExistingFoldersAndCustomFolderOpenPreTask() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory();
        new File(root, "DCIM").mkdirs();
        new File(root, "Documents").mkdirs();
        MainActivity main = start();
        login(main);
        tapText(main, "任务管理");
        tapText(open(), "新建任务");
        CreateTaskByTemplActivity ct = open();

        // getTaskTempl's templates whose folder exists (Camera, Documents; not Download)
        ListView lv = ct.findViewById(R.id.lvFiles);
        // Only two of the server's templates have a matching folder here, and the adapter fills
        // later, so the count is awaited.
        assertTrue(waitFor(() -> lv.getAdapter().getCount() == 2, 10000));
        lv.getChildAt(0).performClick();
        PreTaskActivity pt = open();
        assertEquals("备份-Camera|内部存储/DCIM|增量备份|jpg,jpeg,png,mp4|", pre(pt));
        pt.finish();
        // Returning the finished PreTaskActivity's result brings the flow back to the template
        // screen for the custom route.
        returnResult(ct, pt);

        // custom: into DCIM, a new folder, up twice (it stops at the root), into Documents, root, choose
        tapText(ct, "自定义");
        SelectPathActivity sp = open();
        ListView files = sp.findViewById(R.id.listView);
        // Row 0 at the root is DCIM; its forward button enters it.
        files.getChildAt(0).findViewById(R.id.forward_button).performClick();
        tapText(sp, "新建文件夹");
        InputActivity in = open();
        ((TextView) in.findViewById(R.id.editTextEditor)).setText("Trip");
        tapText(in, "确定");
        returnResult(sp, in);
        // The new folder is the first entry in DCIM's list and holds its full file path.
        assertEquals("内部存储/DCIM/|" + root + "/DCIM/Trip", text(sp, R.id.path) + "|" + files.getAdapter().getItem(0));
        tapText(sp, "上一级");
        tapText(sp, "上一级");
        // Two steps up from DCIM/ still show the root, so going up stops there.
        assertEquals("内部存储/", text(sp, R.id.path));
        // Row 1 at the root is Documents.
        files.getChildAt(1).findViewById(R.id.forward_button).performClick();
        assertEquals("内部存储/Documents/", text(sp, R.id.path));
        tapText(sp, "根目录");
        assertEquals("内部存储/", text(sp, R.id.path));
        choosePath(sp, new File(root, "DCIM/Trip"), ct);
        // A custom folder has no type filter, which the screen shows as 全部文件.
        assertEquals("备份-Trip|内部存储/DCIM/Trip|增量备份|全部文件|", pre(open()));
    }
}
