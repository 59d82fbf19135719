/*
 * Starts the app with a stored device name and checks the home screen: the name, the not-logged-in
 * tip and the message rows. It then taps two messages and reads what each new WebViewActivity
 * loaded, inline HTML for one and a URL for the other. AppHost supplies the stored config, the
 * start, the polling waits and the taps.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Config;

/** The app's start (README): home shows the device name, the not-logged-in tip and msgList; a tapped message opens what it points to. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void homeScreenShowsDeviceNameTipAndMessages() throws Exception {
        AppHost.appJson("{\"name\":\"MyPhone\"}");
        MainActivity main = AppHost.start();
        // The home screen fills in after start, so this polls for up to 10 s before any text is
        // read.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(main).contains("Welcome\nPair two devices"), 10000));
        System.out.println("---- home screen ----\n" + AppHost.screen(main) + "---------------------");
        assertEquals("MyPhone", ((TextView) main.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNotLogin).getVisibility());
        assertTrue(AppHost.screen(main).contains("Free tier\nThe free tier keeps 2 tasks.\nHelp\nHow folder sync works."));
        // Config.getInt gives 0 both for a stored 0 and for a missing field, and the stored
        // app.json had no welcome field.
        assertTrue(Config.getInt("app.welcome") == 0);

        AppHost.tapText(main, "Free tier");
        WebView page = AppHost.open(WebViewActivity.class).findViewById(R.id.webView);
        // The first message carries HTML, so the page shows it through loadDataWithBaseURL and not
        // through a URL.
        assertEquals("<p>Buy VIP for more tasks.</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        AppHost.tapText(main, "Help");
        // Each tap starts a new WebViewActivity, so the WebView is looked up again in the one just
        // opened.
        page = AppHost.open(WebViewActivity.class).findViewById(R.id.webView);
        assertEquals("https://www.nas-app.example/nas/help", shadowOf(page).getLastLoadedUrl());
    }
}
