/*
 * Has one abstract method, so a lambda can implement it.
 */
package app.ui;

/**
 * Callback that receives a confirm dialog's id and the button chosen.
 */
public interface OnDialogResultListener {
    void onDialogResult(int dialogId, int choice);
}
