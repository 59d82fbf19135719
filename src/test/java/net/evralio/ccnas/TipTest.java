/*
 * Logs in and opens the tip screen. It picks an item and a count, then steps the count with + and
 * - touch events, one of them held across the one-second repeat. It opens PayActivity with the
 * total and cancels the WeChat payment, after which the pay screen closes.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.TimeUtil;
import net.evralio.ccnas.wxapi.WXPayEntryActivity;

/** Tip (items, count with held-down + and -, dashang, PayActivity, unpaid). */
@RunWith(RobolectricTestRunner.class)
public class TipTest {
    @Test
    public void tipWithHeldButtonsStaysUnpaid() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.login(main);
        AppHost.tapText(main, "打赏");
        DashangActivity tip = AppHost.open(DashangActivity.class);
        AppHost.tapText(tip, "电脑 1000元");
        AppHost.tapText(tip, "10个");
        // 1000 × 10 = 10000.00.
        assertEquals("10000.00", BuyVipTest.text(tip, R.id.tvTotal));

        View add = tip.findViewById(R.id.buttonAdd);
        touch(add, MotionEvent.ACTION_DOWN);
        touch(add, MotionEvent.ACTION_MOVE); // held under a second: no repeat yet
        // ACTION_DOWN adds one at once, so the count goes 10 → 11.
        assertEquals(11, tip.giftCount);
        // Waits until "dashang" was not recorded within the last second, so the next move may
        // repeat.
        AppHost.waitFor(() -> !TimeUtil.isRecent("dashang", 1), 2000);
        touch(add, MotionEvent.ACTION_MOVE);
        touch(add, MotionEvent.ACTION_MOVE); // repeats once a second, not per move
        touch(add, MotionEvent.ACTION_UP);
        // Two moves after that second add only one, so the count goes 11 → 12.
        assertEquals(12, tip.giftCount);
        touch(tip.findViewById(R.id.buttonSub), MotionEvent.ACTION_DOWN);
        // The - button's ACTION_DOWN subtracts one: 11 × 1000 = 11000.00.
        assertEquals("11000.00", BuyVipTest.text(tip, R.id.tvTotal));

        AppHost.tapText(tip, "打赏");
        PayActivity pay = AppHost.open(PayActivity.class);
        assertEquals("Gift 5 x 11 11000.00", BuyVipTest.text(pay, R.id.textView8) + " " + BuyVipTest.text(pay, R.id.textView9));
        AppHost.waitFor(() -> !TimeUtil.isRecent("WXEntryActivity", 2), 3000);
        AppHost.tapText(pay, "支付");
        AppHost.open(WXPayEntryActivity.class);
        // After the cancelled payment, paymentDone is set and the pending order is cleared.
        assertTrue(WXPayEntryActivity.paymentDone && WXPayEntryActivity.pendingOrder == null);
        assertEquals("支付已取消", AppHost.dialogText());
        AppHost.resume(pay);
        // Resuming the pay screen after the cancel finishes it.
        assertTrue(pay.isFinishing());
    }

    static void touch(View v, int action) {
        // Arguments are downTime 0, eventTime 0, the action, x 0, y 0 and metaState 0: a touch at
        // the view's corner.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }
}
