/*
 * Pairs this device with device B, running in a child process, and checks that both task lists
 * show the same backup task with the device labels swapped. It then makes raw connections to the
 * listed port from other loopback addresses. A peer the server does not vouch for must be closed,
 * its address must be refused afterwards, and a different address must be left open.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.socket.PacketWriter;

/** Pairing (B dials A's listed address: packet 1, validfriend, packet -1; the task runs on both; an unvouched connection is refused and its address kept out). */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Test
    public void devicesConnectAndUnvouchedPeerIsKeptOut() throws Exception {
        MainActivity main = AppHost.start();
        try (SecondDevice.Peer b = SecondDevice.paired(main, "pair", R.id.radioButton3)) {
            String mine = SecondDevice.taskList(main);
            assertTrue(mine, mine.contains("备份-Photos\n本机\nTestPhone\n实时（仅WiFi）\n同步完成\n"));
            // B's list is A's list with the two device labels in the other order.
            assertEquals(mine.replace("本机\nTestPhone", "TestPhone\n本机"), b.await("listed"));

            // a device the server does not vouch for (id 1 shares no task): closed; its address is then closed at once, another is not
            int port = JSON.parseArray(BaseActivity.connectionManager.getServerList()).getJSONObject(0).getIntValue("port");
            // A packet of type 1 carrying the int 1 presents itself as device id 1.
            PacketWriter hello = new PacketWriter((byte) 1);
            hello.writeInt(1);
            // The app closes the link, so read returns -1 at the end of the stream.
            assertEquals(-1, dial("127.0.0.9", port, hello.toBytes()));
            // Sending nothing from the same address still gets the link closed, so the address
            // itself is now refused.
            assertEquals(-1, dial("127.0.0.9", port, new byte[0]));
            // A fresh address that sends nothing is kept open, so the 3 s read times out and gives
            // -2.
            assertEquals(-2, dial("127.0.0.10", port, new byte[0]));
            b.put("done", "");
        }
    }

    /** Connects from address from to this device's port, sends bytes, and reads: -1 closed, -2 still open after 3 s. */
    static int dial(String from, int port, byte[] bytes) throws Exception {
        try (Socket s = new Socket()) {
            // Binding the local end first makes the connection come from that loopback address;
            // port 0 lets the system pick a port.
            s.bind(new InetSocketAddress(from, 0));
            s.connect(new InetSocketAddress("127.0.0.1", port));
            s.getOutputStream().write(bytes);
            // The timeout is set after the write, so only the read waits up to 3 s.
            s.setSoTimeout(3000);
            // Any byte the app sends comes back as 0-255, which fails the callers' checks.
            return s.getInputStream().read();
        } catch (SocketTimeoutException e) {
            return -2;
        }
    }
}
