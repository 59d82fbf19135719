/*
 * Home screen: shows the nickname, VIP name and device name, a merged list of queued messages and
 * mail, and buttons that open the other screens. onResume does most of the work. It shows or hides
 * the not-logged-in notice, asks the server for the message list when needed, refreshes the user
 * info and the list, checks permissions once per instance, and starts the welcome screen until it
 * is accepted. Camera scans come back to onActivityResult under request code 222, where the text
 * is handled as a ccnas login request, a web address to confirm, or plain text. Permission state 1
 * is used as granted, 2 as permanently denied and 3 as requestable.
 */
package net.evralio.ccnas;

import com.alibaba.fastjson.JSON;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.locale.LocaleHelper;

import app.scan.PermissionHelper;

import app.core.Config;
import app.core.EventCenter;
import app.core.TimeUtil;

import java.util.LinkedList;

import app.socket.ApiClient;

import app.ui.SortComparator;
import app.ui.UiUtils;
import app.ui.MessageAdapter;
import app.ui.OnDialogResultListener;
import app.ui.ScanResultHandler;
import app.ui.SyncTask;
import app.ui.TaskManager;

import net.evralio.ccnas.wxapi.WXPayEntryActivity;

public class MainActivity extends BaseActivity implements OnDialogResultListener
{
    public static final int DEFAULT_CODE = 0;
    
    /**
     * Limits the permission checks in onResume to the first resume of this instance.
     */
    public boolean permissionRequested = false;
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        TextView tvDeviceName = findViewById(R.id.tvDeviceName);
        tvDeviceName.setText(getDeviceName());

        ListView listViewMsgQueue = findViewById(R.id.listViewMsgQueue);
        // refreshMsgList casts the list's adapter back to MessageAdapter, so it must be installed
        // here, before the first onResume.
        MessageAdapter msgAdapter = new MessageAdapter(this);
        listViewMsgQueue.setAdapter(msgAdapter);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        TextView tvNotLogin = findViewById(R.id.tvNotLogin);
        int notLoginVisibility = loggedIn ? View.GONE : View.VISIBLE;
        tvNotLogin.setVisibility(notLoginVisibility);
        
        // Asks for the message list when nothing is queued or when the last request is older than
        // 21600. The time is marked first, so the next resume inside that window skips the
        // request.
        if(messageQueue.isEmpty() || !TimeUtil.isRecent("QueryMsgList", 21600))
        {
            TimeUtil.markTime("QueryMsgList");
            JSONObject jsonData = new JSONObject();
            jsonData.put("deviceID", getAppId());
            jsonData.put("language", LocaleHelper.getLanguage());
            ApiClient.sendQuiet("msgList", jsonData);
        }

        showUserInfo();
        toggleForegroundService();
        refreshMsgList();
        
        if(!permissionRequested)
        {
            permissionRequested = true;
            // If the network-state permission is requestable (3), it is requested with code 1. If
            // it is permanently denied (2), a message is shown and the method returns, which also
            // skips the storage check and the welcome check for this resume.
            int permState = getPermissionState(Manifest.permission.ACCESS_NETWORK_STATE);
            if(permState == 3)
                requestPermission(Manifest.permission.ACCESS_NETWORK_STATE, 1);
            else if(permState == 2)
            {
                UiUtils.showMessageResource(R.string.READ_NETWORK_STATE_denied);
                return;
            }
            // Storage is only reported when permanently denied; it is never requested here.
            permState = getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permState == 2)
            {
                UiUtils.showMessageResource(R.string.WRITE_EXTERNAL_STORAGE_denied);
            }
        }

        int welcomeDone = Config.getInt("app.welcome");
        // 0 means the welcome screen has not been accepted yet, so it reopens on each resume until
        // its result sets app.welcome to 1.
        if(welcomeDone == 0)
        {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivityForResult(intent, 9);
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        // The tasks are copied to an array first, so the loop walks a fixed snapshot of the map's
        // values.
        Object[] allTasks = TaskManager.tasks.values().toArray();
        for(Object objTask : allTasks)
        {
            SyncTask syncTask = (SyncTask) objTask;
            syncTask.saveLog();
        }
    }

    public final void refreshMsgList()
    {
        ListView listViewMsgQueue = findViewById(R.id.listViewMsgQueue);
        MessageAdapter msgAdapter = (MessageAdapter) listViewMsgQueue.getAdapter();
        // Clearing first means each refresh replaces the rows instead of adding to them.
        msgAdapter.clear();
        LinkedList<JSONObject> allMessages = new LinkedList<>();

        // Queued messages and mail are shown together, ordered by sort index.
        allMessages.addAll(messageQueue);
        allMessages.addAll(mailQueue);
        allMessages.sort(SortComparator.BY_SORT_INDEX);
        msgAdapter.addAll(allMessages);
        msgAdapter.notifyDataSetChanged();
    }

    public final void showUserInfo()
    {
        TextView tvNickname = findViewById(R.id.tvNickname);
        TextView tvVIP = findViewById(R.id.tvVIP);
        TextView tvDeviceName = findViewById(R.id.tvDeviceName);
        String unknown = getString(R.string.unknown);
        // The nickname comes from userInfo when logged in, otherwise from getNickname(); a null or
        // empty value from either source falls back to the default nickname string.
        String nickname = getNickname();
        if(userInfo != null && loggedIn)
            nickname = userInfo.getString("nickname");
        if(nickname == null || nickname.isEmpty())
            nickname = getString(R.string.defaultNickname);
        // The VIP name shows the unknown string unless userInfo has a vipName key; login state is
        // not checked for this field.
        String vipName = unknown;
        if(userInfo != null && userInfo.containsKey("vipName"))
            vipName = userInfo.getString("vipName");
        tvNickname.setText(nickname);
        tvVIP.setText(vipName);
        tvDeviceName.setText(getDeviceName());
    }
    
    public void onClickButtonLogin(View view)
    {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onClickButtonAccount(View view)
    {
        startActivity(new Intent(this, UserActivity.class));
    }

    public void onClickButtonGift(View view)
    {
        // Resets the shared payment flag before the item screen opens.
        WXPayEntryActivity.paymentDone = false;
        startActivity(new Intent(this, DashangActivity.class));
    }

    public void onClickButtonProcess(View view)
    {
        startActivity(new Intent(this, SyncProcessActivity.class));
    }

    public void onClickButtonService(View view)
    {
        startActivity(new Intent(this, ServiceActivity.class));
    }

    public void onClickButtonMore(View view)
    {
        startActivity(new Intent(this, MoreActivity.class));
    }

    public void onClickButtonShare(View view)
    {
        startActivity(new Intent(this, ShareActivity.class));
    }

    public void onClickButtonScan(View view)
    {
        int permState = getPermissionState(Manifest.permission.CAMERA);
        // Any state value other than 1, 2 or 3 makes the tap do nothing.
        switch(permState)
        {
            case 2:
                UiUtils.showMessageResource(R.string.CAMERA_permanently_denied);
                break;
            case 3:
                requestPermission(Manifest.permission.CAMERA, 2);
                break;
            case 1:
                PermissionHelper.startScan(this);
                break;
        }
    }

    public void onClickTaskManager(View view)
    {
        // Users who are not logged in get a message instead of the task manager.
        if(!loggedIn)
        {
            String tips = getString(R.string.unreadable_after_login);
            UiUtils.showMessageBox(tips);
            return;
        }

        Intent intent = new Intent(this, TaskManagerActivity.class);
        startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 222 carries scan results. Only result_type 1 is handled, and missing data
        // or missing extras end here silently.
        if(requestCode == 222)
        {
            if(data == null) return;
            Bundle bundle = data.getExtras();
            if(bundle == null) return;
            if(bundle.getInt("result_type") == 1)
            {
                String qrData = bundle.getString("result_string");
                ScanResultHandler scanHandler =
                        (ScanResultHandler) EventCenter.getListener("ScanHandler");
                // Uses the handler registered as ScanHandler if there is one, otherwise a new
                // handler for this scan.
                if(scanHandler == null) scanHandler = new ScanResultHandler();
                // Text that is not JSON, or JSON with no app value, throws inside this try and
                // falls through to the address check; JSON with any app value other than ccnas
                // falls through as well.
                try {
                    JSONObject jsonData = JSON.parseObject(qrData);
                    String appName = jsonData.getString("app");
                    if(appName.equals("ccnas"))
                    {
                        scanHandler.handleLoginRequest(jsonData);
                        return;
                    }
                }
                catch(Exception e)
                {
                }

                // Only http and https addresses are offered for opening. The address is stored in
                // scanHandler.grantCode, and the confirm dialog uses id 3.
                if(qrData.startsWith("http://") || qrData.startsWith("https://"))
                {
                    scanHandler.grantCode = qrData;
                    String message = UiUtils.getString(R.string.ask_open_url).
                            replace("${URL}", qrData);
                    UiUtils.showConfirmDialog(null, scanHandler,
                            message, 3);
                    return;
                }

                // Any other scanned text is shown as a plain message.
                UiUtils.showMessageBox(qrData);
            }
        }
        else if(requestCode == 9)
        {
            // Cancelling the welcome screen closes this screen as well; any other result records
            // acceptance, so the welcome screen is not shown again.
            if(resultCode == RESULT_CANCELED)
            {
                finish();
                return;
            }
            Config.setValue("app.welcome", 1);
            Config.requestSave("app");
        }
    }

    /**
     * Dialog results are ignored on this screen.
     */
    @Override
    public final void onDialogResult(int dialogId, int choice)
    {
        
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1)
        {
            int permState =
                    getPermissionState(Manifest.permission.ACCESS_NETWORK_STATE);
            // A refusal at the network-state prompt shows the message and closes this screen.
            if(permState != 1)
            {
                UiUtils.showMessageResource(R.string.READ_NETWORK_STATE_denied);
                finish();
            }
        }
        else if(requestCode == 2)
        {
            int permState = getPermissionState(Manifest.permission.CAMERA);
            // Camera permission granted at the prompt starts the scan the tap asked for; a refusal
            // does nothing.
            if(permState == 1)
                PermissionHelper.startScan(this);
        }
    }
}
