/*
 * Seeds ApiClient.lastSendTimes by hand to put an action's last send inside or outside the 3 s
 * window. It then checks whether sendThrottled recorded a new time, which is how a send or a drop
 * shows.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.TimeUtil;
import app.socket.ApiClient;

/** ApiClient.sendThrottled drops a repeat of the same action within 3 s, per action. */
@RunWith(RobolectricTestRunner.class)
public class ThrottleRulesTest {
    @Test
    public void repeatWithinThreeSecondsIsDroppedPerAction() {
        long now = TimeUtil.now();
        // Last sent 1 s ago, inside the window, so the call is dropped and the stored time stays
        // now - 1.
        ApiClient.lastSendTimes.put("vipinfo", now - 1);
        ApiClient.sendThrottled("vipinfo", new JSONObject());
        assertEquals(now - 1, (long) ApiClient.lastSendTimes.get("vipinfo")); // dropped

        // Exactly 3 s ago already counts as outside the window, so the send goes through.
        ApiClient.lastSendTimes.put("vipinfo", now - 3);
        ApiClient.sendThrottled("vipinfo", new JSONObject());
        // A different action has its own entry and is sent regardless of vipinfo.
        ApiClient.sendThrottled("queryShareTempl", new JSONObject());
        assertTrue(ApiClient.lastSendTimes.get("vipinfo") >= now && ApiClient.lastSendTimes.get("queryShareTempl") >= now); // sent
    }
}
