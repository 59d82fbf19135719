/*
 * Accepts incoming TCP connections on one bound address and hands each socket to the rest of the
 * app as a NewSocket event. The ServerSocket is bound in the constructor with a backlog of 100,
 * and run loops on accept until it throws.
 */
package app.socket;

import app.core.EventCenter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class TcpServer extends Thread {

    public ServerSocket serverSocket;
    public boolean running = true;
    public final String host;
    public final int port;

    public TcpServer(InetAddress address, final int port) {
        host = address.getHostAddress();
        this.port = port;
        setName("TcpServer_" + host + ":" + port);
        try {
            // If binding fails, the exception is swallowed and serverSocket stays null.
            serverSocket = new ServerSocket(port, 100, address);
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void run() {
        while (true)
            try {
                Socket socket = serverSocket.accept();
                EventCenter.post("NewSocket", socket, false);
            } catch (IOException e) {
                try {
                    // 线程结束时关闭 server socket
                    if (running)
                        EventCenter.post("ServerDisconnect", this, false);
                    serverSocket.close();
                } catch (Exception ignored) {
                }
                serverSocket = null;
                break;
            }
    }

}
