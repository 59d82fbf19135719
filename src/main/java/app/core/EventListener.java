/*
 * Callback that EventCenter.dispatch invokes with each subscribed event's name and value.
 */
package app.core;

public interface EventListener {
    
    public void onEvent(String name, Object object);
}
