package app.ui;

/**
 * Callback that receives the start and end index of a changed range.
 */
public interface OnRangeChangeListener {
    void onRangeChanged(int startIndex, int endIndex);
}
