/*
 * Logs in and opens device management, which lists the account's devices from the server. A second
 * device joins the account through a grant code posted straight to the server. After a refresh it
 * shows above this phone, with its brand icon and its first and last times. Removing it through
 * the confirm dialog leaves only this phone, both on screen and in the server's device list.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import app.core.TimeUtil;
import app.ui.UiUtils;

/** Device list (the user's devices from gettaskanddevice with brand icon and times; refresh; remove after its confirm dialog). */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    @Test
    public void listRefreshAndRemove() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.login(main);
        AppHost.tapText(main, "更多");
        AppHost.tapText(AppHost.open(MoreActivity.class), "设备管理");
        DeviceListActivity list = AppHost.open(DeviceListActivity.class);
        // At the start only this phone is listed, with its name and the local-device label.
        assertEquals("TestPhone\n本机\n", rows(list));

        // The stored device ID and loginCode authorize the grant posted next.
        JSONObject me = UiUtils.buildLoginParams();
        AppHost.post("grantLogin", "deviceID", me.get("deviceID"), "loginCode", me.get("loginCode"), "grantCode", "g1"); // the user's laptop joins by a grant
        JSONObject laptop = AppHost.post("loginByGrant", "grantCode", "g1", "deviceName", "Laptop", "address", "[]", "pinpai", "xiaomi")
                .getJSONArray("deviceList").getJSONObject(1);
        AppHost.tapText(list, "刷新");
        // After the refresh the laptop is listed first, so row 0 below is the laptop.
        assertTrue(AppHost.waitFor(() -> rows(list).equals("Laptop\n我的设备\nTestPhone\n本机\n"), 10000));
        View row = ((ListView) list.findViewById(R.id.lvDevices)).getChildAt(0);
        // The brand value posted with the grant login selects the row's icon drawable.
        assertEquals(R.drawable.ic_xiaomi, shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(TimeUtil.formatTime(laptop.getLongValue("firstTime")) + " " + TimeUtil.formatTime(laptop.getLongValue("lastTime")),
                LoginTest.text(row, R.id.firstTime) + " " + LoginTest.text(row, R.id.lastTime));

        row.findViewById(R.id.operate).performClick();
        assertEquals("确定要删除设备“Laptop”吗？", AppHost.dialogText());
        // Confirms the removal through a button of the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(2131230815).performClick();
        assertTrue(AppHost.waitFor(() -> rows(list).equals("TestPhone\n本机\n"), 10000));
        // The server's list for the account also drops to one device.
        assertEquals(1, AppHost.post("gettaskanddevice", "deviceID", me.get("deviceID"), "loginCode", me.get("loginCode")).getJSONArray("deviceList").size());
    }

    /** Name and status of each row. */
    static String rows(DeviceListActivity list) {
        // Removes everything up to the refresh button, then the time lines, the delete labels and
        // the title. What remains is a name line and a status line for each row.
        return AppHost.screen(list).replaceFirst("(?s)^.*?刷新\n", "").replaceAll("(?m)^(\\d{4}-.*|删除|CCNAS)\n", "");
    }
}
