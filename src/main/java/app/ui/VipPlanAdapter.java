/*
 * Binds each VIP plan JSON object to a row with a radio, a name, a task count and a price. Tapping
 * a row checks its radio through CheckRadioListener. The VipCheckedListener attached on each bind
 * keeps selectedRadio and selectedIndex pointing at the single chosen plan.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import net.evralio.ccnas.R;

public final class VipPlanAdapter extends ArrayAdapter {
    public final Context context;
    public RadioButton selectedRadio;
    public int selectedIndex = -1;

    public VipPlanAdapter(@NonNull Context context) {
        super(context, R.id.vip_plan_adapter);
        this.context = context;
    }

    @Override
    @NonNull
    public final View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.vip_plan_dialog_item, parent, false);
        }

        RadioButton radio = (RadioButton) view.findViewById(R.id.vip_radio);
        TextView planName = (TextView) view.findViewById(R.id.plan_name);
        TextView taskCount = (TextView) view.findViewById(R.id.task_count);
        TextView price = (TextView) view.findViewById(R.id.price);
        JSONObject item = (JSONObject) getItem(position);

        String name = item.getString("name");
        Integer count = item.getInteger("taskCount");
        int type = item.getInteger("type");
        // price is an integer in hundredths: 1990 becomes 19.9 and formats as "19.90", using the
        // default locale's decimal mark.
        String formattedPrice = String.format("%.2f", item.getInteger("price") / 100.0);

        planName.setText(name);
        taskCount.setText(context.getString(R.string.tips_count).replace("${TASK_COUNT}", String.valueOf(count)));
        // The tooltip holds the plan type as text.
        radio.setTooltipText(String.valueOf(type));
        price.setText(formattedPrice + UiUtils.getString(R.string.yuan));

        view.setOnClickListener(new CheckRadioListener(radio));
        // The plan's type, not the row position, is passed as the listener's index, so
        // selectedIndex ends up holding a type.
        radio.setOnCheckedChangeListener(new VipCheckedListener(this, radio, type, item));

        // Before any choice is made, binding row 0 checks its radio, which fires the listener and
        // makes the first plan the default.
        if (selectedIndex == -1 && position == NO_SELECTION) {
            radio.setChecked(true);
        }

        return view;
    }

    public static final int NO_SELECTION = 0;
}
