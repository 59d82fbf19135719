/*
 * Runnable with the same effect as ScrollLogToBottom: each run scrolls the held ScrollView fully
 * down.
 */
package app.ui;

import android.widget.ScrollView;

public final class ScrollLogToBottomRetry implements Runnable {
   public final ScrollView scrollView;

   public ScrollLogToBottomRetry(ScrollView scrollView) {
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
   }
}
