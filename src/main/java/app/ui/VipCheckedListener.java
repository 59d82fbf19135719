/*
 * Keeps one VIP plan selected across the rows of a VipPlanAdapter. When its radio becomes checked,
 * it unchecks the radio the adapter last recorded and stores this radio and index as the
 * selection. It then puts the plan's JSON in BuyVipActivity.vipInfo and calls updatePrices.
 * Unchecking does nothing, and the adapter's context must be a BuyVipActivity for the cast to
 * work.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;

import net.evralio.ccnas.BuyVipActivity;

public final class VipCheckedListener implements CompoundButton.OnCheckedChangeListener {
   public final VipPlanAdapter plan;
   public final RadioButton radio;
   public final int index;
   public final JSONObject item;

   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      VipPlanAdapter plan = this.plan;
      RadioButton radio = this.radio;
      int index = this.index;
      JSONObject item = this.item;
      if (isChecked) {
         RadioButton selected = plan.selectedRadio;
         if (selected != null && !selected.equals(radio)) {
            plan.selectedRadio.setChecked(false);
         }

         plan.selectedIndex = index;
         plan.selectedRadio = radio;
         BuyVipActivity activity = (BuyVipActivity)plan.context;
         activity.vipInfo = item;
         activity.updatePrices();
      }

   }

   public VipCheckedListener(VipPlanAdapter plan, RadioButton radio, int index, JSONObject item) {
      this.plan = plan;
      this.radio = radio;
      this.index = index;
      this.item = item;
   }
}
