/*
 * Click handler that dismisses the dialog and reports index and a result to the callback. Mode 0
 * reports 1 and any other mode reports 0, so for one mode value the two buttons report opposite
 * results.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogConfirmListener
        implements View.OnClickListener {
    
    public final Dialog dialog;
    public final OnDialogResultListener callback;
    public final int index;
    public final int mode;
    
    public DialogConfirmListener(Dialog dialog, OnDialogResultListener callback, int index, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.callback = callback;
        this.index = index;
    }
    
    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                callback.onDialogResult(index, 1);
                break;
            default:
                dialog.dismiss();
                callback.onDialogResult(index, 0);
                break;
        }
    }
}
