/*
 * On boot completion, starts the foreground MyService when the app.autoStart setting is 1 and the
 * storage and network-state permissions are granted.
 */
package net.evralio.ccnas;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.Config;

public class BootReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any broadcast with no action is ignored.
        if (intent.getAction() == null) return;
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // hasStoragePermissions reads appContext, so it must be set first; initApp is not run
            // here.
            BaseActivity.appContext = context;
            if (!BaseActivity.hasStoragePermissions()) {
                System.out.println("ccnas 缺少权限，不自动启动");
                return;
            }
            int autoStart = Config.getInt("app.autoStart");
            System.out.println("ccnas 自动启动：" + autoStart);
            if (autoStart == 1) {
                Intent i = new Intent(context, MyService.class);
                context.startForegroundService(i);
            }
        }
    }
}
