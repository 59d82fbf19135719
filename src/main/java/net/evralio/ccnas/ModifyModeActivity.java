/*
 * Lets the user pick one of five modes through radio buttons and returns the choice as the
 * activity result code: 1 to 5, or 0 when none is checked. PreTaskActivity reads that result code
 * directly as its new task type when it gets request code 3.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

public class ModifyModeActivity extends BaseActivity {
    /** 响应确定按钮点击 **/
    public void onClickButtonOK(View view) {
        int result = 0;
        RadioButton radioButton1 = findViewById(R.id.radioButton1);
        RadioButton radioButton2 = findViewById(R.id.radioButton2);
        RadioButton radioButton3 = findViewById(R.id.radioButton3);
        RadioButton radioButton4 = findViewById(R.id.radioButton4);
        RadioButton radioButton5 = findViewById(R.id.radioButton5);
    
        // 根据选中的单选框返回对应模式，未选中时返回0
        if (radioButton1.isChecked()) {
            result = 1;
        } else if (radioButton2.isChecked()) {
            result = 2;
        } else if (radioButton3.isChecked()) {
            result = 3;
        } else if (radioButton4.isChecked()) {
            result = 4;
        } else if (radioButton5.isChecked()) {
            result = 5;
        }
        setResult(result);
        finish();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_mode);
    }
}
