/*
 * Shows one of two agreement pages in a WebView, chosen by the "type" extra, and records the
 * user's acceptance. Committing with the warning box checked copies the version number from
 * deviceConfig into userInfo. It then sends that number under a request named after the type.
 * Committing without the box opens a confirm dialog, and confirming it clears the saved login code
 * and logs out. onResume closes the screen whenever loggedIn is false.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSONObject;

import app.core.Config;
import app.socket.ApiClient;
import app.ui.OnDialogResultListener;
import app.ui.UiUtils;

public class SignXieYiActivity extends BaseActivity implements OnDialogResultListener {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_xieyi);
        // Any type other than "ysxy" loads the second page. A missing extra makes equals throw,
        // because getStringExtra returns null for it.
        String signUrl = getIntent().getStringExtra("type").equals("ysxy") ? "https://www.nas-app.example/nas/ysxy" : "https://www.nas-app.example/nas/yhxy";
        WebView webView = findViewById(R.id.webView);
        // The plain WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(signUrl);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This runs on every resume, so coming back after a logout elsewhere closes the page.
        if(!loggedIn) {
            finish();
        }
    }

    @Override
    public final void onDialogResult(int dialogId, int choice) {
        // Only dialog id 1 confirmed with choice 1 acts. The login code is cleared and saved
        // before logging out.
        if(dialogId == 1) {
            if(choice == 1) {
                Config.setValue("app.loginCode", "");
                Config.requestSave("app");
                logout();
                finish();
            }
        }
    }

    public void onClickCommitSign(View view) {
        CheckBox warningCheckBox = findViewById(R.id.checkBoxWarning);
        if(!warningCheckBox.isChecked()){
            // Dialog id 1 is the one onDialogResult handles, so confirming it logs the user out.
            UiUtils.showConfirmDialog(this, this, getString(R.string.tips), 1);
            return;
        }
        // "yhxy" sends the "yhxy" request, and every other type sends "ysxy". deviceConfig must
        // hold an integer for the key, since getInteger's result is unboxed into an int.
        String type = getIntent().getStringExtra("type");
        JSONObject params = UiUtils.buildLoginParams();
        if(type.equals("yhxy")){
            int yhxy = deviceConfig.getInteger("yhxy");
            // userInfo is updated locally before the request is sent, without waiting for a reply.
            userInfo.put("yhxy", yhxy);
            params.put("version", yhxy);
            ApiClient.sendThrottled("yhxy", params);
        }else{
            int ysxy = deviceConfig.getInteger("ysxy");
            userInfo.put("ysxy", ysxy);
            params.put("version", ysxy);
            ApiClient.sendThrottled("ysxy", params);
        }
    }
}
