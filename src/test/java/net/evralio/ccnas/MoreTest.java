/*
 * Opens the More screen from home and checks that clearing the cache shows its message and sets
 * the app.clearCache config value to 1. It then taps each listed entry and expects the matching
 * activity to be started.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.Config;

/** More (about, clear cache, device manager, settings, customer service, account). */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @Test
    public void moreOpensEachScreenAndClearsCache() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.tapText(main, "更多");
        MoreActivity more = AppHost.open(MoreActivity.class);
        AppHost.tapText(more, "清理缓存");
        assertEquals("缓存已清理", AppHost.dialogText());
        // The flag is read back from Config right after the tap.
        assertEquals(1, Config.getInt("app.clearCache"));
        Object[][] items = {{"关于", AboutActivity.class}, {"设备管理", DeviceListActivity.class}, {"设置", SettingActivity.class},
                {"客服", ServiceActivity.class}, {"账号", UserActivity.class}};
        // Each row pairs a label with its activity class; the cast below is unchecked, so a wrong
        // entry only shows when the class is used.
        for (Object[] item : items) {
            AppHost.tapText(more, (String) item[0]);
            AppHost.open((Class<android.app.Activity>) item[1]);
        }
    }
}
