/*
 * Check-change listener that passes every toggle of a file-type box, with the button and its new
 * state, straight to SelectFileTypeActivity.onTypeCheckedChanged; the int given at construction is
 * kept in t.
 */
package app.ui;

import android.widget.CompoundButton;

import net.evralio.ccnas.SelectFileTypeActivity;

public final class FileTypeCheckListener implements CompoundButton.OnCheckedChangeListener{
    public final SelectFileTypeActivity activity;
    public final int t;
    public FileTypeCheckListener(SelectFileTypeActivity activity,int i){
        t=i;
        this.activity=activity;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.onTypeCheckedChanged(buttonView,isChecked);
    }
}
