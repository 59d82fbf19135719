/*
 * On first run MainActivity opens the welcome screen. Refusing finishes both activities. A fresh
 * MainActivity shows it again, and accepting there saves welcome=1 and leaves the app running,
 * after which resuming starts no further activity.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** First run's welcome screen (cancel closes the app; accept stores app.welcome=1 and it stays away). */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test
    public void welcomeCancelClosesAcceptStays() throws Exception {
        MainActivity main = AppHost.start();
        WelcomeActivity welcome = AppHost.open(WelcomeActivity.class);
        AppHost.tapText(welcome, "不同意");
        // The refusal result makes MainActivity finish as well.
        AppHost.returnResult(main, welcome);
        assertTrue(welcome.isFinishing() && main.isFinishing());

        // setup() runs create, start and resume, so the welcome screen opens again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get(); // the user starts the app again
        welcome = AppHost.open(WelcomeActivity.class);
        AppHost.tapText(welcome, "同意");
        AppHost.returnResult(again, welcome);
        assertFalse(again.isFinishing());
        assertTrue(AppHost.waitFor(() -> AppHost.file("app.json").contains("\"welcome\":1"), 5000));
        AppHost.resume(again);
        // After resuming, the next started activity is null, so the welcome screen is not opened
        // again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
