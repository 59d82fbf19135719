/*
 * Buys a plan through the UI and then reports the order as paid straight to the API, twice. Before
 * the vendor server marks the order paid, the report gets status 0 and the user stays on Free with
 * 2 tasks. After markPaid, the report gets status 100 and the user's task count rises to 10 under
 * the VIP name.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.socket.ApiClient;
import app.ui.UiUtils;
import server.VendorServer;

/** An unpaid order stays unpaid; only a paid one (the test's markPaid) gives the VIP plan. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    @Test
    public void onlyPaidOrderGivesVip() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.login(main);
        AppHost.tapText(main, "更多");
        AppHost.tapText(AppHost.open(MoreActivity.class), "购买会员");
        BuyVipActivity vip = AppHost.open(BuyVipActivity.class);
        // The tap waits up to 10 s for the buy button to become enabled.
        AppHost.waitFor(() -> vip.findViewById(R.id.bt_buy).isEnabled(), 10000);
        AppHost.tap(vip, R.id.bt_buy);
        String tid = AppHost.open(PayActivity.class).orderInfo.getString("tid");

        assertEquals(0, reportPayOK(tid).getIntValue("status")); // as WXPayEntryActivity reports a payment
        // A condition that is never true makes waitFor a plain 500 ms pause, giving a wrong
        // upgrade time to show.
        AppHost.waitFor(() -> false, 500);
        assertEquals("Free 2", BaseActivity.userInfo.getString("vipName") + " " + BaseActivity.userInfo.getInteger("taskCount"));

        VendorServer.markPaid(Long.parseLong(tid));
        assertEquals(100, reportPayOK(tid).getIntValue("status"));
        // userInfo changes after the report returns, so taskCount is polled for up to 5 s.
        assertTrue(AppHost.waitFor(() -> BaseActivity.userInfo.getInteger("taskCount") == 10, 5000));
        assertEquals("VIP", BaseActivity.userInfo.getString("vipName"));
    }

    /**
     * Sends the report with the current login parameters plus the tid.
     */
    static JSONObject reportPayOK(String tid) throws InterruptedException {
        JSONObject params = UiUtils.buildLoginParams();
        params.put("tid", tid);
        ApiClient client = new ApiClient("reportPayOK", params);
        // start and then join run the request on its own thread and wait for it, so response is
        // set once join returns.
        client.start();
        client.join();
        return client.response;
    }
}
