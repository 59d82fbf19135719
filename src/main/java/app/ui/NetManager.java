/*
 * Keeps one TCP listening server per local address and rebuilds them when the address set changes.
 * NetStatus and NetStatusCheck call refreshAddresses. On a change, it logs out, closes the servers
 * and posts the listen event, which opens new servers on random ports and retries auto-login.
 * ServerDisconnect clears the addresses and schedules new checks. getServerList reports ip and
 * port pairs for the login request.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import com.alibaba.fastjson.JSON;
import app.core.EventCenter;
import app.core.EventListener;
import app.core.TimeUtil;
import app.socket.TcpServer;
import net.evralio.ccnas.BaseActivity;

public final class NetManager
        implements EventListener {
    
    /**
     * Keyed by address text without any %scope suffix, and changed under its own monitor.
     */
    public final HashMap<String, TcpServer> servers = new HashMap<>();
    public boolean rebindPending = true;
    public LinkedList<InetAddress> localAddresses = new LinkedList<>();
    
    public NetManager() {
        EventCenter.register("NetManager", this);
        EventCenter.subscribe("ServerDisconnect", "NetManager");
        EventCenter.subscribe("NetStatus", "NetManager");
        EventCenter.subscribe("TryLogout", "NetManager");
        EventCenter.subscribe("NetStatusCheck", "NetManager");
        EventCenter.subscribe("尝试监听网络", "NetManager");
    }
    
    // 刷新本机网络地址，地址变化时重启监听服务
    public void refreshAddresses() {
        ConnectivityManager cmr = (ConnectivityManager) BaseActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, linkProperties is null and the list stays empty, so an earlier
        // non-empty list counts as a change.
        LinkProperties linkProperties = cmr.getLinkProperties(cmr.getActiveNetwork());
        
        // 获取网络地址
        ArrayList<InetAddress> list = new ArrayList<>();
        if (linkProperties != null)
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                
                // 丢弃链路本地地址
                if (address.isLinkLocalAddress())
                    continue;
                
                list.add(address);
            }
        
        // 最多允许 10 个地址
        LinkedList<InetAddress> newAddress = new LinkedList<>();
        for (InetAddress address : list) {
            if (newAddress.size() >= 10)
                break;
            
            newAddress.addLast(address);
        }
        
        // 检查新的地址与旧的地址是否一致
        if (newAddress.equals(localAddresses)) {
            return;
        } else {
            rebindPending = true;
        }
        
        // 更新地址信息和重置连接
        localAddresses = newAddress;
        // Auto-login stays off until the listen event turns it back on, so no login goes out while
        // the servers are replaced.
        AutoLogin.loginEnabled = false;
        if (BaseActivity.loggedIn)
            BaseActivity.logout();
        
        // 断开已有的 tcp 服务
        for (TcpServer server : servers.values().toArray(new TcpServer[0])) {
            // Clears running and closes each server's socket. A close failure is ignored, so the
            // loop still reaches the others.
            if (server != null && server.serverSocket != null) {
                server.running = false;
                try {
                    server.serverSocket.close();
                } catch (Exception ignore) {
                }
            }
        }
        
        // 重新监听网络
        synchronized (servers) {
            servers.clear();
        }
        EventCenter.post("尝试监听网络", null, false);
    }
    
    @Override
    public void onEvent(String name, Object value) {
        // A dropped server empties localAddresses, so the delayed refresh sees a change whenever
        // any address exists and rebuilds all servers.
        if ("ServerDisconnect".equals(name)) {
            
            // 清空网络地址
            localAddresses.clear();
            
            // 2 个延迟处理
            EventCenter.delayEvent("NetStatus", 5000);
            EventCenter.delayEvent("NetStatusCheck", 40000);
            
            // 清理断开的服务缓存
            TcpServer server = (TcpServer) value;
            // A server already gone from the map, for example after refreshAddresses cleared it,
            // needs no removal.
            if (!servers.containsValue(server))
                return;
            
            String ip = server.host.split("%")[0]; // servers are keyed without the %scope suffix
            
            synchronized (servers) {
                servers.remove(ip);
            }
        } else if ("NetStatus".equals(name)) {
            refreshAddresses();
        } else if ("NetStatusCheck".equals(name)) {
            refreshAddresses();
        } else if ("尝试监听网络".equals(name)) {
            // Servers open only when none exist, so a repeated listen event adds no second server
            // for an address.
            if (rebindPending) {
                if (servers.isEmpty()) {
                    for (InetAddress localHost : localAddresses) {
                        String ip = localHost.getHostAddress();
                        int n = ip.indexOf("%");
                        if (n > 0) {
                            ip = ip.substring(0, n);
                        }
                        
                        for (int i = 0; i < 10; i++) {
                            // nextInt(40000) + 10000 gives ports from 10000 to 49999. Up to 10
                            // ports are tried per address, and an address where all of them yield
                            // a null serverSocket gets no server.
                            int port = TimeUtil.random.nextInt(40000) + 10000;
                            TcpServer server = new TcpServer(localHost, port);
                            if (server.serverSocket != null) {
                                synchronized (servers) {
                                    servers.put(ip, server);
                                }
                                server.start();
                                break;
                            }
                        }
                    }
                }
            }
            // Runs whether or not any server opened; tryAutoLogin stops by itself when the server
            // list is empty.
            AutoLogin.loginEnabled = true;
            AutoLogin.tryAutoLogin();
        }
    }
    
    public String getServerList() {
        JSONArray addressList = new JSONArray();
        synchronized (servers) {
            for (Object address : servers.keySet().toArray()) {
                String ip = (String) address;
                // The IPv6 loopback address is never reported. An empty map gives "[]", which
                // AutoLogin reads as no servers.
                if (ip.equals("::1"))
                    continue;
                
                TcpServer server = servers.get(ip);
                if (server == null)
                    continue;
                
                JSONObject obj = new JSONObject();
                obj.put("ip", ip);
                obj.put("port", server.port);
                addressList.add(obj);
            }
        }
        
        return JSON.toJSONString(addressList);
    }
}
