/*
 * Signs the device in by one of two routes, and both start with prepareLogin filling pendingLogin.
 * The WeChat route sends an auth request through WXEntryActivity. It completes on a later
 * onResume, once WXEntryActivity.authResult holds a code, and that code is sent with a fresh
 * server list as loginByWeixin. The grant route opens LoginByGrantActivity under request code 1;
 * on result 1 it sends the returned grantCode as loginByGrant and closes. waitingWeixinLogin tells
 * onResume that the WeChat route was started from here.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.core.Config;
import app.core.TimeUtil;

import app.socket.ApiClient;

import app.ui.UiUtils;

import net.evralio.ccnas.wxapi.WXEntryActivity;

public class LoginActivity extends BaseActivity
{
    public boolean waitingWeixinLogin = false;
    public JSONObject pendingLogin = null;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }
    
    /**
     * Requires consent and a device name of 4 to 32 characters after trimming. Stores the name,
     * then builds pendingLogin. pendingLogin is cleared first, so every failed check leaves it null.
     */
    public final void prepareLogin()
    {
        pendingLogin = null;
        CheckBox checkboxAgreeUserRules = findViewById(R.id.checkboxAgreeUserRules);
        if(!checkboxAgreeUserRules.isChecked())
        {
            UiUtils.showMessageResource(R.string.tips_agree_user_rules);
            return;
        }

        EditText editTextDeviceName = findViewById(R.id.tvDeviceName);
        String deviceName = editTextDeviceName.getText().toString().trim();
        if(deviceName.isEmpty())
        {
            UiUtils.showMessageResource(R.string.deviceNameTips2);
            return;
        }
        if(deviceName.length() < 4 || deviceName.length() > 32)
        {
            UiUtils.showMessageResource(R.string.deviceNameTips2);
            return;
        }

        // This value is kept when the package lookup fails.
        String appVersion = "1.0";
        try {
            PackageManager manager = BaseActivity.appContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    BaseActivity.appContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        JSONArray deviceIdList = Config.getDeviceIdList();
        if(deviceIdList == null)
            deviceIdList = new JSONArray();
        // An empty saved id list gets the current app id, unless that id is 0.
        if(deviceIdList.isEmpty() && getAppId() != 0)
            deviceIdList.add(getAppId());

        // The name is saved and the login code cleared before the address check below, so both
        // persist even if that check stops the login.
        Config.setValue("app.name", deviceName);
        Config.setValue("app.loginCode", "");
        Config.requestSave("app");

        String netAddresses = connectionManager.getServerList();
        // An empty string and the literal [] both count as having no address; pendingLogin then
        // stays null.
        if(netAddresses.isEmpty() || netAddresses.equals("[]"))
        {
            UiUtils.showMessageResource(R.string.tips_no_public_addr);
            return;
        }

        pendingLogin = new JSONObject();
        pendingLogin.put("deviceName", deviceName);
        pendingLogin.put("address", netAddresses);
        pendingLogin.put("deviceIDList", deviceIdList);
        pendingLogin.put("pinpai", UiUtils.getBrandName());
        pendingLogin.put("clientType", "android");
        pendingLogin.put("version", appVersion);
        pendingLogin.put("channel", UiUtils.getChannelName());
    }

    public void onClickButtonLoginByWeixin(View view)
    {
        prepareLogin();
        if(pendingLogin == null) return;

        // Set even when the throttle below stops this tap.
        waitingWeixinLogin = true;
        // Taps within 3 of the last auth launch are ignored, so the WeChat request is not sent
        // twice.
        if(TimeUtil.isRecent("WXEntryActivity", 3)) return;

        TimeUtil.markTime("WXEntryActivity");
        if(WXEntryActivity.wxApi == null)
            WXEntryActivity.initWxApi();
        // If initialization still leaves the API null, nothing is sent.
        if(WXEntryActivity.wxApi == null) return;

        if(!WXEntryActivity.wxApi.isWXAppInstalled())
        {
            UiUtils.showMessageResource(R.string.WeixinNotInstalled);
            return;
        }

        WXEntryActivity.pendingRequest = new JSONObject();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = TimeUtil.generateState();
        WXEntryActivity.pendingRequest.put("state", req.state);
        WXEntryActivity.wxApi.sendReq(req);
    }
    
    public void onClickButtonLoginByQr(View view)
    {
        prepareLogin();
        if(pendingLogin == null) return;

        Intent intent = new Intent(this, LoginByGrantActivity.class);
        startActivityForResult(intent, 1);
    }

    public void onClickButtonYHXY(View view)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "http://home.example:32403/public/ccnas_yhxy.html");
        startActivity(intent);
    }

    public void onClickButtonYSXY(View view)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "http://home.example:32403/public/ccnas_ysxy.html");
        startActivity(intent);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        EditText editTextDeviceName = findViewById(R.id.tvDeviceName);
        // The device name field is refilled on every resume.
        editTextDeviceName.setText(getDeviceName());
        // All three must hold: a WeChat login was started here, prepareLogin succeeded, and an
        // auth result is present.
        if(waitingWeixinLogin == true && pendingLogin != null
                && WXEntryActivity.authResult != null)
        {
            String code = WXEntryActivity.authResult.getString("code");
            // The shared result is cleared before sending, so a later resume cannot send the same
            // code again.
            WXEntryActivity.authResult = null;
            String netAddresses = connectionManager.getServerList();
            
            pendingLogin.put("wxCode", code);
            // The address is taken from the server list at send time rather than reused from
            // prepareLogin.
            pendingLogin.put("address", netAddresses);
            ApiClient.sendThrottled("loginByWeixin", pendingLogin);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1 from the grant screen sends a login; anything else leaves this screen open
        // and pendingLogin unchanged.
        if(requestCode == 1 && resultCode == 1)
        {
            if(pendingLogin != null)
            {
                String grantCode = data.getStringExtra("grantCode");
                String netAddresses = connectionManager.getServerList();
                pendingLogin.put("grantCode", grantCode);
                pendingLogin.put("address", netAddresses);
                ApiClient.sendThrottled("loginByGrant", pendingLogin);
                // This screen closes right after sending, without waiting for a reply.
                finish();
            }
        }
    }
}
