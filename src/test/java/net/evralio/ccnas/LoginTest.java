/*
 * Checks the login of a returning device over the WX entry path, against a vendor server whose
 * clock the test can move. A prior login's device and user ids are reused to buy one plan, create
 * three tasks and then skip ahead, which leaves the user on Free with more tasks than it allows.
 * The login screen is then driven through its consent and device-name checks before the WX entry
 * activity completes the login. The test checks the kept id, the new login code, the files
 * written, the home labels and the over-limit message.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.widget.*;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.Config;
import net.evralio.ccnas.wxapi.WXEntryActivity;
import server.VendorServer;

/** Login by WeChat (consent and name checks, stored id/loginCode/deviceIDList, nickname and VIP on home, task-limit message). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void weixinLoginOfReturningUserOverTheLimit() throws Exception {
        // This phone was device id of a user whose VIP (10 tasks) lapsed with three tasks made.
        JSONObject old = AppHost.priorLogin();
        // Both ids come from the earlier login's response, so the restarted app is that same
        // device and user.
        int id = old.getJSONObject("deviceInfo").getIntValue("deviceID"), user = old.getJSONObject("userInfo").getIntValue("userid");
        String code = old.getJSONObject("deviceInfo").getString("loginCode");
        // The order's tid is marked paid on the server, since buying alone does not grant the
        // plan.
        VendorServer.markPaid(AppHost.post("buyVip", "deviceID", id, "userid", user, "vipType", "1").getLongValue("tid"));
        for (int i = 1; i <= 3; i++)
            AppHost.post("createLocalTask", "deviceID", id, "loginCode", code, "taskName", "t" + i, "path1", "/a" + i, "path2", "/b" + i, "mode", 1);
        // Moves the server clock 366 days on (366 × 86400 = 31,622,400 s), past the plan's end.
        VendorServer.passTime(366L * 86400);
        // Seeds app.json with the old device id before the activity starts, so the app comes up as
        // that device.
        AppHost.appJson("{\"id\":" + id + ",\"welcome\":1}");

        MainActivity main = AppHost.start();
        // An entry activity built before any login request exists must finish at once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing()); // a late callback before any request
        // The login tap waits until deviceConfig is set, up to 10 s.
        AppHost.waitFor(() -> BaseActivity.deviceConfig != null, 10000);
        AppHost.tapText(main, "登录");
        LoginActivity login = AppHost.open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.checkboxAgreeUserRules)).setChecked(true);
        EditText name = login.findViewById(R.id.tvDeviceName);
        name.setText("MyPhone1");
        AppHost.tapText(login, "扫码登录");
        // The scan-login screen is opened and closed at once, and the checks below show it leaves
        // no pending request.
        AppHost.open(LoginByGrantActivity.class).finish();
        ((CheckBox) login.findViewById(R.id.checkboxAgreeUserRules)).setChecked(false);
        AppHost.tapText(login, "微信登录");
        assertEquals("请先阅读并同意用户协议和隐私政策", AppHost.dialogText());
        assertNull(WXEntryActivity.pendingRequest); // the earlier passing tap does not carry over
        ((CheckBox) login.findViewById(R.id.checkboxAgreeUserRules)).setChecked(true);
        // ' abc ' has five characters counting its spaces, yet the app answers with the 4-32
        // length message.
        name.setText(" abc ");
        AppHost.tapText(login, "微信登录");
        assertEquals("设备名称须为4-32个字符", AppHost.dialogText());
        name.setText("MyPhone1");
        AppHost.tapText(login, "微信登录");
        // The tap opens the WX entry activity, which completes the request; resuming the login
        // screen afterwards lets it finish.
        AppHost.open(WXEntryActivity.class);
        AppHost.resume(login);
        assertTrue(AppHost.waitFor(login::isFinishing, 10000));
        AppHost.resume(main);

        String stored = Config.getString("app.loginCode");
        // The id stays the old device's, while the login code must differ from the earlier one, so
        // a new code was issued.
        assertTrue(Config.getInt("app.id") == id && !stored.equals(code));
        // The files are polled for up to 5 s: app.json must hold the new code and the device list
        // must hold only this id.
        assertTrue(AppHost.waitFor(() -> AppHost.file("app.json").contains("\"loginCode\":\"" + stored + "\"")
                && AppHost.file("deviceIDList.json").equals("{\"deviceIDList\":[" + id + "]}"), 5000));
        // The nickname is 'user' plus the user id, and the lapsed plan shows as Free.
        assertEquals("user" + user + " Free", text(main, R.id.tvNickname) + " " + text(main, R.id.tvVIP));
        // Free allows 2 tasks and 3 exist, so the message names both numbers.
        assertEquals("您是Free，最多2个任务，当前有3个，超出部分将暂停同步", AppHost.dialogText());
    }

    /**
     * Looks the id up from the window's decor view and delegates to the view overload.
     */
    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is absent.
     */
    static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
