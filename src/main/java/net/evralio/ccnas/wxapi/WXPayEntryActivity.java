/*
 * Receives payment results for the order in pendingOrder. wxApi must be set before the activity
 * starts, since handleIntent is called on it directly. Success reports the order's tid; errCode 1
 * reports the failure and shows a cancel message. Then the order is cleared, paymentDone is set
 * and the screen closes.
 */
package net.evralio.ccnas.wxapi;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.core.AppDirs;

import java.io.File;

import app.ui.UiUtils;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;

import app.socket.ApiClient;

// 微信支付入口
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	/**
	 * Must contain "tid".
	 */
	public static JSONObject pendingOrder = null;
	public static boolean paymentDone = false;
	public static IWXAPI wxApi;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	public final void onReq(BaseReq arg0) {
		System.out.println("微信请求：" + arg0.toString());
	}

	@Override
	public final void onResp(BaseResp bp) {
		if(pendingOrder != null && !pendingOrder.isEmpty()) {
			if(bp instanceof PayResp) {
				PayResp pr = (PayResp)bp;
				switch (pr.errCode) {
				case 0:                //正常返回
					String tid = pendingOrder.getString("tid");
					JSONObject params = UiUtils.buildLoginParams();
					params.put("tid", tid);
					ApiClient.sendThrottled("reportPayOK", params);
					break;
				case 1:
					tid = pendingOrder.getString("tid");
					// The failure report builds its own parameters, user and device ids, rather
					// than the login parameters.
					params = new JSONObject();
					params.put("userid", BaseActivity.getUserID());
					params.put("deviceID", BaseActivity.getAppId());
					params.put("tid", tid);
					params.put("errCode", pr.errCode);
					ApiClient.sendThrottled("reportPayErr", params);
					UiUtils.showMessageResource(R.string.const_paycanceled);
					break;
				default:               //发生错误
					File f = AppDirs.baseDir;
					break;
				}
			}
			pendingOrder = null;
			// Set whatever errCode arrived; UserActivity resets it before opening the purchase
			// screen.
			paymentDone = true;
			
			finish();
		}
	}

}
