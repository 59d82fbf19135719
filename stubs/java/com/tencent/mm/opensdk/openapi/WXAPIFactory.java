// Stand-in for the WeChat open SDK's WXAPIFactory and the WeChat app behind it: sign-in answers with an auth code, share answers done, payment answers unpaid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public final class WXAPIFactory {
    private WXAPIFactory() {}

    /**
     * checkSignature is ignored here, while in the SDK it decides whether WeChat's app signature
     * is checked.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private static final String TYPE = "wxapi_resp_type", ERR = "wxapi_errCode", TRANS = "wxapi_transaction",
                OPENID = "wxapi_openId", CODE = "wxapi_code", STATE = "wxapi_state";
        private static final SecureRandom RANDOM = new SecureRandom();
        private final Context context;
        private final String openId;

        Api(Context context, String appId) {
            this.context = context;
            // One WeChat user on this device: a fixed openId per app package and WeChat app id.
            openId = "o" + UUID.nameUUIDFromBytes((context.getPackageName() + "/" + appId)
                    .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        }

        /**
         * appId is ignored and the answer is always true, while the SDK registers the id with
         * WeChat and can fail.
         */
        @Override public boolean registerApp(String appId) { return true; }

        /**
         * Always true here, while the SDK reports whether WeChat is really on the device.
         */
        @Override public boolean isWXAppInstalled() { return true; }

        // The "WeChat app" answers at once by starting the app's own callback activity.
        @Override public boolean sendReq(BaseReq req) {
            // No WeChat screen is shown, while with the SDK the reply comes only after the user
            // acts in WeChat.
            Intent answer = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(ERR, 0).putExtra(TRANS, req.transaction);
            String entry = ".wxapi.WXEntryActivity";
            if (req instanceof SendAuth.Req) {
                byte[] b = new byte[16];
                RANDOM.nextBytes(b);
                StringBuilder code = new StringBuilder();
                for (byte x : b) code.append(String.format("%02x", x));
                answer.putExtra(TYPE, "auth").putExtra(CODE, code.toString())
                        .putExtra(STATE, ((SendAuth.Req) req).state);
            } else if (req instanceof SendMessageToWX.Req) {
                answer.putExtra(TYPE, "share").putExtra(OPENID, openId);
            } else if (req instanceof PayReq) {
                // The user did not pay: billing always answers unpaid (1, which the app reads as a cancelled payment).
                answer.putExtra(TYPE, "pay").putExtra(ERR, 1);
                entry = ".wxapi.WXPayEntryActivity";
            } else {
                return false;
            }
            answer.setClassName(context, context.getPackageName() + entry);
            context.startActivity(answer);
            return true;
        }

        @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String type = intent == null ? null : intent.getStringExtra(TYPE);
            BaseResp resp;
            if ("auth".equals(type)) {
                SendAuth.Resp r = new SendAuth.Resp();
                r.code = intent.getStringExtra(CODE);
                r.state = intent.getStringExtra(STATE);
                resp = r;
            } else if ("share".equals(type)) {
                resp = new SendMessageToWX.Resp();
            } else if ("pay".equals(type)) {
                resp = new PayResp();
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(ERR, -1);
            resp.transaction = intent.getStringExtra(TRANS);
            resp.openId = intent.getStringExtra(OPENID);
            handler.onResp(resp);
            return true;
        }
    }
}
