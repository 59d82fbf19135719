/*
 * Creates a sync task from Video to VideoCopy and checks the rows of the sync-progress list while
 * a 40 MiB file is transferred. The main looper is pumped one message at a time so that
 * intermediate rows can be seen. It then checks the task log screen, including a line added while
 * the screen is open, and the log file it is saved to. Finally it signs out and in again to show
 * the rebuilt task reads its log back.
 */
package net.evralio.ccnas;

import static net.evralio.ccnas.AppHost.*;
import static org.junit.Assert.*;

import android.widget.*;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import app.ui.*;

/** SyncProcessActivity's rows follow the transfer; LogActivity shows the task's log, kept in tasklog_<id>.log and read back. */
@RunWith(RobolectricTestRunner.class)
public class SyncProcessTest {
    /**
     * Joins the first row's five texts, each followed by '|', as the expected strings show, for
     * example "无|100%|0b/s|无|100%|".
     */
    static String row(ListView lv) {
        return texts(lv.getChildAt(0), R.id.textViewTransferFile, R.id.textViewTransferProgress, R.id.textViewTransferSpeed,
                R.id.textViewCopyFile, R.id.textViewCopyProgress);
    }

    /**
     * Opens the sync-progress screen, taps the first task and returns the log text view of the
     * screen this opens.
     */
    static TextView log(MainActivity main) {
        tapText(main, "同步进度");
        ((ListView) open().findViewById(R.id.listViewSyncTask)).getChildAt(0).performClick();
        return open().findViewById(R.id.edittext2);
    }

    @Test
    public void progressRowsFollowTheTransferAndLogsComeBack() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory(), src = new File(root, "Video"), dst = new File(root, "VideoCopy");
        File big = new File(src, "big.bin"), c = new File(src, "c.txt");
        src.mkdirs();
        dst.mkdirs();
        Files.writeString(new File(src, "a.txt").toPath(), "a");
        MainActivity main = start();
        login(main);
        SyncTask task = createTask(main, src, dst, 1, "");
        // Polls for up to 30 s for the first file to be copied before any row is read.
        assertTrue(waitFor(() -> new File(dst, "a.txt").exists(), 30000));

        tapText(main, "同步进度");
        ListView lv = open().findViewById(R.id.listViewSyncTask);
        // When idle, the row shows no current file, 100% and 0b/s for both the transfer and the
        // copy.
        assertEquals("无|100%|0b/s|无|100%|", row(lv));
        // 40 << 20 is 41,943,040 bytes. setLength makes a file large enough that its transfer
        // spans many looper messages.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) { f.setLength(40 << 20); }
        // Tells the task's source watcher that the file was closed after writing, which starts its
        // sync.
        closeWrite(task.sourceWatcher, big);
        java.util.Set<String> seen = new java.util.HashSet<>();
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        // The loop stops once the copy matches the source length, or after 60 s.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && big.length() != new File(dst, "big.bin").length(); ) {
            if (looper.isIdle()) Thread.sleep(1); else looper.runOneTask(); // one message at a time: idle() may span the whole transfer
            seen.add(row(lv));
        }
        // At least one snapshot must show big.bin mid-transfer, with a percentage and a k, m or g
        // speed. Passing the set as the message prints every row seen if this fails.
        assertTrue(seen.toString(), seen.stream().anyMatch(r -> r.matches("big.bin\\|[\\d.]+%\\|[\\d.]+[kmg]/s\\|big.bin\\|[\\d.]+%\\|")));
        assertTrue(waitFor(() -> row(lv).equals("无|100%|0b/s|无|100%|"), 5000));

        // the log, with a line added while it is open, then saved in tasklog_<id>.log
        TextView shown = log(main);
        // The (?s) flag lets .* cross line breaks. The log must hold these entries in this order.
        assertTrue(shown.getText().toString().matches("(?s).*同步文件：a.txt.*接收文件：big.bin.*同步文件：big.bin.*"));
        Files.writeString(c.toPath(), "c");
        closeWrite(task.sourceWatcher, c);
        // The open log view gains the c.txt line without being reopened.
        assertTrue(waitFor(() -> shown.getText().toString().contains("同步文件：c.txt"), 30000));
        // The log file is written separately from the view, so it gets its own wait.
        assertTrue(waitFor(() -> file("tasklog_" + task.taskId + ".log").contains("同步文件：c.txt"), 15000));

        // signed out and in again: the task is rebuilt and its log read back from the file
        tapText(main, "账号");
        UserActivity ua = open();
        tapText(ua, "退出登录");
        // Logging out clears the logged-in flag and removes the task from TaskManager.
        assertFalse(BaseActivity.loggedIn || TaskManager.tasks.containsKey(task.taskId));
        resume(main);
        login(main);
        // A different object under the same id shows the task was rebuilt on login.
        assertNotSame(task, TaskManager.getTask(task.taskId));
        // The new task's log still holds the a.txt and c.txt lines from before logout.
        assertTrue(log(main).getText().toString().matches("(?s).*同步文件：a.txt.*同步文件：c.txt.*"));
    }
}
