package app.ui;

import android.app.Dialog;
import android.view.View;

import app.ui.OnRangeChangeListener;

public final class DialogCancelListener
        implements View.OnClickListener {
    
    
    public final Dialog dialog;
    public final OnRangeChangeListener callback;
    public final int index;
    public final int mode;
    
    public DialogCancelListener(Dialog dialog, OnRangeChangeListener callback, int index, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.callback = callback;
        this.index = index;
    }
    
    @Override
    public void onClick(View view) {
        // The mirror of DialogConfirmListener: mode 0 reports 0, and any other mode reports 1. For
        // the same mode the two buttons always report opposite values.
        switch (mode) {
            case 0:
                dialog.dismiss();
                callback.onRangeChanged(index, 0);
                break;
            default:
                dialog.dismiss();
                callback.onRangeChanged(index, 1);
                break;
        }
    }
}
