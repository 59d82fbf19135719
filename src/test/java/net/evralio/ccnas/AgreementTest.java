/*
 * One end-to-end run: a device first logs in through the server API, VendorServer publishes new
 * versions of both agreements, and the app starts with that device's id in app.json. The test
 * follows both agreement links from the login screen, then logs in, checks and submits each
 * agreement screen, and finally asks the server through autoLogin which versions the user now has.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.Config;
import server.VendorServer;

/** Agreement links on the login screen; newer yhxy/ysxy versions open SignXieYiActivity after login, signing sends them. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    @Test
    public void linksAndSigningNewerVersions() throws Exception {
        int id = AppHost.priorLogin().getJSONObject("deviceInfo").getIntValue("deviceID"); // signed versions 1
        VendorServer.publishAgreement("yhxy");
        VendorServer.publishAgreement("ysxy");
        AppHost.appJson("{\"id\":" + id + ",\"welcome\":1}");
        MainActivity main = AppHost.start();
        AppHost.tapText(main, "登录");
        LoginActivity login = AppHost.open(LoginActivity.class);
        AppHost.tapText(login, "用户协议");
        // Each link opens a WebViewActivity; the URL it last loaded shows which agreement page was
        // chosen.
        assertEquals("http://home.example:32403/public/ccnas_yhxy.html", url(AppHost.open(WebViewActivity.class)));
        AppHost.tapText(login, "隐私政策");
        assertEquals("http://home.example:32403/public/ccnas_ysxy.html", url(AppHost.open(WebViewActivity.class)));
        login.finish(); // back, then login

        AppHost.login(main);
        for (String type : new String[] {"ysxy", "yhxy"}) { // the one started last is on top
            SignXieYiActivity sign = AppHost.open(SignXieYiActivity.class);
            assertEquals("https://www.nas-app.example/nas/" + type, url(sign));
            ((CheckBox) sign.findViewById(R.id.checkBoxWarning)).setChecked(true);
            AppHost.tapText(sign, "提交");
            // Each sign screen must close before the next one is opened.
            assertTrue(AppHost.waitFor(sign::isFinishing, 10000));
        }
        JSONObject user = AppHost.post("autoLogin", "deviceID", id, "loginCode", Config.getString("app.loginCode")).getJSONObject("userInfo");
        // Both stored versions moved from 1 to 2, so each submit reached the server.
        assertEquals("2 2", user.get("yhxy") + " " + user.get("ysxy"));
    }

    /**
     * The URL last loaded into the activity's webView.
     */
    static String url(android.app.Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
