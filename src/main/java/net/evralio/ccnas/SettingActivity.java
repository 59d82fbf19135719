/*
 * Shows two setting checkboxes and two HTML text blocks. updateViews reads "app.disPreMode" and
 * "app.autoStart" from Config and sets the boxes from them. onCreate runs it before attaching a
 * listener to each box.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.Config;
import app.ui.CheckedChangeListener;
import app.ui.SwitchListener;

public class SettingActivity extends BaseActivity {
    public static final int defaultState = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TextView textViewPrivacy = findViewById(R.id.textViewPrivacy);
        TextView textViewTerm = findViewById(R.id.textViewTerm);
        CheckBox checkBoxKeepAlive = findViewById(R.id.checkBoxDisableAdb);
        CheckBox checkBoxAutoStart = findViewById(R.id.checkBoxAutoStart);
        // The states are set before the listeners are attached, so these first setChecked calls
        // reach no listener.
        updateViews();
        checkBoxKeepAlive.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        checkBoxAutoStart.setOnCheckedChangeListener(new SwitchListener(this, 1));
        Spanned spannedPrivacy = Html.fromHtml(getString(R.string.wjsm), Html.FROM_HTML_MODE_LEGACY);
        Spanned spannedTerm = Html.fromHtml(getString(R.string.user_agreement), Html.FROM_HTML_MODE_LEGACY);
        textViewPrivacy.setText(spannedPrivacy);
        textViewTerm.setText(spannedTerm);
    }

    public final void updateViews() {
        CheckBox checkBoxKeepAlive = findViewById(R.id.checkBoxDisableAdb);
        CheckBox checkBoxAutoStart = findViewById(R.id.checkBoxAutoStart);
        // The keep-alive box is inverted: disPreMode 1 shows it unchecked, and any other value, 0
        // included, shows it checked. Auto-start is checked only for exactly 1. Calling
        // updateViews after onCreate notifies the attached listeners whenever a state changes,
        // since setChecked fires them.
        boolean isKeepAliveDisabled = Config.getInt("app.disPreMode") == 1;
        boolean isAutoStartEnabled = Config.getInt("app.autoStart") == 1;
        checkBoxKeepAlive.setChecked(!isKeepAliveDisabled);
        checkBoxAutoStart.setChecked(isAutoStartEnabled);
    }
}
