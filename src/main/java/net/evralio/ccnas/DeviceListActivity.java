package net.evralio.ccnas;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import app.ui.UiUtils;
import app.ui.DeviceAdapter;
import app.ui.OnDialogResultListener;
import app.ui.DeviceManager;
import app.ui.DeviceInfo;
import app.ui.SyncTask;
import app.ui.TaskManager;

import app.socket.ApiClient;

public class DeviceListActivity extends BaseActivity implements OnDialogResultListener
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        ListView lvDevices = findViewById(R.id.lvDevices);
        DeviceAdapter deviceAdapter = new DeviceAdapter(this);
        lvDevices.setAdapter(deviceAdapter);
        deviceAdapter.refresh();
    }

    /**
     * Only result 1 (confirmed) is handled, as a removal request. The checks run in this order: used by a
     * task, this device itself, unknown id, owned by another user. Only a device that passes all
     * of them reaches "removedevice".
     */
    @Override
    public final void onDialogResult(int deviceId, int result)
    {
        if(result != 1) return;
        
        // A device that is still used by a task cannot be removed
        Object[] allTasks = TaskManager.tasks.values().toArray();
        // Iterates over a snapshot array rather than the live tasks map.
        for(Object objTask : allTasks)
        {
            SyncTask syncTask = (SyncTask) objTask;
            if(syncTask.sourceDeviceId != deviceId && syncTask.targetDeviceId != deviceId)
                continue;
            
            UiUtils.showMessageResource(R.string.tips_cannot_remove_device_3);
            return;
        }

        if(deviceId == getAppId())
        {
            UiUtils.showMessageResource(R.string.tips_cannot_remove_device_1);
            return;
        }

        DeviceInfo curDeviceInfo = DeviceManager.getDevice(deviceId);
        // An id that is not known locally is dropped without any message.
        if(curDeviceInfo == null) return;

        // Only the owning user may remove a device. Anyone else gets a message with the device
        // name filled in.
        boolean isMaster = curDeviceInfo.userId == getUserID();
        if(!isMaster)
        {
            UiUtils.showMessageBox(
                    UiUtils.getString(R.string.tips_cannot_remove_device_2).
                            replace("${DEVICENAME}", curDeviceInfo.name));
            return;
        }

        JSONObject jsonData = UiUtils.buildLoginParams();
        jsonData.put("targetDeviceID", deviceId);
        ApiClient.sendThrottled("removedevice", jsonData);
    }

    public void onClickButtonRefresh(View view)
    {
        fetchTaskAndDevice();
    }
}
