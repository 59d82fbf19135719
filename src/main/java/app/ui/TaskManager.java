/*
 * Keeps the registry of sync tasks by id and the set of device ids that share a task with this
 * device. Tasks are built or updated from JSON and reconciled against a full list, so any local
 * task missing from the list is removed. Each task's state is reported to its peer, and removal
 * disconnects peers that no remaining task needs. On "TaskSetup", each watcher's base directory of
 * the named task is scanned.
 */
package app.ui;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import app.core.EventCenter;
import app.core.EventListener;
import app.core.FileUtil;
import app.socket.PacketWriter;
import net.evralio.ccnas.BaseActivity;

public final class TaskManager implements EventListener {

    /**
     * Writes in `createTask` and `removeTask` hold this map's monitor. Readers elsewhere copy its
     * values with `toArray` before iterating.
     */
    public static final HashMap<Integer, SyncTask> tasks = new HashMap<>();
    /**
     * Holds both ends of every task that involves this device, including this device's own id.
     * `removeTask` uses it to decide which peers to disconnect.
     */
    public static final HashSet<Integer> deviceIds = new HashSet<>();

    public TaskManager() {
        EventCenter.register("TaskManager", this);
        EventCenter.subscribe("TaskSetup", "TaskManager");
    }

    /**
     * An existing task object is updated in place, so watchers and transfers already attached to
     * it stay. All descriptive fields are overwritten, and `fileTypeList` is reset to a new empty
     * list.
     */
    public static SyncTask createTask(JSONObject json) {
        int taskId = json.getInteger("taskid");
        int deviceId1 = json.getInteger("deviceID1");
        int deviceId2 = json.getInteger("deviceID2");
        int mode = json.getInteger("mode");
        String taskName = json.getString("taskName");
        String path1 = json.getString("path1");
        String path2 = json.getString("path2");
        String types = json.getString("types");

        SyncTask task = null;
        synchronized (tasks) {
            if (tasks.containsKey(taskId)) {
                task = tasks.get(taskId);
            } else {
                task = new SyncTask();
            }
            // `task` is null here only if the map holds a null value for this id.
            if (task == null) return null;

            task.taskId = taskId;
            task.taskName = taskName;
            task.mode = mode;
            task.sourceDeviceId = deviceId1;
            task.targetDeviceId = deviceId2;
            task.sourcePath = path1;
            task.targetPath = path2;
            task.fileTypes = types;
            task.fileTypeList = new LinkedList<>();
            tasks.put(taskId, task);
        }
        int myId = BaseActivity.getAppId();
        // Device ids are collected only for tasks that involve this device.
        if (deviceId1 == myId || deviceId2 == myId) {
            deviceIds.add(deviceId1);
            deviceIds.add(deviceId2);
        }

        String lines = FileUtil.readFile("tasklog_" + task.taskId + ".log");
        // The saved log replaces `logLines` only when the file has content. An empty read keeps
        // the current lines.
        if (!lines.isEmpty()) {
            String[] items = lines.split("\n");
            task.logLines.clear();
            task.logLines.addAll(Arrays.asList(items));
        }
        // State is sent to the peer every time a task is created or updated.
        sendTaskState(task);
        return task;
    }

    public static boolean hasTaskName(String name) {
        Object[] list = tasks.values().toArray();
        for (Object o : list) {
            if (((SyncTask) o).taskName.equals(name)) return true;
        }
        return false;
    }

    /**
     * The local ids are captured before any task is created, so only older tasks missing from the
     * new array are removed. For example, local {1,2} and array {2,3} update 2, create 3 and
     * remove 1.
     */
    public static void syncTasks(JSONArray json) {
        if (json == null) return;
        Object[] local = TaskManager.tasks.keySet().toArray();
        HashSet<Integer> set = new HashSet<>();
        for (int i = 0; i < json.size(); i++) {
            JSONObject item = json.getJSONObject(i);
            SyncTask task = createTask(item);
            if (task != null) set.add(task.taskId);
        }
        for (Object o : local) {
            int taskId = (int) o;
            if (!set.contains(taskId)) {
                removeTask(taskId, true);
            }
        }
        refreshDeviceIds();
        EventCenter.post("UpdateTaskList", null, true);
    }

    /**
     * Sends a type 12 packet with the task id and status code to whichever end is not this device.
     * FileManagerThread's case 12 reads the same two fields.
     */
    public static void sendTaskState(SyncTask task) {

        PacketWriter writer = new PacketWriter((byte) 12);
        writer.writeInt(task.taskId);
        writer.writeByte(task.getStatusCode());

        if (task.sourceDeviceId == BaseActivity.getAppId()) {
            DeviceManager.sendToDevice(task.targetDeviceId, writer);
        } else {
            DeviceManager.sendToDevice(task.sourceDeviceId, writer);
        }
    }

    /**
     * Returns null when the id is unknown, which callers treat as a missing task.
     */
    public static SyncTask getTask(int taskId) {
        return tasks.getOrDefault(taskId, null);
    }

    /**
     * With taskCount 3, four tasks return true and three return false. With no user info, or no
     * taskCount key, this always returns false.
     */
    public static boolean isTaskCountExceeded() {
        if (BaseActivity.userInfo == null) return false;
        if (!BaseActivity.userInfo.containsKey("taskCount")) return false;
        int taskCount = BaseActivity.userInfo.getInteger("taskCount");
        return tasks.size() > taskCount;
    }

    /**
     * The task is released before it leaves the map. With `hasUpdateDeviceIds` false, `deviceIds`
     * still holds this task's devices, so no peer is disconnected.
     */
    public static void removeTask(int taskId, boolean hasUpdateDeviceIds) {
        synchronized (tasks) {
            if (!tasks.containsKey(taskId)) {
                return;
            }
            SyncTask task = tasks.get(taskId);
            if (task == null) return;

            task.release();
            tasks.remove(taskId);

            // 如果在两个设备之间任务都删除了，则断开该设备的连接
            if (hasUpdateDeviceIds) {
                refreshDeviceIds();
            }

            // Only other devices are ever disconnected, and only when no remaining task lists
            // them.
            if (task.sourceDeviceId != BaseActivity.getAppId())
                if (!deviceIds.contains(task.sourceDeviceId))
                    DeviceManager.disconnectById(task.sourceDeviceId);

            if (task.targetDeviceId != BaseActivity.getAppId())
                if (!deviceIds.contains(task.targetDeviceId))
                    DeviceManager.disconnectById(task.targetDeviceId);
        }
    }

    /**
     * Rebuilds the set from scratch, so ids of removed tasks disappear.
     */
    public static void refreshDeviceIds() {
        deviceIds.clear();
        int myId = BaseActivity.getAppId();
        SyncTask task = null;
        Object[] list = TaskManager.tasks.values().toArray();
        for (Object o : list) {
            task = (SyncTask) o;
            if (task.sourceDeviceId == myId || task.targetDeviceId == myId) {
                deviceIds.add(task.sourceDeviceId);
                deviceIds.add(task.targetDeviceId);
            }
        }
    }

    /**
     * The event data is the task id. Each existing watcher scans from its base path, which picks
     * up files that were there before watching began.
     */
    @Override
    public void onEvent(String type, Object data) {
        if (type.equals("TaskSetup")) {
            SyncTask task = TaskManager.getTask((int) data);
            if (task != null) {
                if (task.sourceWatcher != null) {
                    task.sourceWatcher.scanDirectory(new File(task.sourceWatcher.basePath));
                }
                if (task.targetWatcher != null) {
                    task.targetWatcher.scanDirectory(new File(task.targetWatcher.basePath));
                }
            }
        }
    }
}
