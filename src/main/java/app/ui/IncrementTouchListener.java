/*
 * Raises the count in editTextCount by one on press and again on movement, mirroring the decrement
 * listener. It uses the same "dashang" time mark, so both buttons share one throttle.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.core.TimeUtil;
import net.evralio.ccnas.DashangActivity;
import net.evralio.ccnas.R;

public final class IncrementTouchListener implements View.OnTouchListener {
    
    public final DashangActivity activity;

    public IncrementTouchListener(DashangActivity dashangActivity) {
        this.activity = dashangActivity;
    }

    @Override
    public final boolean onTouch(View button, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录下当前时间
                TimeUtil.markTime( "dashang" );
                // Any action other than down or move, including up, returns without changing the
                // field.
                break;
            case MotionEvent.ACTION_MOVE:
                // 每 1秒请求一次
                if( TimeUtil.isRecent( "dashang" , 1 ) ) return false;
                TimeUtil.markTime( "dashang" );
                break;
            default:
                return false;
        }
        //按钮点击事件
        EditText giftEdit = activity.findViewById(R.id.editTextCount);
        // Empty text sets giftCount to 0 instead. "9" becomes "10", and a value that fails to
        // parse is kept as typed. Returning false leaves the event unconsumed.
        String giftText = giftEdit.getText().toString().trim();
        if( giftText.isEmpty() ){
            activity.giftCount = 0;
            return false;
        }
        int gift = 0;
        try{
            gift = Integer.parseInt(giftText);
            giftEdit.setText( String.valueOf(gift+1) );
        }catch(Exception x){ //无效的转换
        }
        return false;
    }
}
