/*
 * Runs a two-way sync task between this device's Photos folder and device B's folder, with B in a
 * child process. In each round the expected file listing is sent to B, which answers once its
 * folder matches, and a file written on either side must reach the other. The test then drops the
 * connection and waits for the task to show it is waiting for the peer. It writes another file and
 * checks that the reconnected link brings it over and that the task reports sync done.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.DeviceManager;
import app.ui.SyncTask;
import app.ui.TaskManager;

/** Sync between devices, two-way (A's files reach B over TCP, big ones in batches, B's come back, later ones too; heartbeats; a dropped link goes back to pairing and reconnects). */
@RunWith(RobolectricTestRunner.class)
public class PeerSyncTest {
    @Test
    public void foldersSyncBothWaysAcrossADroppedLink() throws Exception {
        MainActivity main = AppHost.start();
        File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
        new File(photos, "sub").mkdirs();
        Files.writeString(new File(photos, "a.txt").toPath(), "a");
        Files.writeString(new File(photos, "sub/b.txt").toPath(), "b");
        // 2,500,000 zero bytes make one file far larger than the others.
        Files.write(new File(photos, "big.bin").toPath(), new byte[2_500_000]);
        try (SecondDevice.Peer b = SecondDevice.paired(main, "sync", R.id.radioButton5)) {
            SyncTask task = TaskManager.tasks.values().iterator().next();
            // Radio button 5 must give mode 2, the mode this two-way test relies on.
            assertEquals(2, task.mode);
            b.put("want-first", SecondDevice.files(photos));
            assertEquals(SecondDevice.files(photos), b.await("first"));

            Files.writeString(new File(photos, "later.txt").toPath(), "later");
            // The watcher is sent a close-write event for the new file by hand, so it sees the
            // write.
            AppHost.closeWrite(task.sourceWatcher, new File(photos, "later.txt"));
            // c.txt is written on B, and its arrival here is awaited for up to 30 s.
            assertTrue(AppHost.waitFor(() -> new File(photos, "c.txt").exists(), 30000));
            b.put("want-second", SecondDevice.files(photos));
            // B's c.txt holds 'from B', six bytes, so its listing entry starts 'c.txt 6 '.
            assertTrue(SecondDevice.files(photos).contains("c.txt 6 "));
            assertEquals(SecondDevice.files(photos), b.await("second"));

            // B answers true once its link's last activity time has passed the value it recorded.
            assertEquals("true", b.await("beat"));
            // Closing A's link to B's device makes the task show it is waiting for the peer, which
            // is awaited before the next file is written.
            DeviceManager.getDevice(task.targetDeviceId).connection.close(); // the link drops
            assertTrue(AppHost.waitFor(() -> task.getStatusText(0).equals("等待对方连接"), 10000));
            Files.writeString(new File(photos, "dropped.txt").toPath(), "while dropped");
            b.put("want-third", SecondDevice.files(photos));
            assertEquals(SecondDevice.files(photos), b.await("third"));
            // Read right after B's answer, so the status must already be sync done.
            assertEquals("同步完成", task.getStatusText(0));
            b.put("done", "");
        }
    }
}
