/*
 * Checks the home screen's scan action. With the camera denied, the tap requests that permission,
 * and a granted result starts the scanner. A scanned web link brings a confirmation dialog and,
 * once it is confirmed, a view intent for that link; plain text is shown as it is. scan plays the
 * scanner's part for other tests too: it takes the next started activity, runs it with the text
 * and hands its result back to the home screen.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

/** Scan on the home screen (camera permission asked, scanner, web link opened on yes, plain text shown). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void scanAsksCameraThenHandlesLinkAndText() throws Exception {
        MainActivity main = AppHost.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The camera is denied first, so the tap must request the permission rather than open the
        // scanner.
        app.denyPermissions(Manifest.permission.CAMERA);
        AppHost.tapText(main, "扫一扫");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        app.grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by calling the callback directly with the request's own code and
        // permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // The granted result leaves the scanner start queued, and scan takes it.
        scan(main, "https://example.com/help");
        assertEquals("是否打开以下链接？\nhttps://example.com/help", AppHost.dialogText());
        ShadowDialog.getLatestDialog().findViewById(2131230815).performClick();
        // The confirmation starts a view intent with the link as its data.
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/help", browser.getAction() + " " + browser.getDataString());

        // The scanner is started again for the second scan.
        AppHost.tapText(main, "扫一扫");
        scan(main, "hello, 世界");
        assertEquals("hello, 世界", AppHost.dialogText());
    }

    /** The host's part: the scanner (a device) reads text; its result goes back to the home screen. */
    static void scan(MainActivity main, String text) {
        // The next started activity must be the scanner; with no start queued this line fails.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // A copy of the start intent carries the text as the scan_text extra, and the scanner's
        // result is read from the activity built with it.
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, new Intent(started).putExtra("scan_text", text)).setup().get();
        shadowOf(main).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // An always-true condition with a zero timeout only lets pending main-looper work run, so
        // the result's dialog is up.
        AppHost.waitFor(() -> true, 0);
    }
}
