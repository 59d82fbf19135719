/*
 * Tracks peer devices and their socket links. The server's device list fills deviceMap,
 * ConnectorThreads dial peers that share tasks and send a login packet, and sockets wait in
 * socketsByIp until a login result arrives. Event callbacks move a socket from pending to bound on
 * a device, post DeviceLogin, and tear links and task resources down on socket errors. The run
 * loop redials every 60 seconds, sends heartbeats and closes idle links. Both maps are static and
 * used from event, connector and loop threads; only the address lists and connectingIds are
 * locked.
 */
package app.ui;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;

import app.core.EventCenter;
import app.core.EventListener;
import app.core.TimeUtil;
import com.alibaba.fastjson.JSON;
import app.socket.ApiClient;
import app.socket.PacketReader;
import app.socket.PacketWriter;
import app.socket.TcpClient;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.TaskListActivity;

public final class DeviceManager extends Thread implements EventListener {
    public static final HashMap<Integer, DeviceInfo> deviceMap = new HashMap<>(); //根据deviceID保存的其它设备信息
    /**
     * An ip holds at most one pending client; entries leave on a login verdict, on a socket error,
     * or when a newer socket from the same ip replaces them.
     */
    public static final HashMap<String, TcpClient> socketsByIp = new HashMap<>(); //按ip保存的待验证连接

    /**
     * 管理网络连接，60秒循环
     */
    public DeviceManager() {
        setName("DeviceManager");
        // The registration name must equal the subscriber name in each subscribe call, or posted
        // events never reach onEvent.
        EventCenter.register("DeviceManager", this);
        EventCenter.subscribe("NewClient", "DeviceManager");
        EventCenter.subscribe("RevNetData", "DeviceManager");
        EventCenter.subscribe("NewSocket", "DeviceManager");
        EventCenter.subscribe("DeviceLogin", "DeviceManager");
        EventCenter.subscribe("SocketError", "DeviceManager");
    }

    public static String getDeviceName(int deviceId){
        // Unknown ids yield a fixed placeholder name rather than null.
        DeviceInfo deviceInfo=deviceMap.getOrDefault(deviceId,null);
        if (deviceInfo==null)return "未知";
        return deviceInfo.name;
    }

    /**
     * 检查指定id的设备是否已登录（已有连接）
     * @param deviceId 设备id
     * @return 如果已登录，返回true
     */
    public static boolean isAuthenticated(int deviceId){
        // Only the connection field is checked, not authenticated, so any device holding a
        // connection object counts, including this app's own entry with its localhost placeholder
        // from refreshDeviceList.
        if (deviceMap.containsKey(deviceId))
            return deviceMap.get(deviceId).connection != null;
        return false;
    }

    /**
     * 发送数据到指定设备id号，此函数只处理id号，不处理连接、重连等，所以请保证调用此函数前连接状态正常
     * @param deviceId 设备id号
     * @param packet 要发送的内容
     */
    public static void sendToDevice(int deviceId,PacketWriter packet){
        DeviceInfo deviceInfo=getDevice(deviceId);
        // Devices without a connection are skipped with no error, so packets sent before login are
        // dropped.
        if (deviceInfo==null||deviceInfo.connection==null)return;
        deviceInfo.connection.send(packet);
    }

    /**
     * 正在连接中的设备id
     */
    public static final HashSet<Integer> connectingIds=new HashSet<>();
    /**
     * 对所有未连接设备，按顺序连接各个地址
     */
    public static void startConnections(){ //按顺序连设备的所有地址，有的话
        if (deviceMap.isEmpty())return;
        // The lock makes the check-and-add on connectingIds atomic, so two callers cannot start
        // two connectors for one device.
        synchronized (connectingIds) { //connectingIds上锁
            // A snapshot of the keys is iterated because refreshDeviceList can change deviceMap at
            // the same time.
            for (int deviceId : deviceMap.keySet().toArray(new Integer[0])) { //复制所有设备ID，遍历以连接设备
                //连接此设备
                if (deviceId != BaseActivity.getAppId()&& TaskManager.deviceIds.contains(deviceId)&&!isAuthenticated(deviceId)//跳过自己、未涉及任务的设备和已登录的设备
                        &&!connectingIds.contains(deviceId)) { //连接中的设备跳过
                    connectingIds.add(deviceId); //记录此设备连接中
                    // The id stays in connectingIds until the thread ends about ten seconds later,
                    // which limits dialing to one attempt per device per ten seconds.
                    new ConnectorThread(deviceId).start(); //开始连接设备
                }
            }
        }
    }

    /**
     * 关闭与指定设备的连接
     * @param device 要断开连接的设备
     */
    public static void disconnectDevice(DeviceInfo device) {
        if (device==null||device.connection==null) return;//设备不存在或已断开
        device.connection.close(); //关闭连接
        device.authenticated = false; //已认证标志取消
    }

    public static void disconnectById(int appId){
        disconnectDevice(getDevice(appId));
    }

    public static DeviceInfo getDevice(int appId){
        return deviceMap.getOrDefault(appId,null);
    }

    public static final class ConnectorThread extends Thread{
        public final int deviceId;
        public ConnectorThread(int id){
            deviceId =id;
            setName("Connector_"+id);
        }
        @Override
        public void run(){ //依次尝试连接设备的各个地址
            DeviceInfo targetDevice =deviceMap.getOrDefault(deviceId,null);
            // If the device vanished or got a link meanwhile, nothing is dialed, but the thread
            // still sleeps and releases its id.
            if (targetDevice!=null && targetDevice.connection ==null) {
                JSONArray addresses = new JSONArray();
                synchronized (targetDevice.addresses) { //对设备的addresses数组加锁，连接中多线程
                    addresses.addAll(targetDevice.addresses); //复制设备的地址，注意JSONObject是引用传递
                }
                if (!addresses.isEmpty()) { //地址为空跳过
                    for (int i = 0; i < addresses.size(); i++) {
                        JSONObject clientInfo = addresses.getJSONObject(i); //获得设备的地址
                        String clientIp = clientInfo.getString("ip"); //获取设备的当前地址
                        // An address already pending ends the whole attempt rather than moving to
                        // the next address.
                        if (socketsByIp.containsKey(clientIp))break; //此地址已在连接中
                        if (isAuthenticated(deviceId))break; //此设备已认证
                        int clientPort = clientInfo.getInteger("port"); //获取设备的当前端口
                        // The constructor connects; a failure leaves socket null and the loop
                        // tries the next address.
                        TcpClient client = new TcpClient(clientIp, clientPort); //连接此地址
                        if (client.socket==null)continue; //连接失败跳过
                        // An incoming socket that passed login may have bound the device while
                        // this one was dialing; the fresh socket is then closed.
                        if (targetDevice.connection !=null){ //此设备已连接
                            client.close(); //关掉刚连好的socket
                            break; //不再尝试其它地址
                        }
                        client.deviceId = deviceId; //记录此连接对应的设备id
                        socketsByIp.put(clientIp, client); //添加到未验证连接列表
                        targetDevice.authenticated = false; //标记为未验证
                        // Packet type 1 carrying this app's id is the login request a peer handles
                        // in its RevNetData branch; the verdict returns as type -1 on this same
                        // client, which is why the client is stored in socketsByIp first.
                        PacketWriter packet = new PacketWriter((byte) 1); //准备登录包
                        packet.writeInt(BaseActivity.getAppId()); //发送本机id号
                        client.send(packet); //发送数据包到另一台设备
                        break; //跳过其它ip地址
                    }
                }
            }
            try {sleep(10000);} catch (InterruptedException ignore) {} //阻止快速多次尝试连接
            synchronized (connectingIds) {
                connectingIds.remove(deviceId); //释放此设备
            }
        }
    }

    /**
     * 用新的json更新deviceMap里对应id的数据
     * @param d json数据
     * @return 返回更新的DeviceInfo对象
     */
    public static DeviceInfo updateDevice(JSONObject d){
        int id=d.getInteger("deviceID"); //12345,其它设备信息
        int userId=d.getInteger("userid"); //2
        String name=d.getString("deviceName"); //Android 12
        String firstTime=TimeUtil.formatTime(d.getLong("firstTime")); //1706333136
        String lastTime=TimeUtil.formatTime(d.getLong("lastTime")); //1707886274
        String address=d.getString("address"); //[{"ip":"192.168.43.50","port":12345},{"ip":"192.168.43.1","port":12345}]
        String brand=d.getJSONObject("ext").getString("pinpai"); //OPPO
        JSONArray addressArray = JSON.parseArray(address);
        // An existing entry is updated in place so its connection and authenticated state survive
        // a list refresh.
        DeviceInfo deviceInfo = deviceMap.getOrDefault(id,null);
        if (deviceInfo==null)deviceInfo=new DeviceInfo();
        deviceInfo.deviceId =id;
        deviceInfo.userId =userId;
        deviceInfo.name =name;
        deviceInfo.firstTime =firstTime;
        deviceInfo.lastTime =lastTime;
        // The address list is swapped under its own lock because ConnectorThread copies it under
        // the same lock; a null parse result leaves the list empty.
        synchronized (deviceInfo.addresses) {
            deviceInfo.addresses.clear();
            if (addressArray != null) {
                deviceInfo.addresses.addAll(addressArray);
            }
        }
        deviceInfo.brand =brand;
        deviceMap.put(id,deviceInfo); //因为可能是修改了原有的或新建的，所以修改deviceMap里原有的
        return deviceInfo;
    }

    public static void refreshDeviceList(JSONArray devices){
        if (devices==null)return;
        // Ids are snapshotted before updating so devices missing from the new list can be found
        // afterwards.
        Integer[] oldIds=deviceMap.keySet().toArray(new Integer[0]); //所有设备的id
        HashSet<Integer> newIds=new HashSet<>(); //刚在网上查到的设备id
        for (int i=0;i<devices.size();i++){ //先更新有的数据
            int id=updateDevice(devices.getJSONObject(i)).deviceId;
            newIds.add(id);
        }
        for (int deviceId:oldIds){ //已有表中不在新列表里的设备，从deviceMap删掉
            if (!newIds.contains(deviceId)&&deviceMap.containsKey(deviceId)){
                DeviceInfo removed=deviceMap.get(deviceId);
                deviceMap.remove(deviceId);
                // A dropped device has its link closed after it leaves deviceMap.
                if (removed!=null&& removed.connection!=null) {
                    removed.connection.close();
                }
            }
        }
        // Connected peers that no longer appear in any task are disconnected, except this app's
        // own entry.
        for(int deviceId:deviceMap.keySet().toArray(new Integer[0])) {
            if(!TaskManager.deviceIds.contains(deviceId)&&deviceId!= BaseActivity.getAppId()&&isAuthenticated(deviceId))
                disconnectById(deviceId);
        }
        //自己的也更新
        DeviceInfo myDevice=getDevice(BaseActivity.getAppId());
        if (myDevice!=null) {
            if (!isAuthenticated(myDevice.deviceId)) {
                // The own entry gets a localhost client so isAuthenticated reports it as
                // connected; posting DeviceLogin then makes tasks involving this device send their
                // state.
                myDevice.connection = new TcpClient("localhost", 0);
                EventCenter.post("DeviceLogin",myDevice,false);
            }
        }
        //更新UI
        EventCenter.post("UpdateDeviceList",null,true);
        // Dialing runs last so it sees the pruned map and the current task device ids.
        startConnections();
    }

    //响应所有事件
    @Override
    public void onEvent(String event, Object data) {
        switch (event) {
            case "SocketError": {
                TcpClient client=(TcpClient) data;
                String clientIp = client.getHost(); //对方ip
                // Only the pending entry for this exact client is removed, so a newer socket from
                // the same ip keeps its place.
                if (client.equals(socketsByIp.getOrDefault(clientIp,null)))
                    socketsByIp.remove(clientIp); //从未验证连接列表中移除
                client.close(); //关闭连接
                //找到使用此连接的设备
                for (DeviceInfo device : deviceMap.values().toArray(new DeviceInfo[0])) {
                    // The loop stops at the first device bound to this client.
                    if (device.connection !=null && device.connection.equals(client)) {
                        device.connection.close(); //断开用户的连接
                        device.connection = null; //释放用户连接
                        device.authenticated = false; //取消此标志
                        int deviceId=device.deviceId;
                        //对此用户相关的所有任务，切断连接释放资源
                        for (SyncTask syncTask : TaskManager.tasks.values().toArray(new SyncTask[0]))
                            if (deviceId==syncTask.sourceDeviceId||deviceId ==syncTask.targetDeviceId)
                                syncTask.release();
                        //刷新任务列表界面，重绘连接状态
                        if (BaseActivity.instance instanceof TaskListActivity)
                            ((TaskListActivity)BaseActivity.instance).refreshTaskList();
                        break;
                    }
                }
                break;
            }
            case "NewSocket": { //新接入的socket
                Socket socket = (Socket) data;
                String hostAddress = socket.getInetAddress().getHostAddress();
                // Hosts with a recent record under vaidfail_ plus the host, within 600 as
                // TimeUtil.isRecent measures it, are refused and the socket is closed at once.
                if (TimeUtil.isRecent("vaidfail_" + hostAddress, 600)) {
                    try {
                        socket.close();
                    } catch (IOException ignore) {}
                    break;
                }
                TcpClient client = new TcpClient(socket);
                // Only one pending socket per ip is kept; the older one is closed before the new
                // one is stored.
                if (socketsByIp.containsKey(hostAddress)) { //同一地址的旧连接关掉
                    socketsByIp.get(hostAddress).close();
                    socketsByIp.remove(hostAddress);
                }
                socketsByIp.put(hostAddress, client); //存入未验证连接列表
                break;
            }
            case "RevNetData": { //收到连接上对方发来的消息
                PacketReader r = (PacketReader) data;
                if (r.type == 1) { //对方请求登录本机（类型1）
                    String clientIp = r.client.getHost(); //对方ip
                    // Login requests count only from an ip with a pending socket; the id read next
                    // is bound to this client before any validation.
                    if (!socketsByIp.containsKey(clientIp)) {//不在未验证连接列表中不处理
                        return;
                    }
                    int friendId = r.readInt(); //另一台设备的id
                    // A fresh login replaces an existing link to the same device.
                    if (isAuthenticated(friendId)){ //已登录则先断开原连接
                        disconnectById(friendId);
                    }
                    r.client.deviceId = friendId; //记录此连接对应的设备id
                    JSONObject p = UiUtils.buildLoginParams();
                    p.put("friendID", friendId); //要验证的用户ID
                    p.put("friendIP", clientIp); //要验证的用户ip
                    // This side does not judge validity itself: it asks the server through
                    // validfriend with the peer's id and ip, and nothing is written back on the
                    // socket here.
                    ApiClient.sendQuiet("validfriend", p);
                } else if (r.type == -1) { //登录验证结果（类型-1）
                    if (!socketsByIp.containsValue(r.client)) //不处理不存在的连接
                        return;
                    r.position=1;
                    byte[] buffer = r.data;
                    // The first data byte is the verdict: 1 passes, any other value or an empty
                    // buffer fails, so data {1} binds the link and {0} closes it.
                    byte isValid = 1 > buffer.length ? 0 : buffer[0];
                    if (isValid==1) { //验证通过了
                        //扫一遍所有未认证的设备
                        for (DeviceInfo device : deviceMap.values().toArray(new DeviceInfo[0])) {
                            // Only unauthenticated devices whose id matches the one bound to this
                            // client in the login step are considered.
                            if (device.authenticated || device.deviceId != r.client.deviceId) //已认证或非此连接对应的设备跳过
                                continue;
                            for (int i=0;i<device.addresses.size();i++) {
                                // The link is bound only if the client's host is one of the
                                // device's listed addresses; otherwise it stays open, bound to no
                                // device, and still leaves the pending map below.
                                if (device.addresses.getJSONObject(i).getString("ip").equals(r.client.getHost())){ //找到是哪个device了
                                    device.connection =r.client; //记录它连接
                                    device.authenticated=true; //认证为已登录
                                    EventCenter.post("DeviceLogin",device,false);
                                }
                            }
                        }
                    }else{ //验证失败
                        r.client.close();
                    }
                    // Removal by host happens for both outcomes, so each pending socket gets one
                    // verdict.
                    socketsByIp.remove(r.client.getHost());//从等验证连接列表中踢掉
                }
                break;
            }
            case "DeviceLogin":{
                DeviceInfo device=(DeviceInfo) data;
                int deviceId=device.deviceId;
                //对与此设备相关的任务发送状态
                for (SyncTask syncTask:TaskManager.tasks.values().toArray(new SyncTask[0])){
                    // Only tasks passing isRelated that name this device as source or target
                    // trigger a state exchange.
                    if (syncTask.isRelated()&&(deviceId==syncTask.sourceDeviceId||deviceId==syncTask.targetDeviceId))
                        TaskManager.sendTaskState(syncTask); //向自己和对方发送接收状态
                }
                break;
            }
        }
    }
    //每60秒检查连接并发送心跳
    @Override
    public void run() {
        try {sleep(1000);}catch (InterruptedException ignore){}
        while (true){
            // Dialing happens only while logged in, once before each 60 second sleep.
            if (BaseActivity.loggedIn )startConnections(); //有登录就检查一下所有设备连接
            // An interrupt during this sleep ends the thread, while the first one-second sleep
            // ignores it.
            try {sleep(60000);}catch (InterruptedException e){return;}
            //发送心跳
            Integer[] ids=new HashSet<>(deviceMap.keySet()).toArray(new Integer[0]);
            for (Integer id:ids){
                sendToDevice(id, new PacketWriter((byte) 127)); //向已记录设备发空心跳包
            }
            long now = TimeUtil.now();

            for(TcpClient client : socketsByIp.values().toArray(new TcpClient[0])){ //全都扫（复制一份，其它线程可能正在添加）
                // Pending sockets get 180 seconds to finish login, more than the 120 allowed for
                // bound links below.
                if (now-client.lastActiveTime >180){ //超过180秒无活动的关闭
                    client.close();
                }
            }
            int myId= BaseActivity.getAppId(); //自己的ID
            for (DeviceInfo device:deviceMap.values().toArray(new DeviceInfo[0])){ //全都扫
                // The own entry is skipped because its connection is the localhost placeholder
                // from refreshDeviceList.
                if (device.deviceId ==myId||device.connection==null)
                    continue; //跳过自己和掉连接的设备
                // For example, a link last active at 1000 is closed on a pass at 1121 but kept on
                // a pass at 1120.
                if (now-device.connection.lastActiveTime >120){ //超过120秒无活动的关闭
                    device.connection.close();
                }
            }
        }
    }
}
