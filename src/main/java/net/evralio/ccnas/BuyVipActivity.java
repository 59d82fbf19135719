/*
 * Screen for buying a VIP plan. On create it asks the server for the plans, and the list fills
 * through updateListView, which also enables the buy button. updatePrices turns vipInfo, the plan
 * chosen, into a shown price with a percentage discount and rounding. The buy request sends the
 * user, the app id, the plan type and whether the coupon option is checked, and the screen closes
 * on resume once WXPayEntryActivity reports the payment done.
 */
package net.evralio.ccnas;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import app.ui.CheckedChangeListener;
import app.ui.SwitchListener;
import app.ui.UiUtils;
import app.ui.VipPlanAdapter;

import app.socket.ApiClient;

import net.evralio.ccnas.wxapi.WXPayEntryActivity;

public class BuyVipActivity extends BaseActivity {

    public static final int NO_RESULT = 0;
    /**
     * Stays null until a plan is chosen; updatePrices does nothing while it is null.
     */
    public JSONObject vipInfo;

    public void onClickBuyVip(View view) {
        if (!loggedIn) {
            UiUtils.showMessageResource(R.string.please_login_first);
            return;
        }
        RadioButton useCoupon = findViewById(R.id.rb_use_coupon);
        // The coupon radio button is sent as the teacher flag, 1 or 0.
        boolean teacher = useCoupon.isChecked();
        JSONObject data = new JSONObject();
        data.put("userid", getUserID());
        data.put("deviceID", getAppId());
        data.put("vipType", vipInfo.getString("type"));
        data.put("teacher", teacher ? 1 : 0);
        ApiClient.sendThrottled("buyVip", data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        Button btBuy = findViewById(R.id.bt_buy);
        // Stays disabled until updateListView receives a list that is not empty.
        btBuy.setEnabled(false);
        RadioButton useCoupon = findViewById(R.id.rb_use_coupon);
        RadioButton payAll = findViewById(R.id.rb_pay_all);
        useCoupon.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        payAll.setOnCheckedChangeListener(new SwitchListener(this, 0));
        ListView listViewPlans = findViewById(R.id.list_view_plans);
        listViewPlans.setAdapter(new VipPlanAdapter(this));
        // Checked only after the listeners are attached, so the initial selection goes through
        // SwitchListener.
        payAll.setChecked(true);
        JSONObject data = new JSONObject();
        data.put("deviceID", getAppId());
        ApiClient.sendThrottled("vipinfo", data);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public final void updatePrices() {
        if (vipInfo == null) return;
        RadioButton radioButton = findViewById(R.id.rb_use_coupon);
        boolean teacher = radioButton.isChecked();
        int price = vipInfo.getInteger("price");
        String priceDesc = vipInfo.getString("priceDesc");
        // cost is a percentage, with 100 meaning no discount; the discount is used only with the
        // coupon option.
        int cost = 100;
        if (teacher) {
            cost = vipInfo.getInteger("cost");
            // The discount description replaces the plan's own only when a real discount applies.
            if (cost != 100) {
                priceDesc = vipInfo.getString("costDesc");
            }
        }
        // Prices are in hundredths: price 1990 with cost 80 gives 1592.
        int finalPrice = price * cost / 100;
        Integer typeInfo = UiUtils.TYPE_INFO;
        // 各种抹零
        int x = finalPrice / 100;
        int y = finalPrice % 100;
        // The hundredths are rounded to the nearest half unit: 1592 becomes 1600, 1530 becomes
        // 1550, and 1510 becomes 1500. A price under 25 with no whole units, such as 20, is kept
        // as it is.
        if (y >= 75) finalPrice = (x + 1) * 100;
        else if (y >= 25) finalPrice = x * 100 + 50;
        else if (x != 0) finalPrice = x * 100;

        TextView price1 = findViewById(R.id.text_view_price);
        TextView cost1 = findViewById(R.id.text_view_cost);
        TextView total = findViewById(R.id.text_view_total);
        TextView priceDesc1 = findViewById(R.id.text_view_price_desc);
        price1.setText(String.format("%.2f", price / 100.0F));
        cost1.setText(cost + "%");
        total.setText(String.format("%.2f", finalPrice / 100.0F));
        // An empty description hides its label, and the label's space is freed as well.
        if (priceDesc.isEmpty()) {
            priceDesc1.setVisibility(View.GONE);
        } else {
            priceDesc1.setText("(" + priceDesc + ")");
            priceDesc1.setVisibility(View.VISIBLE);
        }
    }

    public final void updateListView(JSONObject response) {
        ListView listViewPlans = findViewById(R.id.list_view_plans);
        VipPlanAdapter adapter = (VipPlanAdapter) listViewPlans.getAdapter();
        adapter.clear();
        // Replaces the whole list with the server's vipList.
        adapter.addAll(response.getJSONArray("vipList"));
        Button btBuy = findViewById(R.id.bt_buy);
        btBuy.setEnabled(!adapter.isEmpty());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Closes the screen when it comes back to the front after a finished payment.
        if (WXPayEntryActivity.paymentDone)
            finish();
    }
}
