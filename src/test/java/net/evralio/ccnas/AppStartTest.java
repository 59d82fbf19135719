package net.evralio.ccnas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Config;

/** The app's start (README): opens the home screen and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void homeScreenShowsDeviceNameAndNotLoggedInTip() throws Exception {
        try (java.io.OutputStream out = org.robolectric.RuntimeEnvironment.getApplication().openFileOutput("app.json", 0)) {
            out.write("{\"name\":\"MyPhone\"}".getBytes());
        }
        MainActivity main = AppHost.start();
        AppHost.waitFor(() -> false, 2000);
        System.out.println("---- home screen ----\n" + AppHost.screen(main) + "---------------------");
        assertEquals("MyPhone", ((TextView) main.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNotLogin).getVisibility());
        assertTrue(Config.getInt("app.welcome") == 0);
    }
}
