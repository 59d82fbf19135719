/*
 * Drives a QR-grant login across two app JVMs, with device B running as a child process and
 * showing a QR payload that this device scans twice. The first scan is made while logged out and
 * must only show the need-login message. After logging in, the second scan leads through two
 * confirmation dialogs to the grant. B then reports the user id it logged in as, which must equal
 * this device's.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Login by QR grant (B shows the QR, A scans and grants, B logs in as A's user; scanned while logged out: each_need_login). */
@RunWith(RobolectricTestRunner.class)
public class LoginByQrTest {
    @Test
    public void grantedDeviceLogsInAsScanningUser() throws Exception {
        MainActivity main = AppHost.start();
        // The Peer is closed at the end of the block, which kills B and prints its output even
        // when an assertion fails.
        try (SecondDevice.Peer b = SecondDevice.launch("loginByQr")) {
            String qr = b.await("qr");
            JSONObject shown = JSON.parseObject(qr);
            assertEquals("ccnas login PhoneB", shown.getString("app") + " " + shown.getString("type") + " " + shown.getString("name"));
            // The grant token must be exactly 15 ASCII letters, so a digit or any other length
            // fails the match.
            assertTrue(shown.getString("grant").matches("[a-zA-Z]{15}"));
            AppHost.tapText(main, "扫一扫");
            ScanTest.scan(main, qr);
            // Before login the scan is answered with the need-login text, not a grant prompt.
            assertEquals(main.getString(R.string.each_need_login), AppHost.dialogText());

            AppHost.login(main);
            AppHost.tapText(main, "扫一扫");
            ScanTest.scan(main, qr);
            assertEquals("设备“PhoneB”请求使用您的账号登录，是否允许？", AppHost.dialogText());
            // Both confirmations are clicked through the same fixed view id in the latest dialog.
            ShadowDialog.getLatestDialog().findViewById(2131230815).performClick();
            assertEquals(main.getString(R.string.confirm_grant_login), AppHost.dialogText());
            ShadowDialog.getLatestDialog().findViewById(2131230815).performClick();
            assertTrue(AppHost.waitFor(() -> main.getString(R.string.grant_ok).equals(AppHost.dialogText()), 10000));
            // B taps its own scanned button only after this signal, so it cannot try to log in
            // before the grant exists.
            b.put("granted", "");
            // B writes its user id only once loggedIn is true, so a wrong account or no login
            // fails here.
            assertEquals(String.valueOf(BaseActivity.getUserID()), b.await("user"));
        }
    }
}
