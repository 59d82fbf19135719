/*
 * Click listener that checks the held RadioButton, so tapping anywhere on a row selects its radio.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;

public final class CheckRadioListener implements View.OnClickListener {
   public final RadioButton radio;

   @Override
   public final void onClick(View view) {
      this.radio.setChecked(true);
   }

   public CheckRadioListener(RadioButton radio) {
      this.radio = radio;
   }
}
