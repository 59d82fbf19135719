/*
 * Shows either the page named by the "url" extra or, when that is absent or empty, the HTML string
 * in the "text" extra, in one WebView with JavaScript off.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.Config;

// 网络视图
public class WebViewActivity extends BaseActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		Intent intent = getIntent();
		
		String s = intent.getStringExtra("url");
		if(s != null && !s.isEmpty()) {
			// 连接网络
			WebView wv = findViewById(R.id.webView);
			wv.getSettings().setJavaScriptEnabled(false);
			
			// A plain WebViewClient keeps followed links inside this view instead of handing them
			// to a browser.
			wv.setWebViewClient(new WebViewClient());
			
			// The flag is reset to 0 first, so cache, history and form data are wiped on only one
			// URL load.
			if(Config.getInt("app.clearCache") == 1) {
				Config.setValue("app.clearCache", 0);
				wv.clearCache(true);
				wv.clearHistory();
				wv.clearFormData();
			}
			wv.loadUrl(s);
		}else {
			// 显示文本
			s = intent.getStringExtra("text");
			WebView wv = findViewById(R.id.webView);
			wv.getSettings().setJavaScriptEnabled(false);
			
			wv.setWebViewClient(new WebViewClient());
			wv.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
		}
		
	}
}
