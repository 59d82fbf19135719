/*
 * Acts out a restart: a prior login's device ID and loginCode go into app.json, the app starts,
 * and it must log in with no user action. The server's record of the device is then fetched with
 * the same credentials. The address stored there must equal the app's own server list.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** After a restart with a stored loginCode the app logs in by itself (autoLogin) once its TcpServer listens. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    @Test
    public void restartLogsInByItself() throws Exception {
        // priorLogin returns the login reply, with deviceInfo and userInfo objects read below.
        JSONObject before = AppHost.priorLogin(); // the run before the restart
        JSONObject device = before.getJSONObject("deviceInfo");
        AppHost.appJson("{\"id\":" + device.get("deviceID") + ",\"loginCode\":\"" + device.get("loginCode") + "\",\"name\":\"MyPhone\",\"welcome\":1}");

        MainActivity main = AppHost.start();
        // loggedIn is a static flag; the wait gives up after 10 s and the assertion then fails.
        assertTrue(AppHost.waitFor(() -> BaseActivity.loggedIn, 10000));
        assertEquals("user" + before.getJSONObject("userInfo").get("userid"), LoginTest.text(main, R.id.tvNickname));
        assertEquals(View.GONE, main.findViewById(R.id.tvNotLogin).getVisibility());
        JSONObject seen = AppHost.post("gettaskanddevice", "deviceID", device.get("deviceID"), "loginCode", device.get("loginCode"));
        assertTrue(BaseActivity.connectionManager.getServerList().contains("\"ip\":\"127.0.0.1\""));
        // The address the server keeps for this device is the app's serialized server list,
        // loopback entry included.
        assertEquals(BaseActivity.connectionManager.getServerList(), seen.getJSONArray("deviceList").getJSONObject(0).getString("address"));
    }
}
