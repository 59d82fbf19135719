/*
 * Writes an earlier login's device ID with a loginCode the server will not accept, then starts the
 * app. Auto-login must end with nothing logged in and no dialog on screen.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.ui.AutoLogin;

/** Auto-login, refused branch: a stored loginCode the server refuses (code 3) turns auto-login off, quietly. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginRefusedTest {
    @Test
    public void refusedLoginCodeTurnsAutoLoginOff() throws Exception {
        JSONObject device = AppHost.priorLogin().getJSONObject("deviceInfo");
        AppHost.appJson("{\"id\":" + device.get("deviceID") + ",\"loginCode\":\"expired\",\"welcome\":1}");

        MainActivity main = AppHost.start();
        // A non-empty server list shows the app's connection is up, so the refused login attempt
        // can follow.
        assertTrue(AppHost.waitFor(() -> !BaseActivity.connectionManager.getServerList().equals("[]"), 10000));
        // Waits a fixed 2 s for the refused reply, because the condition never holds.
        AppHost.waitFor(() -> false, 2000);
        assertFalse(AutoLogin.loginEnabled || BaseActivity.loggedIn);
        assertNull(AppHost.dialogText());
    }
}
