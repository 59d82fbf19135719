/*
 * Base activity that holds the app's shared state in static fields and starts the app's background
 * parts the first time any activity resumes. initApp runs once per process: it stores the
 * application context, clears old log files, creates the config, event handlers, managers and
 * auto-login, and registers a network callback. The static helpers read that state (login, user
 * info, config) and are used by activities and receivers without an instance. The current activity
 * is kept in instance, which is reset on create, on resume and after an activity result.
 */
package net.evralio.ccnas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.core.AppDirs;
import app.core.Config;
import app.core.EventCenter;
import app.core.FileUtil;
import app.core.MainThreadExecutor;

import app.locale.LocaleHelper;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import app.socket.ApiClient;

import app.ui.AutoLogin;
import app.ui.DeviceManager;
import app.ui.FileManagerThread;
import app.ui.MainEventHandler;
import app.ui.NetChangeCallback;
import app.ui.NetManager;
import app.ui.ResponseHandler;
import app.ui.TaskManager;
import app.ui.UiUtils;

import net.evralio.ccnas.wxapi.WXEntryActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * JSON user record, null when logged out; getUserID and getNickname read it.
     */
    public static JSONObject userInfo;
    public static boolean loggedIn;
    /**
     * Set in initApp.
     */
    public static NetManager connectionManager;
    public static DeviceManager deviceManager;
    public static FileManagerThread fileManager;
    public static boolean initialized = false;
    public static JSONObject deviceConfig;
    /**
     * Set by initApp or by BootReceiver; permission checks and TcpClient depend on it being set.
     */
    public static Context appContext;
    @SuppressLint("StaticFieldLeak")
    public static BaseActivity instance;
    public static LinkedList<JSONObject> messageQueue = new LinkedList<>();
    /**
     * Tracks whether this class has started MyService, so repeated toggles do not start or stop it
     * twice.
     */
    public static boolean serviceRunning = false;

    public static LinkedList<JSONObject> mailQueue = new LinkedList<>();

    public static String getDeviceName() {
        String name = Config.getString("app.name");
        // Falls back to the device model when no name is configured.
        if (name.length() == 0) name = Build.MODEL;
        return name;
    }

    public static String getNickname() {
        if (userInfo != null && loggedIn) return userInfo.getString("nickname");
        String name = Config.getString("app.nickname");
        // Reads the string through instance, so this needs an activity to have been created first.
        if (name == null || name.isEmpty()) name = instance.getString(R.string.unnamed);
        return name;
    }

    public static Context getContext() {
        if (instance != null) return instance;
        return appContext;
    }

    public static int getUserID() {
        if (userInfo == null) return 0;
        // Returns 0 both when logged out and when the record has no userid.
        if (!userInfo.containsKey("userid")) return 0;
        return userInfo.getInteger("userid");
    }

    public static boolean hasStoragePermissions() {
        // All three permissions must be granted; the first one refused returns false.
        int p = ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (p != PackageManager.PERMISSION_GRANTED) return false;
        p = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (p != PackageManager.PERMISSION_GRANTED) return false;
        p = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE);
        return p == PackageManager.PERMISSION_GRANTED;
    }

    public static void initApp(Context context) {
        // Guards against running twice, since every activity calls initApp on each resume.
        if (initialized) return;
        initialized = true;
        appContext = context;
        // Old log files are deleted only the first time baseDir is set in this process.
        if (AppDirs.baseDir == null) {
            AppDirs.baseDir = context.getExternalCacheDir().getAbsoluteFile();
            File logDir = new File(context.getExternalCacheDir().getAbsoluteFile(), "log");
            if (logDir.exists()) {
                List<File> paths = FileUtil.listFilesRecursive(logDir);
                // Only files are deleted; the log folder and its subfolders remain.
                for (File file : paths) file.delete();
            }
        }
        LocaleHelper.init();
        new Config().start();
        new MainThreadExecutor();
        new MainEventHandler();
        new ResponseHandler();
        new TaskManager();
        connectionManager = new NetManager();
        deviceManager = new DeviceManager();
        fileManager = new FileManagerThread();
        new AutoLogin().start();
        fileManager.start();
        deviceManager.start();
        new WXEntryActivity();
        NetChangeCallback callback = new NetChangeCallback();
        NetworkRequest request = new NetworkRequest.Builder().build();
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            manager.registerNetworkCallback(request, callback);
        }
        EventCenter.delayEvent("NetStatus", 10);
    }

    public static int getAppId() {
        return Config.getInt("app.id");
    }

    public static void logout() {
        if (!loggedIn) return;
        loggedIn = false;
        AutoLogin.loginEnabled = false;
        userInfo = null;
        // deviceManager is set to null, but DeviceManager.refreshDeviceList is static, so the
        // empty list can still be pushed.
        deviceManager = null;
        // One empty array clears both the task list and the device list.
        JSONArray array = new JSONArray();
        TaskManager.syncTasks(array);
        DeviceManager.refreshDeviceList(array);
        // Posted with the last argument true, unlike the socket events.
        EventCenter.post("UpdateUserInfo", null, true);
    }

    public static void fetchTaskAndDevice() {
        ApiClient.sendThrottled("gettaskanddevice", UiUtils.buildLoginParams());
    }

    public final int getPermissionState(String permissionName) {
        int permStatus = ContextCompat.checkSelfPermission(appContext, permissionName);
        // Returns 1 when granted, 2 when Android suggests showing a rationale, and 3 otherwise,
        // which includes the first request and "don't ask again".
        if (permStatus == PackageManager.PERMISSION_GRANTED) return 1;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) return 2;
        return 3;
    }

    public final void requestPermission(String permissionName, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, requestCode);
    }

    public final void toggleForegroundService() {
        // app.disPreMode 0 means the service should run; any other value stops it.
        if (Config.getInt("app.disPreMode") == 0) {
            if (!serviceRunning) {
                serviceRunning = true;
                Intent i = new Intent(getContext(), MyService.class);
                getContext().startForegroundService(i);
            }
        } else {
            if (serviceRunning) {
                serviceRunning = false;
                Intent i = new Intent(getContext(), MyService.class);
                getContext().stopService(i);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resets instance after returning from another screen.
        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the activity is created in day mode.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        // Whichever activity resumes first starts the app; later calls return at once.
        initApp(this);
    }

}
