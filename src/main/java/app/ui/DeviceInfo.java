/*
 * Record of one peer device, filled by DeviceManager.updateDevice; addresses stays final so
 * threads can lock on it, while connection and authenticated track the live link.
 */
package app.ui;

import com.alibaba.fastjson.JSONArray;

import app.socket.TcpClient;

public final class DeviceInfo {
    public int deviceId =0;
    public int userId =0;
    public String name;
    public String firstTime;
    public String lastTime;
    public final JSONArray addresses = new JSONArray();
    public String brand;
    public TcpClient connection=null; //已经连接了的Socket（通过一个ip:port登录成功的Socket）
    public boolean authenticated =false; //已验证登录此设备
}
