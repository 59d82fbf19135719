/*
 * Checks Config's dotted keys on in-memory configs, and a save-and-reload round trip through
 * app.json. The first key part names the file and the remaining parts walk nested JSON objects.
 * Before each test appContext is set and the cached configs are cleared, so no values carry over
 * from one test to the next.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.Config;

/** Config's dotted keys (file.level.field), save and reload. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    @Before
    public void context() {
        BaseActivity.appContext = RuntimeEnvironment.getApplication();
        // With the cache empty, the next read must load from file, which the reload case below
        // relies on.
        Config.configs.clear();
    }

    @Test
    public void dottedKeysWalkNestedObjects() throws Exception {
        AppHost.appJson("{\"name\":\"P\",\"n\":3,\"sub\":{\"x\":{\"y\":7}}}");
        assertEquals(3, Config.getInt("app.n"));
        assertEquals(7, Config.getInt("app.sub.x.y"));
        // A path that runs into a number or a missing key yields 0 instead of throwing, so here
        // the sum is 0 + 0 + 0.
        assertEquals(0, Config.getInt("app.n.y") + Config.getInt("app.none.y") + Config.getInt("app.none")); // no such level or field
        assertEquals("P", Config.getString("app.name"));
        // Strings fall back to the empty string in the same cases.
        assertEquals("", Config.getString("app.sub.x.none") + Config.getString("app.n.none"));
        Config.setValue("task.7.syncDeleteOperate", 1); // missing levels are made
        assertEquals("{\"7\":{\"syncDeleteOperate\":1}}", Config.getString("task"));
        Config.setValue("deviceIDList", com.alibaba.fastjson.JSON.parseArray("[5,7]")); // as the login stores it
        assertEquals("[5,7]", Config.getDeviceIdList().toJSONString());
    }

    @Test
    public void savedFileIsReadBack() throws Exception {
        // Starts the save thread; requestSave only asks that thread to write.
        new Config().start();
        Config.setValue("app.loginCode", "abc");
        Config.setValue("app.id", 12);
        Config.requestSave("app");
        Thread.sleep(200); // the save thread is in its one-second pause
        long start = System.currentTimeMillis();
        Config.requestSave("task");
        // A second request made during that pause still returns within 300 ms.
        assertTrue(System.currentTimeMillis() - start < 300); // and does not hold up the caller
        assertTrue(AppHost.waitFor(() -> AppHost.file("app.json").contains("\"id\":12"), 5000));
        Config.configs.clear(); // as after a restart
        // These values can come only from the saved file, read back after the cache was cleared.
        assertEquals("abc 12", Config.getString("app.loginCode") + " " + Config.getInt("app.id"));
    }
}
