/*
 * Each click handler sets the result before finish() so the caller's onActivityResult receives it;
 * leaving with back yields RESULT_CANCELED by Android's default, the same as Cancel.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.view.View;

/**
 * First-run screen. MainActivity starts it with request 9 and closes itself when it is cancelled.
 */
public class WelcomeActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    public void onClickButtonOK(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void onClickButtonCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
