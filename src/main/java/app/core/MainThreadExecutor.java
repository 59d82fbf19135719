package app.core;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Registers as MainThreadEventExecutor, the name EventCenter.run looks up for main-thread events. The
 * handler is bound to the looper of the thread that constructs it.
 */
public final class MainThreadExecutor
        extends Handler
        implements EventListener {
    
    public static final int MSG_DISPATCH = 0;
    
    public MainThreadExecutor() {
        EventCenter.register("MainThreadEventExecutor", this);
    }
    
    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        // msg.obj is the EventMessage placed there by EventCenter.run.
        EventCenter.dispatch((EventMessage) msg.obj);
    }
    
    @Override
    public void onEvent(String name, Object value) {
    }
}
