/*
 * Logs in, opens the device list and makes two refreshes fail. A second login of the same device
 * renews its loginCode on the server. The next refresh therefore gets code 3 and shows the
 * expired-login dialog with the code appended. With the server then stopped, a further refresh
 * shows the network toast.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import app.core.Config;
import server.VendorServer;

/** Failures show the app's own messages (a server error code as its mapped string; no server as the network tip). */
@RunWith(RobolectricTestRunner.class)
public class FailureTest {
    @Test
    public void serverCodeAndNoServerMessages() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.login(main);
        AppHost.tapText(main, "更多");
        AppHost.tapText(AppHost.open(MoreActivity.class), "设备管理");
        DeviceListActivity list = AppHost.open(DeviceListActivity.class);
        // The same device logs in again elsewhere: the server renews its loginCode, so this phone's is refused.
        AppHost.post("loginByWeixin", "wxCode", "c1", "deviceName", "TestPhone", "address", "[]", "deviceIDList", new int[] {Config.getInt("app.id")});
        AppHost.tapText(list, "刷新");
        assertTrue(AppHost.waitFor(() -> "登录已失效，请重新登录(3)".equals(AppHost.dialogText()), 10000));

        // Stops the vendor server on port 22402, so the next request finds no server.
        VendorServer.start(22402).stop();
        // The condition never holds, so this simply waits 3 s.
        AppHost.waitFor(() -> false, 3000); // past the refresh throttle
        AppHost.tapText(list, "刷新");
        assertTrue(AppHost.waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
