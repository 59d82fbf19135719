/*
 * Shows a one-line text prompt. The caller passes a title, tips, optional starting text and an
 * optional maxLen in the intent, and gets the trimmed text back. OK returns result code 1 with a
 * text extra, but only when the text is non-empty and no longer than maxLen. Cancel returns
 * RESULT_CANCELED.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.UiUtils;

public class InputActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String tips = intent.getStringExtra("tips");
        String text = intent.getStringExtra("text");
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvTips = findViewById(R.id.tvTips);
        EditText etInput = findViewById(R.id.editTextEditor);
        tvTitle.setText(title);
        tvTips.setText(tips);
        // Null or empty starting text leaves the field blank.
        if(text != null && !text.isEmpty())
            etInput.setText(text);
    }

    public void onClickButtonOK(View view)
    {
        EditText etInput = findViewById(R.id.editTextEditor);
        String sInput = etInput.getText().toString().trim();
        Intent intent = getIntent();
        // The caller's tips text doubles as the message shown for empty input.
        if(sInput.isEmpty())
        {
            UiUtils.showMessageBox(intent.getStringExtra("tips"));
            return;
        }
        // Length is checked after trimming against maxLen, which defaults to 100: 100 characters
        // pass and 101 are rejected.
        int maxLen = intent.getIntExtra("maxLen", 100);
        if(sInput.length() > maxLen)
        {
            String tips = getString(R.string.tips_input_too_long);
            tips = tips.replace("${MAX_LEN}", String.valueOf(maxLen));
            UiUtils.showMessageBox(tips);
            return;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("text", sInput);
        setResult(1, resultIntent);
        finish();
    }

    public void onClickButtonCancel(View view)
    {
        setResult(RESULT_CANCELED);
        finish();
    }
}
