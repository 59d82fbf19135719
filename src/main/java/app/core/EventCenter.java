/*
 * Routes named events from posters to registered listeners through one background thread. post
 * creates that thread on demand, appends to eventQueue and wakes it. run pops each message and
 * either dispatches it itself or hands it to the MainThreadEventExecutor handler. subscriptions
 * maps event names to listener names, so a listener must be registered before it subscribes.
 * delayEvent posts later from a Delayer thread and drops repeat requests while one is pending.
 */
package app.core;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public final class EventCenter
        extends Thread
        implements EventListener {
    
    // 所有事件监听器
    public static final HashMap<String, EventListener> listeners = new HashMap<>();
    
    // 事件名 -> 订阅者
    public static final HashMap<String, ArrayList<String>> subscriptions = new HashMap<>();
    
    /**
     * Holds names that have a Delayer running. delayEvent ignores a name already here, so repeated
     * requests within the delay collapse into one post. Guarded by its own monitor.
     */
    public static final LinkedList<String> pendingDelays = new LinkedList<>();
    
    /**
     * Appends and pops happen under the queue's own monitor.
     */
    public final LinkedList<EventMessage> eventQueue = new LinkedList<>();
    /**
     * run holds locker for its whole life except while inside locker.wait, so post can take it to
     * notify only while the thread waits.
     */
    public final Object locker = new Object(); // 附加锁
    
    public EventCenter() {
        setName("EventCenter");
        listeners.put("EventCenter", this);
        
        start();
    }
    
    // 派发事件
    public static void dispatch(EventMessage msg) {
        String name = msg.name;
        
        if (!subscriptions.containsKey(name))
            return;
        
        // Iterates a snapshot, so a subscription made during onEvent does not disturb this loop.
        Object[] targets = subscriptions.get(name).toArray();
        for (Object listenerKey : targets) {
            EventListener listener = getListener((String) listenerKey);
            
            // Listeners run one after another on the calling thread in subscription order, so a
            // slow onEvent delays the later listeners and every queued event behind it.
            listener.onEvent(name, msg.value);
        }
    }
    
    public static void subscribe(String name, String listenerKey) {
        // 检查监听器是否存在 不存在则退出程序
        EventListener listener = EventCenter.getListener(listenerKey);
        // A name with no registered listener ends the process with status 2, which is why the
        // constructors call register before subscribe.
        if (listener == null) {
            System.exit(2);
            return;
        }
        
        // 记录事件的订阅者
        if (!subscriptions.containsKey(name)) {
            subscriptions.put(name, new ArrayList<>());
        }
        
        ArrayList<String> subscribers = subscriptions.get(name);
        // Repeat subscriptions are ignored, so each listener gets an event at most once per
        // dispatch.
        if (!subscribers.contains(listenerKey)) {
            subscribers.add(listenerKey);
        }
    }
    
    public static void delayEvent(String eventName, int timeMs) {
        // The check and the Delayer's addLast both happen under this lock, so two callers cannot
        // both start a Delayer for one name. Two network changes within five seconds thus give one
        // NetStatus post.
        synchronized (pendingDelays) {
            if (pendingDelays.contains(eventName))
                return;
            
            new Delayer(eventName, timeMs);
        }
    }
    
    /**
     * The center is created on first post. onMainThread=true routes the message through the handler
     * registered as MainThreadEventExecutor; otherwise it is dispatched on this thread.
     */
    public static void post(String name, Object value, boolean onMainThread) {
        EventMessage msg = new EventMessage(name, value, onMainThread);
        
        synchronized (EventCenter.class) {
            if (!listeners.containsKey("EventCenter")) {
                new EventCenter();
            }
        }
        
        EventCenter center = (EventCenter) listeners.get("EventCenter");
        
        int size;
        synchronized (center.eventQueue) {
            center.eventQueue.addLast(msg);
            size = center.eventQueue.size();
        }
        // WAITING means run is parked in locker.wait, so a notify is enough and the method
        // returns.
        if (center.getState().equals(Thread.State.WAITING)) {
            synchronized (center.locker) {
                try {
                    center.locker.notify();
                    return;
                } catch (Exception ignore) {
                }
            }
            
        }
        // If this message made the queue non-empty while the thread was not yet waiting, a 1 ms
        // pause lets it reach wait, and it is notified then.
        if (size == 1) {
            // 延迟 1ms 重试
            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (center.getState().equals(Thread.State.WAITING)) {
                synchronized (center.locker) {
                    try {
                        center.locker.notify();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }
    
    // 注册一个事件监听器
    public static void register(String name, EventListener listener) {
        listeners.remove(name);
        listeners.put(name, listener);
    }
    
    @Override
    public void run() {
        synchronized (locker) {
            while (true) {
                
                // 检查事件队列
                EventMessage msg = null;
                // Only the pop is done under the queue monitor; handling happens after release, so
                // posters are not blocked while listeners run.
                synchronized (eventQueue) {
                    if (!eventQueue.isEmpty())
                        msg = eventQueue.pop();
                }
                
                // 队列为空时等待
                if (msg == null) {
                    // An interrupt while waiting leads to a 500 ms sleep and another pass, and a
                    // second interrupt during that sleep ends the loop.
                    try {
                        if (eventQueue.isEmpty())
                            locker.wait(); // 进入休眠等待模式
                    } catch (InterruptedException e) {
                        try {
                            sleep(500);
                        } catch (InterruptedException exception) {
                            break;
                        }
                    }
                }
                
                // 处理取出的事件
                if (msg != null) {
                    if (msg.onMainThread) {
                        // The handler's handleMessage calls dispatch on its looper thread, so
                        // MainThreadEventExecutor must be registered before the first main-thread
                        // post.
                        MainThreadExecutor executor = (MainThreadExecutor) EventCenter.getListener("MainThreadEventExecutor");
                        Message toSub = new Message();
                        toSub.obj = msg;
                        executor.sendMessage(toSub); // Handler 自带消息队列
                    } else {
                        EventCenter.dispatch(msg);
                    }
                }
            }
        }
    }
    
    // 根据监听器名称获取对应实例
    public static EventListener getListener(String name) {
        return listeners.getOrDefault(name, null);
    }
    
    @Override
    public void onEvent(String name, Object value) {
    }
    
    /**
     * One thread per delayed event. After timeMs it posts with a null value and onMainThread=false. The
     * name stays in pendingDelays until after the post.
     */
    public final static class Delayer
            extends Thread {
        
        public final String eventName;
        public final int timeMs;
        public final Object value;
        public final boolean onMainThread;
        
        /**
         * Runs while delayEvent holds pendingDelays, and the name is added before the thread
         * starts, so a later request sees it.
         */
        public Delayer(String eventName, int timeMs) {
            this.timeMs = timeMs;
            this.value = null;
            this.onMainThread = false;
            this.eventName = eventName;
            setName("Delayer_" + eventName);
            
            pendingDelays.addLast(eventName);
            start();
        }
        
        @Override
        public void run() {
            try {
                // An interrupt cuts the wait short and the event is posted early.
                sleep(timeMs);
            } catch (Exception ignored) {
            }
            
            EventCenter.post(eventName, value, onMainThread);
            
            // The name is removed only after post, so requests arriving during the sleep or the
            // post are dropped rather than queued.
            synchronized (pendingDelays) {
                pendingDelays.remove(eventName);
            }
        }
    }
}
