/*
 * Drives the app under Robolectric through AppHost without logging in: it starts MainActivity,
 * waits for the device config, opens the customer-service screen, then checks the dialogs that
 * appear and that the service list stays empty.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** A question sent while logged out shows the server's refusal and leaves the list as it is. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLoggedOutTest {
    @Test
    public void questionWhileLoggedOutIsRefused() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.waitFor(() -> BaseActivity.deviceConfig != null, 10000);
        AppHost.tapText(main, "客服");
        ServiceActivity service = AppHost.open(ServiceActivity.class);
        // With no login the screen first reports an expired login. The wait allows up to 10 s for
        // that text to arrive.
        assertTrue(AppHost.waitFor(() -> "登录已失效，请重新登录(3)".equals(AppHost.dialogText()), 10000));
        CustomerServiceTest.ask(service, "Sync stuck", "My photos do not sync.");
        assertEquals("请先登录", AppHost.dialogText()); // shown as the form opened; the form still sends
        AppHost.resume(service);
        assertTrue(AppHost.waitFor(() -> "登录已失效，请重新登录(3)".equals(AppHost.dialogText()), 10000));
        // Zero rows means the refused question was never added to the list.
        assertEquals(0, ((android.widget.ListView) service.findViewById(R.id.listViewService)).getCount());
    }
}
