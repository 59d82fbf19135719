/*
 * Only sets the about layout; onCreate is final, so subclasses cannot change that setup.
 */
package net.evralio.ccnas;

import android.os.Bundle;

public class AboutActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
