/*
 * Wraps one connection, either a real TCP socket or a local loopback that needs no socket, and
 * runs its own thread to split the incoming byte stream into frames. Frames follow the layout
 * PacketWriter.toBytes produces: a 4-byte length, a type byte, the body and a zero trailer. Each
 * body is wrapped in a PacketReader and posted as RevNetData through EventCenter, except type 127,
 * which only refreshes lastActiveTime. Any read or write failure posts SocketError with this
 * client and closes the socket. In loopback mode sendNow posts the body straight back as
 * RevNetData.
 */
package app.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;

import util.ReceiveBuffer;

import app.core.EventCenter;
import app.core.EventListener;
import app.core.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import net.evralio.ccnas.BaseActivity;

public final class TcpClient extends Thread implements EventListener {

    public Socket socket;
    public InetAddress inetAddress;
    public String address = "";
    public OutputStream output;
    public InputStream input;
    public final ReceiveBuffer buffer = new ReceiveBuffer();
    /**
     * When true, socket, input and output stay null and the reading thread is never started.
     */
    public boolean loopback = false;
    public int deviceId = 0;
    /**
     * Set at construction and refreshed only when a type-127 frame arrives.
     */
    public long lastActiveTime = TimeUtil.now();

    /**
     * On a failed connect, socket ends up null and the thread is not started, so callers must
     * check socket before using this client.
     */
    public TcpClient(String host, int port) {
        if (host.equals("localhost")) {
            // No socket: packets are looped back locally; the address is the first non-link-local IPv6 address
            ConnectivityManager manager = (ConnectivityManager) BaseActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = manager.getActiveNetwork();
            LinkProperties linkProperties = manager.getLinkProperties(activeNetwork);
            if (linkProperties != null) {
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    InetAddress addr = linkAddress.getAddress();
                    if (addr.isLinkLocalAddress()) continue;
                    if (addr instanceof Inet6Address) {
                        inetAddress = addr;
                        loopback = true;
                        address = "localhost";
                        return;
                    }
                }
            }
            // With no usable address, the client still works as a loopback but inetAddress stays
            // null.
            inetAddress = null;
            loopback = true;
            address = "localhost";
            return;
        }
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            this.socket = new Socket();
            // Blocks the caller for up to 5000 ms; any IOException here, a timeout included, falls
            // into the catch below.
            this.socket.connect(socketAddress, 5000);
            this.output = this.socket.getOutputStream();
            this.input = this.socket.getInputStream();
            inetAddress = socket.getInetAddress();
            address = host + ":" + port;
        } catch (IOException e) {
            socket = null;
        }
        if (socket != null) {
            start();
        }
    }

    /**
     * Used for sockets already accepted by TcpServer; the reading thread starts at once, even if
     * getting the streams failed, in which case the first read throws and SocketError is posted.
     */
    public TcpClient(Socket socket) {
        super("TcpClient");
        this.socket = socket;
        try {
            socket.setKeepAlive(true);
        } catch (SocketException ignored) {}
        try {
            output = this.socket.getOutputStream();
            input = this.socket.getInputStream();
            this.inetAddress = this.socket.getInetAddress();
            // address is "ip:port" of the remote peer and also names this thread and every
            // SendThread.
            address = inetAddress.getHostAddress() + ":" + this.socket.getPort();
            setName("TcpClient_" + address);
        } catch (IOException ignored) {}
        start();
    }

    /**
     * Runs one sendNow off the calling thread; each send from the main looper creates a new one,
     * so the order of two quick sends is not guaranteed.
     */
    public final class SendThread extends Thread {

        public final PacketWriter packet;

        public SendThread(PacketWriter packet) {
            this.packet = packet;
            setName("ThreadSend_" + address);
        }

        @Override
        public final void run() {
            sendNow(packet);
        }

    }

    public final void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }

    public final String getHost() {
        // Loopback clients have no socket and report an empty host.
        if (socket == null) return "";
        return socket.getInetAddress().getHostAddress();
    }

    @Override
    public final void onEvent(final String event, Object data) {
    }

    public final void send(PacketWriter packet) {
        // Android does not allow network writes on the main thread, so only calls from the main
        // looper go through a SendThread.
        if (Looper.getMainLooper() == Looper.myLooper())
            new SendThread(packet).start();
        else
            sendNow(packet);
    }

    public final void sendNow(PacketWriter packet) {
        if (loopback) {
            // Heartbeat packets are not looped back
            if (packet.type == 127) return;
            // The loopback copy has no header or trailer, so it matches exactly the body that run
            // cuts out of a real frame.
            int total = 0;
            for (byte[] b : packet.chunks) total += b.length;
            byte[] data = new byte[total];
            int pos = 0;
            for (byte[] c : packet.chunks) {
                System.arraycopy(c, 0, data, pos, c.length);
                pos += c.length;
            }
            EventCenter.post("RevNetData", new PacketReader(this, packet.type, data), false);
            return;
        }
        try {
            byte[] bin = packet.toBytes();
            // Not synchronized: two threads sending at the same time can interleave their bytes on
            // the stream.
            output.write(bin);
            output.flush();
        } catch (IOException e) {
            EventCenter.post("SocketError", this, false);
            close();
        }
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // Reads at least 1 byte so that read blocks until data arrives instead of
                // spinning. At end of stream read returns -1, and the copy below then throws,
                // which the catch turns into SocketError.
                int len = input.available();
                if (len == 0) len = 1;
                byte[] readBuf = new byte[len];
                int readLen = input.read(readBuf);
                byte[] old = buffer.data;
                if (old.length == 0) {
                    buffer.data = Arrays.copyOf(readBuf, readLen);
                } else {
                    byte[] merged = Arrays.copyOf(old, old.length + readLen);
                    System.arraycopy(readBuf, 0, merged, old.length, readLen);
                    buffer.data = merged;
                }
                // The 4-byte length header is needed before a frame size can be known.
                if (buffer.data.length < 4) continue;
                // packetLength caches the length of the frame at the head of the buffer and is 0
                // while that length has not yet been parsed.
                if (buffer.packetLength == 0)
                    buffer.packetLength = TimeUtil.parseLength(buffer.data);
                // Handles at most 100 complete frames from the buffer before going back to read
                // more bytes.
                for (int i = 0; i < 100; i++) {
                    int pLen = buffer.packetLength;
                    if (pLen == 0 || buffer.data.length < pLen)
                        break;
                    byte[] data = buffer.data;
                    // A frame shorter than the 6 header and trailer bytes, or one whose last byte
                    // is not zero, means the stream is out of step, so the connection is dropped.
                    if (pLen < 6 || data[pLen - 1] != 0) {
                        EventCenter.post("SocketError", this, false);
                        close();
                        return;
                    }
                    byte type = data[4];
                    // The body leaves out the 5 header bytes and the trailing zero; a 10-byte
                    // frame gives the body bytes 5 to 8.
                    byte[] body = Arrays.copyOfRange(data, 5, pLen - 1);
                    PacketReader reader = new PacketReader(this, type, body);
                    // Any bytes after this frame stay in the buffer as the start of the next one.
                    buffer.data = Arrays.copyOfRange(data, pLen, data.length);
                    if (type == 127) {
                        lastActiveTime = TimeUtil.now();
                    } else {
                        EventCenter.post("RevNetData", reader, false);
                    }
                    // With exactly 4 bytes left, packetLength is reset to 0 here and parsed again
                    // on the next pass, where the earlier check only needs 4 bytes.
                    if (buffer.data.length > 4)
                        buffer.packetLength = TimeUtil.parseLength(buffer.data);
                    else
                        buffer.packetLength = 0;
                }
            } catch (Exception e) {
                EventCenter.post("SocketError", this, false);
                close();
                break;
            }
        }
    }

}
