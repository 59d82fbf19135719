package app.core;

// 事件的基本信息
public final class EventMessage {
    
    /**
     * once=true goes through the main-thread handler; false is dispatched on the EventCenter
     * thread.
     */
    public String name;
    public Object value;
    public boolean once;
    
    public EventMessage(String name, Object value, boolean once) {
        this.name = name;
        this.value = value;
        this.once = once;
    }
}
