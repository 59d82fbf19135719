/*
 * Handles login and share callbacks from the IWXAPI SDK. initWxApi builds the shared static client
 * from deviceConfig's app id. A request is recorded in pendingRequest before it is sent. The SDK
 * then starts this activity, whose intent is passed to handleIntent, which calls onResp. A matched
 * login stores its code in authResult; a matched share is reported to the server. The static
 * fields are shared by every instance of the activity.
 */
package net.evralio.ccnas.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.ui.UiUtils;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;

import app.socket.ApiClient;

// 微信登录入口
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Holds {"code": ...} after a successful login whose state matched.
	 */
	public static JSONObject authResult = null;
	public static IWXAPI wxApi;
	/**
	 * Expected keys: "state" for login, and "transaction", "type" and "templid" for shares.
	 */
	public static JSONObject pendingRequest = null;

	public static void initWxApi() {
		// When the config or its key is missing, a network error is shown and wxApi keeps its
		// previous value.
		if(BaseActivity.deviceConfig == null || !BaseActivity.deviceConfig.containsKey("androidWXAppID")) {
			UiUtils.showMessageResource(R.string.const_networkerror);
		}else {
			String appid = BaseActivity.deviceConfig.getString("androidWXAppID");
			// The final true asks the SDK to check the app signature.
			wxApi = WXAPIFactory.createWXAPI(BaseActivity.instance, appid, true);
			wxApi.registerApp(appid);
		}
	}
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on initWxApi having set wxApi first; without it (as after a restart) there is
		// no request to answer, and the screen closes.
		if(wxApi == null) {
			finish();
			return;
		}
		wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	public final void onReq(BaseReq req) {
		// Incoming requests are only logged.
		System.out.println("微信请求：" + req.toString());
		
	}

	@Override
	public final void onResp(BaseResp bp) {
		// Responses with no pending request are ignored. The activity closes either way.
		if(pendingRequest != null && !pendingRequest.isEmpty()) {
			if(bp instanceof SendAuth.Resp) {
				SendAuth.Resp sa = (SendAuth.Resp)bp;
				// Matching the stored state rejects a response for some other login; errCode 0
				// means success.
				if(pendingRequest.getString("state").equals(sa.state)  && sa.errCode == 0) {
					authResult = new JSONObject();
					authResult.put("code", sa.code);
				}
			}else if(bp instanceof SendMessageToWX.Resp) {
				SendMessageToWX.Resp sm = (SendMessageToWX.Resp)bp;
				if(pendingRequest.getString("transaction").equals(sm.transaction) && sm.errCode == 0) {
					UiUtils.showTipResource(R.string.const_shareok);
					
					// The share report adds the user id, the returned openid, and type and templid
					// from the pending request; it is sent with sendQuiet.
					JSONObject params = UiUtils.buildLoginParams();
					params.put("userid", BaseActivity.getUserID());
					params.put("openid", sm.openId);
					params.put("type", pendingRequest.getInteger("type"));
					params.put("templid", pendingRequest.getInteger("templid"));
					ApiClient.sendQuiet("share", params);
				}
			}
			// Cleared after any matched response type, so a later response cannot reuse the same
			// request.
			pendingRequest = null;
		}
		finish();
	}

}
