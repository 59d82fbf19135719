/*
 * Seeds the test server with a prior login whose VIP has lapsed: two local tasks A and B, plus a
 * task C paired with another device. The app is then started as that device. The test checks the
 * status text of each task-list row as the task count falls under the limit, as C is allowed on
 * mobile data, and as storage permission is taken away and returned with a refresh after each
 * change.
 */
package net.evralio.ccnas;

import static net.evralio.ccnas.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.*;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import server.VendorServer;

/** The task list's rows with their status text (over the limit, completed, on mobile data, pairing, no storage permission); refresh. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    /**
     * Joins row i's name, source, target, mode and status texts, each followed by '|'.
     */
    static String row(ListView lv, int i) {
        return texts(lv.getChildAt(i), R.id.taskNameTextView, R.id.sourceTextView, R.id.targetTextView, R.id.modeTextView, R.id.statusTextView);
    }

    @Test
    public void rowsShowStatusTextAndRefreshUpdatesIt() throws Exception {
        // a former run: this phone's user, whose VIP (10 tasks) lapsed, made tasks A and B here and C with another user's phone (off now)
        String root = android.os.Environment.getExternalStorageDirectory().getPath();
        // The second login, made with wxCode "c1", creates the "Other" device that later pairs
        // with task C.
        JSONObject prior = priorLogin(), me = prior.getJSONObject("deviceInfo"), other = post("loginByWeixin", "wxCode", "c1", "deviceName", "Other",
                "address", "[]").getJSONObject("deviceInfo");
        Object id = me.get("deviceID"), code = me.get("loginCode");
        // Buys VIP type 1 for the prior device and marks the order paid on the test server.
        VendorServer.markPaid(post("buyVip", "deviceID", id, "userid", prior.getJSONObject("userInfo").get("userid"), "vipType", "1").getLongValue("tid"));
        for (String n : new String[] {"A", "B"}) {
            new File(root, n).mkdirs();
            new File(root, n + "2").mkdirs();
            // Each task syncs folder n into folder n2 under external storage, with mode 1.
            post("createLocalTask", "deviceID", id, "loginCode", code, "taskName", n, "path1", root + "/" + n, "path2", root + "/" + n + "2", "mode", 1);
        }
        // Task C is a pairing task: createMatch returns a matchCode, which the other device uses
        // in matchTask below.
        Object match = post("createMatch", "deviceID", id, "loginCode", code, "taskName", "C", "path1", root + "/A", "mode", 1)
                .getJSONObject("matchInfo").get("matchCode");
        post("matchTask", "deviceID", other.get("deviceID"), "loginCode", other.get("loginCode"), "matchCode", match, "path2", "/x");
        // 366 × 86400 = 31,622,400 s of server time passes, which ends the VIP.
        VendorServer.passTime(366L * 86400);
        // app.json is seeded with the prior device's id and welcome=1, so the app starts as that
        // device and skips the welcome screen.
        appJson("{\"id\":" + id + ",\"welcome\":1}");

        MainActivity main = start();
        login(main);
        ListView lv = openList(main).findViewById(R.id.listViewTask);
        // Three tasks against the free limit of two, so A and B report that the task count exceeds
        // the limit.
        assertEquals("A|本机|本机|实时（允许移动数据）|任务数超出限制|", row(lv, 0));
        assertEquals("B|本机|本机|实时（允许移动数据）|任务数超出限制|", row(lv, 1));
        // C is the third row; only its count is checked here.
        assertEquals(3, lv.getAdapter().getCount());

        // B deleted: back under the limit, the app fetches its lists again
        TaskInfoActivity info = openTaskInfo(main, "B");
        tapText(info, "删除任务");
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2131230815).performClick();
        ListView lv2 = openList(main).findViewById(R.id.listViewTask);
        // With B deleted there are two tasks and A syncs again. The wait covers the app fetching
        // its lists again.
        assertTrue(waitFor(() -> row(lv2, 0).equals("A|本机|本机|实时（允许移动数据）|同步完成|"), 10000));
        // C is WiFi-only and shows sync paused on a mobile network.
        assertEquals("C|本机|Other|实时（仅WiFi）|移动网络下暂停同步|", row(lv2, 1));

        // C allowed on mobile data (its info screen): it waits for the other phone
        openTaskInfo(main, "C").findViewById(R.id.checkBoxAllowLte).performClick();
        ListView lv3 = openList(main).findViewById(R.id.listViewTask);
        // Allowed on mobile data, C now waits for the other device to connect.
        assertEquals("C|本机|Other|实时（允许移动数据）|等待对方连接|", row(lv3, 1));

        // storage permission taken away: the rows say so after a refresh, and recover after the next
        ShadowApplication sa = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        sa.denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A condition that is never true, used just to let 1 s pass with the looper running.
        waitFor(() -> false, 1000);
        // The denial shows nothing until the list is refreshed.
        assertTrue(row(lv3, 0).endsWith("|同步完成|"));
        // BaseActivity.instance is cast because the task list is the screen in front.
        refresh((TaskListActivity) BaseActivity.instance);
        // After the refresh the row reports missing storage permission.
        assertEquals("A|本机|本机|实时（允许移动数据）|缺少存储权限|", row(lv3, 0));
        sa.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        refresh((TaskListActivity) BaseActivity.instance);
        assertTrue(row(lv3, 0).endsWith("|同步完成|"));
    }
}
