/*
 * Runs login of a web client from a scanned code, and opening of an update link, through chained
 * confirmation dialogs. handleLoginRequest stores the grant code and shows dialog 1; confirming it
 * shows dialog 2, and confirming that sends grantLogin with this device's login parameters plus
 * the grant code. grantCode is the only state shared across these steps, and dialog 3 opens it as
 * a URL.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import app.core.EventCenter;
import app.core.EventListener;
import app.socket.ApiClient;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;

public final class ScanResultHandler implements OnDialogResultListener,EventListener{

    public String grantCode = null;

    /**
     * Registers itself with EventCenter under "ScanHandler" on construction.
     */
    public ScanResultHandler(){
        EventCenter.register("ScanHandler",this);
    }


    @Override
    public void onDialogResult(int dataType,int result){
        if(dataType == 1){  // 网页端扫码登陆 此时需要授权码
            if(result==0)return ; //用户取消了登陆确认 
            UiUtils.showConfirmDialog(null,this,UiUtils.getString( R.string.confirm_grant_login )  ,2 );
            return ;
        }

        if(dataType == 2){  // 用户已经点击了网页登陆的对话框 执行授权码回传
            if( result==0)return ; //用户取消了登陆确认
            // buildLoginParams returns a new object, so adding grantCode does not carry over into
            // other requests.
            JSONObject confirmRequest = UiUtils.buildLoginParams( );
            confirmRequest.put("grantCode",grantCode);
    		ApiClient.sendThrottled("grantLogin",confirmRequest); 
            return;
        }
        if( dataType == 3 ){ // 用户已经点击了更新提示框 此处进行下载请求
            if(result==0)return ; //用户取消了更新 
            if( BaseActivity.instance != null ){
                Intent browser = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse( grantCode );
                browser.setData(uri);
                BaseActivity.instance.startActivity( browser );
            }
            return ;
        }
    }

    @Override
    public void onEvent(String eventName, Object object) {
    }

    public final void handleLoginRequest(JSONObject response){
        String type = response.getString("type");
        // 根据 type 执行新的请求
        if( type.equals("login") ){
            // Requests are refused with a message unless the user is logged in.
            if( !BaseActivity.loggedIn ){
                UiUtils.showMessageResource( R.string.each_need_login );
                return ;
            }
            grantCode = response.getString("grant");
            String name = response.getString("name");
            name = UiUtils.getString( R.string.ask_grant_login ).replace("${DEVICENAME}",name);
            UiUtils.showConfirmDialog(null,this,name,1);
        }
    }
}
