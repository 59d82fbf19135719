/*
 * Launches the library's CaptureActivity for a result; onCameraGranted checks no permission itself
 * and only delegates to startScan.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

public final class PermissionHelper {

    // the result comes back to onActivityResult with request code 222
    public static void startScan(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), 222);
    }

    public static void onCameraGranted(Activity activity) {
        startScan(activity);
    }
}
