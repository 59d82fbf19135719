/*
 * Syncs folders on one device through the app's loopback connection. Files are written under
 * external storage, a task is made with createTask, and gets polls until a file appears or
 * disappears. Mode 1 with the txt filter copies only .txt files, keeps their modification times
 * and carries a large file in full. Later files reach the task's watcher through closeWrite.
 * Switches in TaskInfoActivity turn on deletion at the destination and deletion at the source
 * after sync. A mode 2 task then copies both ways.
 */
package net.evralio.ccnas;

import static net.evralio.ccnas.AppHost.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import app.ui.SyncTask;

/** Sync on one device through the loopback connection and the packet protocol: types, subfolders, mtimes, later changes, deletions, mode 2. */
@RunWith(RobolectricTestRunner.class)
public class LocalSyncTest {
    /**
     * Writes rel as the file's own content and makes its parents. Names starting with big repeat
     * it 300000 times, so big.txt holds 7 × 300000 = 2100000 bytes.
     */
    static File write(File dir, String rel) throws Exception {
        File f = new File(dir, rel);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), rel.repeat(rel.startsWith("big") ? 300_000 : 1));
        return f;
    }

    /**
     * Polls for up to 30 s until the file's existence equals exists, and returns false if time
     * runs out.
     */
    static boolean gets(File dir, String rel, boolean exists) {
        return waitFor(() -> new File(dir, rel).exists() == exists, 30000);
    }

    @Test
    public void copiesChosenTypesBothWaysWithChangesAndDeletions() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory(), src = new File(root, "Photos"), dst = new File(root, "Backup");
        // A fixed old modification time lets the copy's time be compared exactly.
        write(src, "a.txt").setLastModified(1600000000000L);
        write(src, "sub/b.txt");
        write(src, "c.bin");
        write(src, "big.txt");
        dst.mkdirs();
        MainActivity main = start();
        login(main);
        SyncTask task = createTask(main, src, dst, 1, "txt");
        assertTrue(gets(dst, "sub/b.txt", true) && gets(dst, "big.txt", true) && gets(dst, "a.txt", true));
        assertEquals(1600000000000L, new File(dst, "a.txt").lastModified());
        // The large file can appear before it is fully written, so its full length is awaited.
        assertTrue(waitFor(() -> new File(dst, "big.txt").length() == 2_100_000, 30000));
        // The txt filter leaves c.bin out.
        assertFalse(new File(dst, "c.bin").exists());

        // added or changed later (FileObserver), also in a folder made later
        closeWrite(task.sourceWatcher, write(src, "sub/new.txt"));
        Files.writeString(new File(src, "a.txt").toPath(), "changed");
        closeWrite(task.sourceWatcher, new File(src, "a.txt"));
        // "changed" is 7 bytes long, so a length of 7 shows the new content arrived.
        assertTrue(gets(dst, "sub/new.txt", true) && waitFor(() -> new File(dst, "a.txt").length() == 7, 30000));
        new File(src, "later").mkdir();
        // A folder made later gets its own watcher, keyed by its path, before files in it can be
        // seen.
        assertTrue(waitFor(() -> task.sourceWatcher.watchers.containsKey(src + "/later"), 5000));
        closeWrite(task.sourceWatcher, write(src, "later/e.txt"));
        assertTrue(gets(dst, "later/e.txt", true));

        // "sync deletions", then "delete after sync", switched on in the info screen
        TaskInfoActivity info = openTaskInfo(main, task.taskName);
        info.findViewById(R.id.checkBoxDeleteDestFile).performClick();
        new File(src, "sub/b.txt").delete();
        assertTrue(gets(dst, "sub/b.txt", false));
        // With delete-after-sync on, d.txt is copied and then removed from the source.
        info.findViewById(R.id.checkBoxDeleteScrFile).performClick();
        closeWrite(task.sourceWatcher, write(src, "d.txt"));
        assertTrue(gets(dst, "d.txt", true) && gets(src, "d.txt", false));
        info.finish();
        // Returns to the home screen so the next task can be created from it.
        resume(main);

        // mode 2 both ways
        File left = new File(root, "Left"), right = new File(root, "Right");
        write(left, "x.txt");
        write(right, "y.txt");
        SyncTask both = createTask(main, left, right, 2, "");
        assertTrue(gets(right, "x.txt", true) && gets(left, "y.txt", true));
        // In mode 2 the target side is watched too, so a file written there is copied back to
        // left.
        closeWrite(both.targetWatcher, write(right, "z.txt"));
        assertTrue(gets(left, "z.txt", true));
    }
}
