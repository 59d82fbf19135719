/*
 * Simulates the host device moving to another network while paired with device B. The active
 * network's link properties are replaced with one loopback address and one IPv6 link-local
 * address, and every registered network callback gets a capabilities change and then a loss. The
 * app must log out, log in again and list only the new address, with a newly bound port, while the
 * old port refuses connections. B is then told about the move and must see the task finish syncing
 * and A's new address list.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Network change (new addresses, link-local ones left out: TcpServer bound again, login again with the new address list, the peer reconnects). */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
    @Test
    public void newAddressRebindsAndLogsInAgain() throws Exception {
        MainActivity main = AppHost.start();
        try (SecondDevice.Peer b = SecondDevice.paired(main, "moved", R.id.radioButton3)) {
            JSONObject old = listed();
            // the host's part: the device moves to another network, addresses 127.0.0.3 and a link-local one (not listed);
            // the callbacks get what the system sends on registration (Robolectric sends nothing then), then the old network's loss
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            Network net = cm.getActiveNetwork();
            LinkProperties lp = new LinkProperties();
            lp.addLinkAddress(new LinkAddress("127.0.0.3/8"));
            // The fe80:: address is link-local, so it must not appear in the listing checked
            // below.
            lp.addLinkAddress(new LinkAddress("fe80::1/64"));
            shadowOf(cm).setLinkProperties(net, lp);
            // Only callbacks registered so far get the events, each in the order capabilities
            // change and then loss.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onCapabilitiesChanged(net, cm.getNetworkCapabilities(net));
                cb.onLost(net);
            }
            // Logout is awaited first, because loggedIn is still true from pairing and the next
            // check alone would pass at once.
            assertTrue(AppHost.waitFor(() -> !BaseActivity.loggedIn, 10000));
            assertTrue(AppHost.waitFor(() -> BaseActivity.loggedIn, 20000));
            JSONObject now = listed();
            assertEquals("127.0.0.1 127.0.0.3", old.getString("ip") + " " + now.getString("ip"));
            // The new port accepts connections on the new address.
            new Socket("127.0.0.3", now.getIntValue("port")).close();
            // The old listener is closed, so connecting to its port is refused.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", old.getIntValue("port")));
            b.put("moved", "");
            String seen = b.await("seen");
            // The seen text is the failure message; it must mention sync completion and end with
            // A's listed entry in brackets.
            assertTrue(seen, seen.contains("同步完成") && seen.endsWith("[" + now + "]"));
            b.put("done", "");
        }
    }

    /** The one address the device lists to the server (NetManager's TcpServer). */
    static JSONObject listed() {
        // getServerList returns JSON array text, and the assertion fails unless it holds exactly
        // one entry.
        JSONArray list = JSON.parseArray(BaseActivity.connectionManager.getServerList());
        assertEquals(1, list.size());
        return list.getJSONObject(0);
    }
}
