/*
 * Lets the user choose one of five priced items and a count, shows the unit and total price, and
 * sends the item id and count to the server as a dashang request. giftItemId, priceInCents,
 * giftCount and selectedRadioId are the shared state. Each item handler sets price and id, checks
 * its radio button through selectRadio, then redraws both prices through refreshPriceText. The 10
 * and 100 shortcut buttons only set the count field's text and rely on its text watcher to update
 * giftCount and the prices. onCreate preselects the item priced at 1000 cents.
 */
package net.evralio.ccnas;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import app.ui.DecrementTouchListener;
import app.ui.IncrementTouchListener;

import app.socket.ApiClient;

public class DashangActivity extends BaseActivity
{
    public static final int NONE = 0;
    /**
     * 0 means no item is chosen yet; onCreate replaces it straight away through onSelectFlower.
     */
    public int giftItemId = NONE;
    public int priceInCents = NONE;
    /**
     * Starts at 1, the lowest count the text watcher accepts.
     */
    public int giftCount = 1;
    /**
     * Resource id of the radio button currently checked; it stays NONE until selectRadio first
     * runs.
     */
    public int selectedRadioId = NONE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashang);

        EditText editTextCount = findViewById(R.id.editTextCount);
        editTextCount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                EditText editText = findViewById(R.id.editTextCount);
                String sInput = editText.getText().toString().trim();
                int inputCount;
                try
                {
                    // Text that is not a whole number, including an empty field or a number too
                    // large for an int, is ignored and giftCount keeps its value.
                    inputCount = Integer.parseInt(sInput);
                }
                catch(Exception exp) {return;}
                // Out-of-range input is clamped, so 0 becomes 1 and 12000 becomes 9999. setText
                // runs this watcher again with the clamped text, and that second pass updates
                // giftCount and the prices, which is why this pass returns early.
                if(inputCount < 1 || inputCount > 9999)
                {
                    inputCount = inputCount < 1 ? 1 : 9999;
                    editText.setText(String.valueOf(inputCount));
                    editText.setSelection(editText.getText().length());
                    return;
                }
                // An unchanged count skips the redraw.
                if(inputCount == giftCount) return;
                giftCount = inputCount;
                // Keeps the cursor at the end of the field after each accepted edit.
                editText.setSelection(editText.getText().length());
                refreshPriceText();
            }
        });
        
        @SuppressLint("ClickableViewAccessibility")
        Button buttonAdd = findViewById(R.id.buttonAdd);
        buttonAdd.setOnTouchListener(new IncrementTouchListener(this));
        
        @SuppressLint("ClickableViewAccessibility")
        Button buttonSub = findViewById(R.id.buttonSub);
        buttonSub.setOnTouchListener(new DecrementTouchListener(this));
        
        // Passing null is fine because no selection handler reads its view argument.
        onSelectFlower(null);
    }
    
    @SuppressLint("DefaultLocale")
    public final void refreshPriceText()
    {
        TextView tvTotal = findViewById(R.id.tvTotal);
        TextView tvPrice = findViewById(R.id.tvPrice);
        // The largest product, 100000 cents times 9999, is 999,900,000, which fits in an int. For
        // example, 1000 cents times 3 gives 3000, which is shown as 30.00.
        int total = priceInCents * giftCount;
        tvTotal.setText(String.format("%.2f", (float) (total / 100)));
        tvPrice.setText(String.format("%.2f", (float) (priceInCents / 100)));
    }
    
    public void onSelectH2o(View view)
    {
        priceInCents = 100;
        giftItemId = 1;
        selectRadio(R.id.radioButtonH2o);
        refreshPriceText();
    }
    
    public void onSelectFlower(View view)
    {
        priceInCents = 1000;
        giftItemId = 2;
        selectRadio(R.id.radioButtonFlower);
        refreshPriceText();
    }
    
    public void onSelectPibian(View view)
    {
        priceInCents = 10000;
        giftItemId = 3;
        selectRadio(R.id.radioButtonPibian);
        refreshPriceText();
    }
    
    public void onSelectPowerDown(View view)
    {
        priceInCents = 50000;
        giftItemId = 4;
        selectRadio(R.id.radioButtonPowerDown);
        refreshPriceText();
    }
    
    public void onSelectPC(View view)
    {
        priceInCents = 100000;
        giftItemId = 5;
        selectRadio(R.id.radioButtonPC);
        refreshPriceText();
    }
    
    public final void selectRadio(int resId)
    {
        // Selecting the button that is already checked does nothing.
        if(selectedRadioId == resId) return;
        // The previously checked button is unchecked by hand, so only one stays checked.
        if(selectedRadioId != NONE)
        {
            RadioButton radioButton = findViewById(selectedRadioId);
            radioButton.setChecked(false);
        }
        selectedRadioId = resId;
        RadioButton radioButton = findViewById(resId);
        radioButton.setChecked(true);
    }
    
    public void onClickButtonCount100(View view)
    {
        EditText editTextCount = findViewById(R.id.editTextCount);
        // Goes through the text watcher, which sets giftCount to 100 and redraws the prices.
        editTextCount.setText(String.valueOf(100));
    }
    
    public void onClickButtonCount10(View view)
    {
        EditText editTextCount = findViewById(R.id.editTextCount);
        editTextCount.setText(String.valueOf(10));
    }
    
    public void onClickSendGift(View view)
    {
        JSONObject jsonData = new JSONObject();
        jsonData.put("userid", BaseActivity.getUserID());
        jsonData.put("deviceID", BaseActivity.getAppId());
        // Only the item id and the count are sent; the price is used for display on this screen.
        jsonData.put("itemID", giftItemId);
        jsonData.put("amount", giftCount);
        ApiClient.sendThrottled("dashang", jsonData);
    }
}
