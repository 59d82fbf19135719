/*
 * A menu page whose buttons open other screens (about, account, devices, service, settings, buy
 * VIP), clear the WebView caches, and respond to a camera permission grant. Buying requires the
 * inherited loggedIn flag. It also resets WXPayEntryActivity.paymentDone before opening the
 * purchase page, and PayActivity.onResume checks that flag to close itself once a payment
 * completes.
 */
package net.evralio.ccnas;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import app.scan.PermissionHelper;

import app.core.Config;

import app.ui.UiUtils;

import net.evralio.ccnas.wxapi.WXPayEntryActivity;

public class MoreActivity extends BaseActivity {
    /** 检查运行时权限申请结果 **/
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 如果是申请照相机权限的响应
        if (requestCode == 1 && getPermissionState(Manifest.permission.CAMERA) == 1) {
            PermissionHelper.onCameraGranted(this);
        }
    }
    
    /** 响应“关于”按钮点击 **/
    public void onClickAbout(View view) {
        // 开启关于页面
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }
    
    /** 响应“账号设置”按钮点击 **/
    public void onClickButtonAccount(View view) {
        // 打开用户页面
        Intent intent = new Intent(this, UserActivity.class);
        startActivity(intent);
    }
    
    /** 响应“购买会员”按钮点击 */
    public void onClickBuyVip(View view) {
        // 如果没有登录就拒绝
        if (!loggedIn) {
            UiUtils.showMessageResource(R.string.need_login_first);
            return;
        }
        // 打开购买会员页面
        WXPayEntryActivity.paymentDone = false;
        Intent intent = new Intent(this, BuyVipActivity.class);
        startActivity(intent);
    }
    
    /** 响应“清理缓存”按钮点击 **/
    public void onClickClearCache(View view) {
        // 删除web缓存数据库
        deleteDatabase("webviewCache.db");
        deleteDatabase("webview.db");
        
        // 记录清理缓存标志
        Config.setValue("app.clearCache", 1);
        
        // 提示一下
        UiUtils.showMessageResource(R.string.clear_cache_success);
    }
    
    /** 响应设备管理点击 **/
    public void onClickDeviceMgr(View view) {
        // 打开设备管理页面
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
    }
    
    /** 响应“客服”按钮点击 **/
    public void onClickService(View view) {
        // 打开客服页面
        Intent intent = new Intent(this, ServiceActivity.class);
        startActivity(intent);
    }
    
    /** 响应“设置”按钮点击 **/
    public void onClickSetting(View view) {
        // 打开设置页面
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
    }
}
