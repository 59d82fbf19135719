/*
 * Registers one handler that records the event name, value and thread, subscribes it to two events
 * and posts to both and to one with no subscriber. This shows which events run on the EventCenter
 * thread and which wait for the main looper. Two delayed posts of the same event must give a
 * single delivery.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.EventCenter;
import app.core.MainThreadExecutor;

/** EventCenter dispatches onMainThread events on the main thread, others on its own thread; delayed posts collapse. */
@RunWith(RobolectricTestRunner.class)
public class EventCenterRulesTest {
    @Test
    public void mainThreadAndBackgroundDispatch() throws Exception {
        new MainThreadExecutor();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        EventCenter.register("Probe", (name, value) -> seen.add(name + " " + value + " " + Thread.currentThread().getName()));
        EventCenter.subscribe("Bg", "Probe");
        EventCenter.subscribe("Fg", "Probe");
        EventCenter.post("Fg", 1, true);
        EventCenter.post("Bg", 2, false);
        EventCenter.post("Nobody", 3, false);
        Thread.sleep(300); // the main looper has not run yet
        // Only the background event has run, on the EventCenter thread; the event with no
        // subscriber left no entry.
        assertEquals(List.of("Bg 2 EventCenter"), seen);
        assertTrue(AppHost.waitFor(() -> seen.size() == 2, 5000));
        // The main-thread event runs on the test's own thread once the looper is polled.
        assertEquals("Fg 1 " + Thread.currentThread().getName(), seen.get(1));

        EventCenter.delayEvent("Bg", 200);
        EventCenter.delayEvent("Bg", 200); // already pending: collapses into the first
        AppHost.waitFor(() -> false, 600);
        // The delayed event carries no value, so it is logged with null; the two requests gave one
        // delivery.
        assertEquals(List.of("Bg 2 EventCenter", seen.get(1), "Bg null EventCenter"), seen);
    }
}
