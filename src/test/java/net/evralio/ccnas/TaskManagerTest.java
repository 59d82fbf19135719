/*
 * Logs in, then works the task-manager screen while storage permission is denied. Create and match
 * each request the permission with their own request code, and the test delivers the grant or
 * refusal by calling onRequestPermissionsResult itself. After checking the other two buttons, it
 * creates two tasks and checks that create is refused at the free tier's limit.
 */
package net.evralio.ccnas;

import static net.evralio.ccnas.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The task manager's four buttons, the storage permission request, the task limit. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    @Test
    public void buttonsOpenTheirScreensAskForStorageAndStopAtTheLimit() throws Exception {
        ShadowApplication sa = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        String[] w = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity main = start();
        login(main);
        sa.denyPermissions(w);
        tapText(main, "任务管理");
        TaskManagerActivity tm = open();

        // without storage permission: create asks and, granted, goes on; match asks and, refused, says so
        tapText(tm, "新建任务");
        // Create asks for storage with request code 1.
        assertEquals(1, shadowOf(tm).getLastRequestedPermission().requestCode);
        sa.grantPermissions(w);
        // 0 is PackageManager.PERMISSION_GRANTED, so create goes on and opens its screen.
        tm.onRequestPermissionsResult(1, w, new int[] {0});
        assertEquals(CreateTaskByTemplActivity.class, open().getClass());
        sa.denyPermissions(w);
        tapText(tm, "配对");
        // Match asks with request code 2.
        assertEquals(2, shadowOf(tm).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED, which brings up the storage-permission message.
        tm.onRequestPermissionsResult(2, w, new int[] {-1});
        assertEquals("需要存储权限，请在系统设置中授权", dialogText());
        sa.grantPermissions(w);
        tapText(tm, "配对");
        assertEquals(MatchTaskActivity.class, open().getClass());
        tapText(tm, "任务列表");
        assertEquals(TaskListActivity.class, open().getClass());
        tapText(tm, "配对信息");
        assertEquals(MatchInfoActivity.class, open().getClass());
        tm.finish();
        resume(main);

        // at the free tier's 2 tasks: the limit message and nothing opened
        File root = android.os.Environment.getExternalStorageDirectory();
        // Source and target folders for the two tasks below must exist before they are created.
        for (String n : new String[] {"A", "B", "A2", "B2"}) new File(root, n).mkdirs();
        createTask(main, new File(root, "A"), new File(root, "A2"), 1, "");
        createTask(main, new File(root, "B"), new File(root, "B2"), 1, "");
        tapText(main, "任务管理");
        // Opening the screen queues activities, so the loop below drains the queue and the
        // assertNull sees only what the create tap starts.
        tm = open();
        while (sa.getNextStartedActivity() != null) ;
        tapText(tm, "新建任务");
        assertEquals("当前会员最多可创建2个任务", dialogText());
        assertNull(sa.getNextStartedActivity());
        // The refused tap created no third task.
        assertEquals(2, app.ui.TaskManager.tasks.size());
    }
}
