/*
 * Sends an autoLogin request only when the app is logged out, login is enabled, a login code is
 * stored, servers are listening and an app id is set. Attempts come from the TryLogin event, from
 * NetManager after rebinding, and from this thread's one-minute loop. The loop also logs out and
 * re-enables login once loginTime is no longer recent.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import app.core.Config;
import app.core.EventCenter;
import app.core.EventListener;
import app.core.TimeUtil;
import app.socket.ApiClient;
import net.evralio.ccnas.BaseActivity;

public final class AutoLogin
        extends Thread
        implements EventListener {
    
    public static final Integer LOGIN_TTL = 86400;// 自动登录 TTL
    public static boolean loginEnabled = true;    // 自动登录总开关
    
    public AutoLogin() {
        setName("AutoLogin");
        EventCenter.register("AutoLogin", this);
        EventCenter.subscribe("TryLogin", "AutoLogin");
    }
    
    public static void tryAutoLogin() {
        // Locking the shared LOGIN_TTL object makes attempts from these threads run one at a time.
        synchronized (LOGIN_TTL) {
            if (BaseActivity.loggedIn)
                return;
            
            if (!loginEnabled)
                return;
            
            if (Config.getString("app.loginCode").isEmpty())
                return;
            
            String deviceName = BaseActivity.getDeviceName();
            
            // 检查网络服务列表
            String address = BaseActivity.connectionManager.getServerList();
            // getServerList returns "[]" when no server is listening, so no request goes out
            // without an address to report.
            if (address.equals("[]"))
                return;
            
            // 检查 appid
            if (BaseActivity.getAppId() == 0)
                return;
            
            String appVersion;
            try {
                PackageInfo pkg = BaseActivity.getContext().getPackageManager().getPackageInfo(BaseActivity.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
                appVersion = pkg.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "1.0";
            }
            
            JSONObject params = UiUtils.buildLoginParams();
            params.put("deviceName", deviceName);
            params.put("address", address);
            params.put("version", appVersion);
            params.put("pinpai", UiUtils.getBrandName());
            params.put("clientType", "android");
            params.put("channel", UiUtils.getChannelName());
            
            ApiClient.sendQuiet("autoLogin", params);
        }
    }
    
    @Override
    public void onEvent(String name, Object value) {
        if (name.equals("TryLogin")) {
            tryAutoLogin();
        }
    }
    
    @Override
    public void run() {
        while (true) {
            // Passes LOGIN_TTL to TimeUtil.isRecent. Once that check fails, the session is dropped
            // and loginEnabled is set back to true, undoing NetManager's disabling during a
            // rebind.
            if (!TimeUtil.isRecent("loginTime", LOGIN_TTL)) {
                BaseActivity.logout();
                loginEnabled = true;
            }
            
            tryAutoLogin();
            
            try {
                // An interrupt during the one-minute sleep ends the loop.
                sleep(60 * 1000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
