package app.ui;

import android.widget.ScrollView;

public final class ScrollLogToBottom implements Runnable {
   public final ScrollView scrollView;

   @Override
   public final void run() {
      // 130 == View.FOCUS_DOWN
      this.scrollView.fullScroll(130);
   }

   public ScrollLogToBottom(ScrollView scrollView) {
      this.scrollView = scrollView;
   }
}
