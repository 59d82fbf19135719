/*
 * Shows an order passed as JSON in the "payInfo" extra and starts a WeChat payment for it.
 * onCreate parses the extra, keeps it in orderInfo and shows its id, goods and amount. onClickPay
 * builds a PayReq from orderInfo and the "androidWXAppID" device config and sends it through the
 * shared WXPayEntryActivity.wxApi. pendingOrder and paymentDone are static state shared with
 * WXPayEntryActivity: a non-null pendingOrder blocks new payments, and onResume closes the page
 * once paymentDone is set.
 */
package net.evralio.ccnas;

import com.alibaba.fastjson.JSON;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.core.TimeUtil;

import app.ui.UiUtils;

import net.evralio.ccnas.wxapi.WXPayEntryActivity;

public class PayActivity extends BaseActivity {
    /**
     * Assigned in onCreate and read by onClickPay; its mchid, prepayid, nonceStr, timeStamp and
     * signData keys become the request fields.
     */
    public JSONObject orderInfo;
    
    /** 响应支付按钮点击 **/
    public void onClickPay(View view) {
        JSONObject myInfo = orderInfo;
        // 如果间隔太短就忽略
        if (TimeUtil.isRecent("WXEntryActivity", 2)) {
            return;
        }
        // 如果正在处理支付订单就忽略
        if (WXPayEntryActivity.pendingOrder != null) {
            return;
        }
        // 如果没有微信appID信息就提示
        if (deviceConfig == null || !deviceConfig.containsKey("androidWXAppID")) {
            UiUtils.showMessageResource(R.string.please_update_app);
            return;
        }
        TimeUtil.markTime("WXEntryActivity");
        // 如果没有微信API对象就创建
        if (WXPayEntryActivity.wxApi == null) {
            if (deviceConfig == null || !deviceConfig.containsKey("androidWXAppID")) {
                UiUtils.showMessageResource(R.string.please_update_app);
                return;
            }
            String wxAppID = deviceConfig.getString("androidWXAppID");
            WXPayEntryActivity.wxApi = WXAPIFactory.createWXAPI(instance, wxAppID, true);
            WXPayEntryActivity.wxApi.registerApp(wxAppID);
        }
        // 如果有微信API对象
        if (WXPayEntryActivity.wxApi != null) {
            // 构建微信支付请求
            String wxAppID = deviceConfig.getString("androidWXAppID");
            PayReq request = new PayReq();
            // 记录当前正在支付的订单信息
            WXPayEntryActivity.pendingOrder = myInfo;
            request.appId = wxAppID;
            request.partnerId = myInfo.getString("mchid");
            request.prepayId = myInfo.getString("prepayid");
            // The package value is a fixed literal; every other signed field is copied from the
            // order JSON.
            request.packageValue = "Sign=WXPay";
            request.nonceStr = myInfo.getString("nonceStr");
            request.timeStamp = myInfo.getString("timeStamp");
            request.sign = myInfo.getString("signData");
            // 发送支付请求
            WXPayEntryActivity.wxApi.sendReq(request);
        }
    }
    
    @SuppressLint("DefaultLocale")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Intent intent = getIntent();
        
        // 获取文本框
        TextView orderID = findViewById(R.id.textView0);
        TextView buyWhat = findViewById(R.id.textView8);
        TextView howMuch = findViewById(R.id.textView9);
        
        // 解析调用页面传递过来的JSON数据
        JSONObject payInfo = JSON.parseObject(intent.getStringExtra("payInfo"));
        
        // 赋值给当前页面
        orderInfo = payInfo;
        long tid = payInfo.getLong("tid");
        String goods = payInfo.getString("goods");
        Integer fee = payInfo.getInteger("money");
        // The money value is in hundredths, so 1999 is shown as "19.99". Both tid and money are
        // unboxed, so the order JSON must contain them.
        String amount = String.format("%.2f", (float) (fee / 100.0));
        orderID.setText(String.valueOf(tid));
        buyWhat.setText(goods);
        howMuch.setText(amount);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // 如果支付已经完成就关闭本页面
        if (WXPayEntryActivity.paymentDone) {
            finish();
        }
    }
}
