package app.ui;

import android.widget.ScrollView;

public final class ScrollLogToBottomRetry implements Runnable {
   public final ScrollView scrollView;

   public ScrollLogToBottomRetry(ScrollView scrollView) {
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      // 130 == View.FOCUS_DOWN
      this.scrollView.fullScroll(130);
   }
}
