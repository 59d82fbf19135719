/*
 * Runnable that scrolls the held ScrollView to its bottom with fullScroll(FOCUS_DOWN) each time it
 * runs.
 */
package app.ui;

import android.widget.ScrollView;

public final class ScrollLogToBottom implements Runnable {
   public final ScrollView scrollView;

   @Override
   public final void run() {
      this.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
   }

   public ScrollLogToBottom(ScrollView scrollView) {
      this.scrollView = scrollView;
   }
}
