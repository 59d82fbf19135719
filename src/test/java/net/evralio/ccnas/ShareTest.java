/*
 * Logs in, opens the share screen and waits for the templates to be listed. It then shares one
 * template to a chat and checks both the toast and the record the test server keeps for this user.
 * A second share made right away must not reach WXEntryActivity.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.core.TimeUtil;
import net.evralio.ccnas.wxapi.WXEntryActivity;
import server.VendorServer;

/** Share (templates from queryShareTempl, WeChat answer sends share, repeats within the throttle do nothing). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void shareTemplateOnceWithinThrottle() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.login(main);
        AppHost.tapText(main, "分享");
        ShareActivity share = AppHost.open(ShareActivity.class);
        assertTrue(AppHost.waitFor(() -> AppHost.screen(share).contains("Folder sync\nI sync my folders"), 10000));
        // Waits until WXEntryActivity was not seen within the last 2 s, so an earlier opening
        // cannot throttle the first share below.
        AppHost.waitFor(() -> !TimeUtil.isRecent("WXEntryActivity", 2), 3000);

        AppHost.tapText(share, "Photo backup");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick(); // "发送给好友": to a chat
        AppHost.open(WXEntryActivity.class);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        int user = BaseActivity.getUserID();
        // The share reaches the test server asynchronously, so the count is polled for up to 10 s.
        assertTrue(AppHost.waitFor(() -> VendorServer.shares(user).size() == 1, 10000));
        com.alibaba.fastjson.JSONObject sent = VendorServer.shares(user).get(0);
        // Both fields are joined into one string so a single assert reports both: templid 2 and
        // type 1.
        assertEquals("2 1", sent.getIntValue("templid") + " " + sent.getIntValue("type"));

        AppHost.tapText(share, "Folder sync");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The second share follows the first within the throttle window, so the next started
        // activity must not be WXEntryActivity.
        assertFalse(next.getComponent().getClassName().endsWith("WXEntryActivity"));
    }
}
