/*
 * Keeps JSON settings files cached in memory and writes changed ones back on a background thread.
 * In a dotted key such as app.autoStart, the first segment picks the file (app.json) and the
 * remaining segments walk nested objects. Readers and setValue share the cached objects under the
 * Config class lock. requestSave queues a file name under lock, and run writes the queued files
 * after a one-second pause. A Config must be constructed, which registers it with EventCenter,
 * before requestSave is called, and it must be started before anything is written.
 */
package app.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 配置管理类。
 * dirtyFiles 保存需存到文件的文件名，这些文件由该线程在约 1 秒后自动保存。
 */
public final class Config
        extends Thread
        implements EventListener {
    
    // 缓存的所有配置文件
    public static final HashMap<String, JSONObject> configs = new HashMap<>();
    
    // 需要保存到文件的文件名列表
    public static final LinkedList<String> dirtyFiles = new LinkedList<>();
    
    /**
     * Monitor shared by requestSave and the save thread; it guards dirtyFiles. run holds it only to
     * wait and to take the queued names, so requestSave never waits for the pause or the writes.
     */
    public final Object lock = new Object();
    
    public Config() {
        setName("Config");
        EventCenter.register("Config", this);
    }
    
    /**
     * A missing file, a missing key or a non-object segment on the path all give 0, so 0 cannot be
     * told apart from an absent setting. For app.disPreMode the loop never runs and the value is
     * read straight from the root of app.json.
     */
    public static synchronized int getInt(String key) {
        String[] arr = key.split("\\.");
        
        JSONObject obj = loadConfig(arr[0]);
        for (int i = 1; i < arr.length - 1; i++) {
            if (!obj.containsKey(arr[i]))
                return 0;
            
            Object next = obj.get(arr[i]);
            if (! (next instanceof JSONObject))
                return 0;
            
            obj = (JSONObject) next;
        }
        
        String name = arr[arr.length - 1];
        if (obj.containsKey(name)) {
            return obj.getIntValue(name);
        }
        
        return 0;
    }
    
    /**
     * Reads field deviceIDList of deviceIDList.json, where ResponseHandler stores the list.
     */
    public static synchronized JSONArray getDeviceIdList() {
        // With this fixed two-segment key, the length check and the loop body never take effect,
        // and the array comes from the file's root object, or null when absent.
        String key = "deviceIDList.deviceIDList";
        
        String[] arr = key.split("\\.");
        
        JSONObject obj = loadConfig(arr[0]);
        
        if (arr.length == 1)
            return null;
        
        for (int i = 1; i < arr.length - 1; i++) {
            if (!obj.containsKey(arr[i]))
                return null;
            
            Object next = obj.get(arr[i]);
            if (! (next instanceof JSONObject))
                return null;
            
            obj = (JSONObject) next;
        }
        
        String name = arr[arr.length - 1];
        if (obj.containsKey(name)) {
            return obj.getJSONArray(name);
        }
        
        return null;
    }
    
    /**
     * Each file is read once and then served from the cache. A null parse result is cached as an
     * empty object. Later calls get the same instance, so setValue changes are seen by the getters
     * and by the save thread. The cache and its objects are read and changed under the Config
     * class lock.
     */
    public static synchronized JSONObject loadConfig(String name) {
        JSONObject obj;
        if (!configs.containsKey(name)) {
            obj = JSON.parseObject(FileUtil.readFile(name + ".json"));
            if (obj == null)
                obj = new JSONObject();
            
            // A name is cached even when its file did not exist, so a later setValue and save
            // creates that file.
            configs.put(name, obj);
        } else {
            obj = configs.get(name);
        }
        
        return obj;
    }
    
    /**
     * Unlike getInt, a one-segment key returns the whole file as JSON text, so an empty file gives
     * "{}". Anything missing along the path gives the empty string, which AutoLogin treats as
     * unset.
     */
    public static synchronized String getString(String key) {
        String[] arr = key.split("\\.");
        
        JSONObject obj = loadConfig(arr[0]);
        
        if (arr.length == 1)
            return obj.toJSONString();
        
        for (int i = 1; i < arr.length - 1; i++) {
            if (!obj.containsKey(arr[i]))
                return "";
            
            Object next = obj.get(arr[i]);
            if (! (next instanceof JSONObject))
                return "";
            
            obj = (JSONObject) next;
        }
        
        String name = arr[arr.length - 1];
        if (obj.containsKey(name)) {
            return obj.getString(name);
        }
        
        return "";
    }
    
    /**
     * Takes only lock, never the Config class lock. A name already queued is skipped, so several
     * changes to one file before the thread wakes lead to one write, and notify wakes run if it
     * waits on an empty queue.
     */
    public static void requestSave(String fileName) {
        Config listener = (Config) EventCenter.getListener("Config");
        synchronized (listener.lock) {
            if (dirtyFiles.contains(fileName)) {
                return;
            }
            
            dirtyFiles.add(fileName);
            listener.lock.notify();
        }
    }
    
    /**
     * Missing intermediate objects are created, so setValue("task.7.x", 1) builds {"7":{"x":1}} in
     * the task file. An existing non-object value on the path makes the cast throw. Only memory
     * changes; requestSave must follow to persist.
     */
    public static synchronized void setValue(String key, Object value) {
        String[] arr = key.split("\\.");
        JSONObject obj = loadConfig(arr[0]);
        
        for (int i = 1; i < arr.length - 1; i++) {
            String subKey = arr[i];
            if (!obj.containsKey(subKey)) {
                obj.put(subKey, new JSONObject());
            }
            
            obj = (JSONObject) obj.get(subKey);
        }
        
        obj.put(arr[arr.length - 1], value);
    }
    
    @Override
    public void onEvent(String name, Object value) {
    }
    
    @Override
    public void run() {
        while (true) {
            try {
                // Waits only while the queue is empty; names already queued go straight to the
                // pause. An interrupt during wait becomes a one-second sleep, and the loop goes
                // on.
                synchronized (lock) {
                    if (dirtyFiles.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Thread.sleep(1000);
                        }
                    }
                }
                
                // The pause lets further requestSave calls join this batch. An interrupt here, or
                // during the sleep in the inner catch, ends the thread.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            
            String[] names;
            synchronized (lock) {
                if (dirtyFiles.isEmpty())
                    continue;
                
                names = dirtyFiles.toArray(new String[0]);
                dirtyFiles.clear();
            }
            
            for (String name : names) {
                String text;
                // The class lock keeps setValue from changing the object while it is serialized,
                // and the write happens outside it so getters are not held up by disk I/O.
                synchronized (Config.class) {
                    text = JSON.toJSONString(loadConfig(name), new SerializerFeature[]{SerializerFeature.PrettyFormat});
                }
                FileUtil.writeFile(name + ".json", text);
            }
        }
    }
}
