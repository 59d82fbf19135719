/*
 * A ListView that measures itself tall enough to show every row, so it can sit inside a scrolling
 * parent and take its full height instead of scrolling on its own.
 */
package net.evralio.ccnas;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// 不可滚动的ListView
public class NoScrollView extends ListView {
    public NoScrollView(Context context) {
        super(context);
    }
    
    public NoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //重写onMeasure函数中指定控件高度
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
