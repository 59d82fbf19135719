// Stand-in for the lib_zxing QR library's camera scanner activity (a device, not here): it returns the text the host hands it in the "scan_text" extra, else cancels.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No camera preview or decoding happens here, while the library's activity scans camera
        // frames until a code is read.
        String text = getIntent().getStringExtra("scan_text");
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS)
                    .putExtra(CodeUtils.RESULT_STRING, text));
        }
        finish();
    }
}
