/*
 * Walks the VIP purchase from the More screen. While logged out, buying shows the need-login
 * dialog. Once logged in, the flow runs through the server's plan list, a coupon that halves the
 * price, the pay screen and a payment answer that reports cancellation. After the vendor server
 * records the failed order, resuming the screens closes them and leaves the account on the free
 * plan with a task limit of 2.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.TimeUtil;
import net.evralio.ccnas.wxapi.WXPayEntryActivity;

/** Buy VIP (need-login when logged out; plans, coupon price, buyVip, PayActivity, WeChat answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class BuyVipTest {
    @Test
    public void buyVipStaysUnpaid() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.tapText(main, "更多");
        AppHost.tapText(AppHost.open(MoreActivity.class), "购买会员");
        assertEquals("请先登录", AppHost.dialogText());

        AppHost.login(main);
        AppHost.tapText(main, "账号");
        UserActivity user = AppHost.open(UserActivity.class);
        AppHost.tap(user, R.id.buttonBuy);
        BuyVipActivity vip = AppHost.open(BuyVipActivity.class);
        // Plans come from the server, so the list is awaited before any price is read.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(vip).contains("VIP Pro\n最多50个任务\n98.00元"), 10000));
        assertEquals("30.00", text(vip, R.id.text_view_total));
        // Picking the coupon halves the 30.00 total shown before it, giving 15.00.
        AppHost.tapText(vip, "教师优惠");
        assertEquals("50% 15.00 (teachers half price)", text(vip, R.id.text_view_cost) + " " + text(vip, R.id.text_view_total)
                + " " + text(vip, R.id.text_view_price_desc));

        AppHost.tap(vip, R.id.bt_buy);
        PayActivity pay = AppHost.open(PayActivity.class);
        assertEquals("VIP (one year) 15.00", text(pay, R.id.textView8) + " " + text(pay, R.id.textView9));
        // Polls for up to 3 s until the shared throttle key is no longer recent, so the pay tap
        // below is not dropped by it.
        AppHost.waitFor(() -> !TimeUtil.isRecent("WXEntryActivity", 2), 3000); // WeChat taps share one throttle
        AppHost.tapText(pay, "支付");
        // The pay tap stores the pending order, and its tid is kept to ask the vendor server about
        // that order.
        long tid = WXPayEntryActivity.pendingOrder.getLongValue("tid");
        AppHost.open(WXPayEntryActivity.class);
        assertEquals("支付已取消", AppHost.dialogText());
        assertTrue(AppHost.waitFor(() -> server.VendorServer.payErr(tid) == 1, 10000));
        AppHost.resume(pay);
        AppHost.resume(vip);
        // Resuming after the failed payment finishes both the pay screen and the plan screen.
        assertTrue(pay.isFinishing() && vip.isFinishing());
        AppHost.resume(user);
        assertEquals("Free", text(user, R.id.textVipName));
        assertEquals(2, (int) BaseActivity.userInfo.getInteger("taskCount"));
    }

    /**
     * Reads a TextView's text by id, and throws if no view has that id or the view is not a
     * TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
