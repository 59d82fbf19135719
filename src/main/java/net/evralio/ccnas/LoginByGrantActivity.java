/*
 * Shows a QR code for granting a login. Each onResume draws a fresh random grant code and packs it
 * into JSON with the app name, the type login and the device name. That JSON is rendered as a 700
 * by 700 image. The login button returns the same grantCode with result 1, so the caller receives
 * the code the screen last displayed.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.uuzuche.lib_zxing.activity.CodeUtils;


import java.security.SecureRandom;

import app.ui.UiUtils;

public class LoginByGrantActivity extends BaseActivity {
    /**
     * A cryptographic random source, shared by all instances, supplies the case choice and the
     * letter for each character.
     */
    private static final SecureRandom grantRandom = new SecureRandom();

    /**
     * Empty until the first onResume, then replaced on every resume.
     */
    public String grantCode = "";
    
    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_qr);
            
    }
    
    @Override
    public final void onResume()
    {
        super.onResume();
        TextView tvTips = findViewById(R.id.tvTips);
        String tipsString = UiUtils.getString(R.string.QrcodeTips);
        tvTips.setText(Html.fromHtml(tipsString, Html.FROM_HTML_MODE_LEGACY));
        String deviceName = getDeviceName();

        // 15 random letters, each upper or lower case
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < 15; i++)
        {
            int charCase;
            // 97 and 65 are the character codes of 'a' and 'A', so adding 0 to 25 gives one letter
            // in that case; for example, 65 + 2 is 'C'.
            if(grantRandom.nextInt(2) == 1)
                charCase = 97;
            else
                charCase = 65;
            builder.append(
                    (char)(grantRandom.nextInt(26) + charCase));
        }
        grantCode = builder.toString();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app", "ccnas");
        jsonObject.put("type", "login");
        jsonObject.put("grant", grantCode);
        jsonObject.put("name", deviceName);

        String strQrContent = jsonObject.toJSONString();
        Bitmap mBitmap = CodeUtils.createImage(strQrContent, 700, 700, null);
        ImageView ivQrCode = findViewById(R.id.iv_code);
        ivQrCode.setImageBitmap(mBitmap);
    }
    
    public void onClickButtonLoginByQr(View view)
    {
        Intent intent = new Intent();
        intent.putExtra("grantCode", grantCode);
        // Result 1 is what LoginActivity checks before it reads grantCode.
        setResult(1, intent);
        finish();
    }
}
