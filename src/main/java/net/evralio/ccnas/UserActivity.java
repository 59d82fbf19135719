/*
 * Account screen: updateViews fills the profile labels from the logged-in user record and device
 * data, or from placeholders when logged out, and toggles the login, logout and buy buttons. It
 * runs on every onResume, so returning from login, purchase or input screens redraws it. The edit
 * handlers open InputActivity with request code 1 (device name) or 2 (nickname). onActivityResult
 * checks the returned text, stores it in Config, requests a save of the "app" section and sends a
 * throttled update to the server.
 */
package net.evralio.ccnas;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.core.Config;

import app.ui.UiUtils;
import app.ui.DeviceManager;
import app.ui.DeviceInfo;

import app.socket.ApiClient;

import net.evralio.ccnas.wxapi.WXPayEntryActivity;

// 个人中心
public class UserActivity extends BaseActivity {

	// 更新界面
	public final void updateViews() {
		TextView textUserID = findViewById(R.id.textUserID);
		TextView textNickname = findViewById(R.id.textNickname);
		TextView textAppName = findViewById(R.id.textAppName);
		TextView textRegTime = findViewById(R.id.textRegTime);
		TextView textVipName = findViewById(R.id.textVipName);
		TextView textVipDate = findViewById(R.id.textVipDate);
		TextView textSyncDate = findViewById(R.id.textSyncDate);
		TextView textTaskCount = findViewById(R.id.textTaskCount);
		Button buttonLogin = findViewById(R.id.buttonLogin);
		Button buttonLogout = findViewById(R.id.buttonLogout);
		Button buttonBuy = findViewById(R.id.buttonBuy);
		final String nullstr = getString(R.string.const_nullstr);
		
		if(loggedIn) {
			// The sync date stays the placeholder when there is no device record for this app id
			// or its lastTime is empty.
			String syncdate = nullstr;
			DeviceInfo di = DeviceManager.getDevice(getAppId());
			if(di != null) {
				if(!di.lastTime.isEmpty()) {
					syncdate = di.lastTime;
				}
			}
			
			textNickname.setText(getNickname());
			textAppName.setText(getDeviceName());
			// String.valueOf on a missing userid yields the text "null", not the placeholder.
			textUserID.setText(String.valueOf(userInfo.getInteger("userid")));
			textVipName.setText(userInfo.getString("vipName"));
			textRegTime.setText(userInfo.getString("regTime"));
			textSyncDate.setText(syncdate);
			// vipDate must be present in userInfo; an empty value shows the placeholder instead.
			String s = userInfo.getString("vipDate");
			textVipDate.setText( s.isEmpty() ? getString(R.string.const_nullstr): s );
			// The resource template's ${TASK_COUNT} token is replaced, e.g. taskCount 5 puts "5"
			// in its place, then parsed as HTML so markup in the resource is rendered.
			s = getString(R.string.const_taskcount).replace("${TASK_COUNT}", String.valueOf(userInfo.getInteger("taskCount").intValue()));
			textTaskCount.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
			buttonLogin.setVisibility(View.GONE);
			buttonLogout.setVisibility(View.VISIBLE);
			buttonBuy.setVisibility(View.VISIBLE);
		}else {
			textUserID.setText(R.string.const_nullstr);
			textSyncDate.setText(R.string.const_nullstr);
			textNickname.setText(R.string.const_anonymous);
			// The device name is shown even when logged out, since it comes from local settings
			// rather than userInfo.
			textAppName.setText(getDeviceName());
			textRegTime.setText(R.string.const_nullstr);
			textVipName.setText(R.string.const_nullstr);
			textVipDate.setText(R.string.const_nullstr);
			textSyncDate.setText(R.string.const_nullstr);
			textTaskCount.setText(R.string.const_nullstr);
			buttonLogin.setVisibility(View.VISIBLE);
			buttonLogout.setVisibility(View.GONE);
			buttonBuy.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the layout is set here; labels are filled in onResume, which follows onCreate.
		setContentView(R.layout.activity_user);
	}

	@Override
	public final void onResume() {
		super.onResume();
		
		updateViews();
	}

	public void onClickButtonBack(View v) {
		finish();
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			@Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled input changes nothing; only confirmed results are handled.
		if(resultCode == RESULT_CANCELED) {
			return;
		}
		
		// Codes match those passed by onClickEditDeviceName (1) and onClickEditNickname (2).
		switch(requestCode) {
		case 1:{
			String s = data.getStringExtra("text");
			if(s != null) {
				// This repeats the 32-character maxLen given to InputActivity; empty or longer
				// text is dropped without a message.
				if(!s.isEmpty() && s.length() <= 32) {
					Config.setValue("app.name", s);
					Config.requestSave("app");
					((TextView)findViewById(R.id.textAppName)).setText(s);
					
					// 更新服务器
					JSONObject o = UiUtils.buildLoginParams();
					// The server payload is the login parameters plus the new name.
					o.put("deviceName", s);
					ApiClient.sendThrottled("modifydevicename", o);
				}
			}
			
		}
		break;
		case 2: {
			String s = data.getStringExtra("text");
			if(s != null) {
				if(!s.isEmpty() && s.length() <= 32) {
					Config.setValue("app.nickname", s);
					Config.requestSave("app");
					
					// 更新服务器
					JSONObject o = UiUtils.buildLoginParams();
					o.put("nickname", s);
					
					// No label is set here because onResume, and so updateViews, runs after this
					// result; userInfo is only kept in step while logged in.
					if(loggedIn) {
						userInfo.put("nickname", s);
					}
					ApiClient.sendThrottled("modifyNickname", o);
				}
			}
		}
		break;
		
		}
	}
	// 点击编辑昵称
	public void onClickEditNickname(View view) {
		Intent intent = new Intent(UserActivity.this, InputActivity.class);
		intent.putExtra("title", getString(R.string.const_nickname));
		intent.putExtra("tips", getString(R.string.const_nicknametips));
		intent.putExtra("maxLen", 32);
		startActivityForResult(intent, 2);
	}
	
	// 点击编辑设备名称
	public void onClickEditDeviceName(View view) {
		Intent intent = new Intent(UserActivity.this, InputActivity.class);
		intent.putExtra("title", getString(R.string.const_devicename));
		intent.putExtra("tips", getString(R.string.const_devicenametips));
		intent.putExtra("maxLen", 32);
		startActivityForResult(intent, 1);
	}
	
	public void onClickButtonLogin(View view) {
		Intent intent = new Intent(UserActivity.this, LoginActivity.class);
		startActivity(intent);
	}
	
	public void onClickButtonLogout(View view) {
		logout();
		finish();
	}
	
	public void onClickButtonBuyVip(View view) {
		// Clears the flag that WXPayEntryActivity sets to true when it handles a payment response,
		// so a value left from an earlier purchase is not carried into this one.
		WXPayEntryActivity.paymentDone = false;
		Intent intent = new Intent(UserActivity.this, BuyVipActivity.class);
		startActivity(intent);
	}
}
