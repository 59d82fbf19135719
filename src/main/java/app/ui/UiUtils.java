/*
 * Shared UI helpers that all work through BaseActivity's current instance or context: confirm and
 * message dialogs, toasts, string lookup, path and category labels, login parameters and brand
 * icons. Message and tip helpers show output right away only when TimeUtil.isForeground is true;
 * otherwise they post the text to EventCenter for later handling.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;

import app.core.Config;
import app.core.EventCenter;
import app.core.TimeUtil;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;

public final class UiUtils {

	public static final Integer TYPE_INFO		= 0;
	public static final Integer MODE_BACKUP	= 1;
	public static final Integer MODE_SYNC		= 2;

	public static LinkedList<JSONObject> taskTemplates = null;

	/**
	 * Without an explicit activity, the current BaseActivity instance is used; if there is none,
	 * no dialog is shown and the caller gets no result.
	 */
	public static void showConfirmDialog(Activity activity , OnDialogResultListener caller , String message , int type ){
		if( activity == null) {
			activity = BaseActivity.instance;
		}
		if( activity == null ) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(R.layout.dialog_confirm_box);
		Dialog dialog = builder.create();
		// show comes before findViewById so that the layout given to the builder has been inflated
		// and its views can be found.
		dialog.show();
		TextView messageBox = dialog.findViewById(R.id.message_text);
		// The message is rendered as HTML, so callers may include markup; both button listeners
		// receive the same caller and type.
		messageBox.setText( Html.fromHtml( message, 0 ) );
		messageBox.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START ); 

		Button yesButton = dialog.findViewById( R.id.Yes_Button );
		Button noButton = dialog.findViewById( R.id.No_Button );
        	yesButton.setOnClickListener(new DialogConfirmListener(dialog,caller,type,0)); //再次确认
        	noButton.setOnClickListener(new DialogCancelListener(dialog,caller,type,0)); // 取消
	}


	public static void showMessageBox(String message ){
		if( BaseActivity.instance == null ) return;
		if( TimeUtil.isForeground() ){
        		// 如果活动窗口在前面 可以进行立即提示 否则 进行事件发送 等待唤醒
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.instance);
			builder.setView(R.layout.dialog_message_box);
			Dialog dialog = builder.create();
			dialog.show();
			TextView messageBox = dialog.findViewById(R.id.message_text);
			message = message.replace("\n", "<br>");
			// Text is start-aligned only if a break appears after the first character: "a\nb"
			// becomes "a<br>b" with the break at index 1.
			if(message.indexOf("<br>")>0){
				messageBox.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START ); 
			}
			messageBox.setText( Html.fromHtml( message, 0 ) );
			Button confirmButton = dialog.findViewById( R.id.Yes_Button );
			confirmButton.setOnClickListener( new DismissClickListener(dialog) );
		}else{
			//  非前台自动唤醒
			EventCenter.post( "ShowMessageBox", message,true );
		}
	}

	/**
	 * Returns the channel value from the app's manifest meta-data, or an empty string if the
	 * package lookup fails.
	 */
	public static String getChannelName(){
		Context ctx = BaseActivity.getContext();
	  	String channelName = "";
        	try {
            		PackageManager packageManager = ctx.getPackageManager();
            		ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            		channelName = applicationInfo.metaData.getString("UMENG_CHANNEL");
        	} catch (PackageManager.NameNotFoundException e) {
            		e.printStackTrace();
        	}
        	return channelName;
	}
	
        public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        public static String storagePrefix = "";
        
        /**
         * The storage root is swapped for the internal-disk label: if storagePath were /sdcard,
         * /sdcard/DCIM would become the label followed by /DCIM. Null gives an empty string.
         */
        public static String replaceStoragePaths(String path){
        	if( path == null) return "";
        	String newPath = path.replace(storagePath, getString(R.string.internal_disk)  );
        	// The external prefix is skipped while empty, because replacing an empty string would
        	// insert the label between every character.
        	if( !storagePrefix.isEmpty() )  newPath = newPath.replace(storagePrefix, getString(R.string.external_disk) ); 
        	return newPath;
        }

	/**
	 * 0 and 1 have their own labels; every other value maps to the unknown-category string.
	 */
	public static String getTypeLabel(int category){
		switch(category){
		    case(0):
			return getString(R.string.simple_task);
		    case(1):
			return getString(R.string.backup_task);
		}
		return getString(R.string.unknown_category);
	}
	
    	public static JSONObject buildLoginParams(){
    		JSONObject loginRequest = new JSONObject();
    		loginRequest.put("deviceID",BaseActivity.getAppId());
    		loginRequest.put("loginCode", Config.getString("app.loginCode"));
    		return loginRequest;
    	}

    	public static void showTipResource( @StringRes int id){
		if( BaseActivity.instance == null )return ;
		String message = getString(id);
    		showTip(message);
    	}


    	public static void showTip(String message){
		if( BaseActivity.instance == null )return ;
		
    		if( TimeUtil.isForeground() ){
    			Toast.makeText( BaseActivity.instance, message, Toast.LENGTH_LONG).show();
    		}else{
    			//  当前处于后台，把提示数据放到事件队列中 等待唤醒再处理
                EventCenter.post("ShowTips", message,true);
    		} 
    	}
    	public static void showMessageResource( @StringRes int id){
    		String message = getString(id);
    		showMessageBox(message);
    	}

	public static String getString(@StringRes int messageCode ){
		return BaseActivity.getContext().getString(messageCode);
	}
		
	// 获取手机标志
	public static int getBrandIconRes(String brandName)
	{
		// Matching is exact and case-sensitive, which is why getBrandName lowercases; null and
		// unknown brands fall back to ic_more.
		if( brandName == null ) return R.drawable.ic_more;
		switch(brandName)
		{
			case "xiaomi":
				return R.drawable.ic_xiaomi;
			case "redmi":
				return R.drawable.ic_redmi;
			case "iphone":
				return R.drawable.ic_iphone;
			case "huawei":
				return R.drawable.ic_huawei;
			case "windows":
				return R.drawable.ic_windows;
			case "oppo":
				return R.drawable.ic_oppo;
			case "vivo":
				return R.drawable.ic_vivo;
			case "linux":
				return R.drawable.ic_linux;
		}
		return R.drawable.ic_more;
	}

    	public static String getBrandName(){
    		return Build.BRAND.toLowerCase();
	}
}
