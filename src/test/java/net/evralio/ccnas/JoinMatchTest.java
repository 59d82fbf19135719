/*
 * Drives a second device, B, paired with this one. B tries three times with bad input and then
 * joins the match with the code, reporting back through await and put. The joined string holds the
 * three refusal messages and B's task line, and that line must equal B's stored task list.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Join (B's MatchTaskActivity refuses a short code, a missing folder and an unknown code, then matchTask with A's code; both devices have the task). */
@RunWith(RobolectricTestRunner.class)
public class JoinMatchTest {
    @Test
    public void joinWithCodeAndFolderGivesBothTheTask() throws Exception {
        MainActivity main = AppHost.start();
        // try-with-resources closes the peer even when an assertion fails.
        try (SecondDevice.Peer b = SecondDevice.paired(main, "join", R.id.radioButton3)) {
            File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
            String[] joined = b.await("joined").split("\\|");
            assertEquals("配对码须为4-8位|请先选择文件夹|请求失败(5)", joined[0] + "|" + joined[1] + "|" + joined[2]);
            // The task line maps this app's id and a number to the Photos path, and B's side to a
            // FromA folder.
            assertTrue(joined[3], joined[3].matches("备份-Photos 1 " + BaseActivity.getAppId() + ">\\d+ " + photos.getCanonicalPath() + ">/.*/FromA;"));
            assertEquals(joined[3], SecondDevice.tasks());
            // Tells B it may finish before the peer is closed.
            b.put("done", "");
        }
    }
}
