package app.core;

// 事件的基本信息
public final class EventMessage {
    
    /**
     * onMainThread=true goes through the main-thread handler; false is dispatched on the EventCenter
     * thread.
     */
    public String name;
    public Object value;
    public boolean onMainThread;
    
    public EventMessage(String name, Object value, boolean onMainThread) {
        this.name = name;
        this.value = value;
        this.onMainThread = onMainThread;
    }
}
