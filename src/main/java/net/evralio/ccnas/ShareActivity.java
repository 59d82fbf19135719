/*
 * Lists share templates and sends the chosen one as a text message through the WX SDK. onCreate
 * installs an InfoAdapter and, while no templates are stored, requests "queryShareTempl" with the
 * current language. refreshTemplList stores the reply's templList, and refreshList copies it into
 * the adapter, again on every onResume. onDialogResult looks up the picked template behind a
 * TimeUtil.isRecent check keyed "WXEntryActivity". It builds a SendMessageToWX request, records
 * templid, type and transaction in WXEntryActivity.pendingRequest, and sends it through
 * WXEntryActivity.wxApi.
 */
package net.evralio.ccnas;

import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import app.locale.LocaleHelper;

import app.core.TimeUtil;

import app.socket.ApiClient;
import app.ui.InfoAdapter;
import app.ui.OnDialogResultListener;
import app.ui.UiUtils;

import net.evralio.ccnas.wxapi.WXEntryActivity;

public class ShareActivity extends BaseActivity implements OnDialogResultListener {
    /**
     * Stays null until the queryShareTempl reply arrives. Both null and empty mean there is nothing
     * to show or share.
     */
    public JSONArray templates = null;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ((ListView)findViewById(R.id.listViewShare)).setAdapter(new InfoAdapter(this));
        // The request goes out only while this instance has no stored templates.
        if(templates == null) {
            JSONObject params = UiUtils.buildLoginParams();
            params.put("language", LocaleHelper.getLanguage());
            ApiClient.sendThrottled("queryShareTempl", params);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshList();
    }

    public final void refreshTemplList(JSONObject response) {
        // Keeping the array in the field lets onResume redraw from it later without a new request.
        templates = response.getJSONArray("templList");
        refreshList();
    }

    public final void refreshList() {
        if(templates == null) return;
        // A null or empty list leaves the adapter's current rows untouched rather than clearing
        // them.
        if(templates.isEmpty()) return;
        ListView listView = findViewById(R.id.listViewShare);
        InfoAdapter adapter = (InfoAdapter)listView.getAdapter();
        adapter.clear();
        // toJavaList turns each array element into a JSONObject row for the adapter.
        adapter.addAll(templates.toJavaList(JSONObject.class));
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onDialogResult(int position, int choice) {
        if(templates == null) return;
        if(templates.isEmpty()) return;
        // position is the template index and must lie in 0..size-1, or the lookup throws.
        JSONObject jsonObject = templates.getJSONObject(position);
        int templateId = jsonObject.getInteger("id");
        String content = jsonObject.getString("content");
        // choice 1 shares to a chat (WXSceneSession, type 1). Any other value shares to Timeline
        // (type 2).
        if(choice == 1) {
            // A repeat tap inside the isRecent window returns here. markTime runs before the wxApi
            // check, so the window starts even when no request ends up being sent.
            if(TimeUtil.isRecent("WXEntryActivity", 2)) return;
            TimeUtil.markTime("WXEntryActivity");
            // wxApi is created lazily on first use. If it is still null afterwards, nothing is
            // sent and the earlier pendingRequest stays as it was.
            if(WXEntryActivity.wxApi == null) WXEntryActivity.initWxApi();
            if(WXEntryActivity.wxApi == null) return;
            // A fresh object replaces any earlier pendingRequest, so only the latest share's
            // templid, type and transaction are kept.
            WXEntryActivity.pendingRequest = new JSONObject();
            WXTextObject textObject = new WXTextObject();
            textObject.text = content;
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = textObject;
            message.description = content;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The same transaction id is stored in both the request and pendingRequest, which
            // links the two.
            req.transaction = TimeUtil.generateTransactionId();
            req.message = message;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            WXEntryActivity.pendingRequest.put("templid", templateId);
            WXEntryActivity.pendingRequest.put("type", 1);
            WXEntryActivity.pendingRequest.put("transaction", req.transaction);
            WXEntryActivity.wxApi.sendReq(req);
        }else{
            // These are the same steps as the chat branch; only the scene and the type value 2
            // differ.
            if(TimeUtil.isRecent("WXEntryActivity", 2)) return;
            TimeUtil.markTime("WXEntryActivity");
            if(WXEntryActivity.wxApi == null) WXEntryActivity.initWxApi();
            if(WXEntryActivity.wxApi == null) return;
            WXEntryActivity.pendingRequest = new JSONObject();
            WXTextObject textObject = new WXTextObject();
            textObject.text = content;
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = textObject;
            message.description = content;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = TimeUtil.generateTransactionId();
            req.message = message;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            WXEntryActivity.pendingRequest.put("templid", templateId);
            WXEntryActivity.pendingRequest.put("type", 2);
            WXEntryActivity.pendingRequest.put("transaction", req.transaction);
            WXEntryActivity.wxApi.sendReq(req);
        }
    }
}
