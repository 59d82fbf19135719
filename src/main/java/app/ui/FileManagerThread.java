/*
 * Receives every network packet posted as "RevNetData" and routes it to the task it names. Each
 * packet starts with a task id and, in most types, a side byte that selects the target or source
 * object of that task. If the task is unknown, an error packet is sent back instead. Negative
 * types drive the DirectoryWatcher and SyncFileTransfer objects, and positive types 2–10 drive the
 * FileTransfer copy objects. Type 11 removes a task, and type 12 exchanges status; when both ends
 * report 5, it builds the per-device transfer objects. The thread's own loop drives every task's
 * outgoing transfers every five seconds.
 */
package app.ui;

import app.core.EventCenter;
import app.core.EventListener;
import app.socket.PacketReader;
import app.socket.PacketWriter;
import app.socket.TcpClient;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.TaskListActivity;

import java.util.Arrays;

public final class FileManagerThread extends Thread implements EventListener {

    /**
     * Registering and subscribing in the constructor means packets are delivered from the moment
     * the object exists, even before `start()` is called.
     */
    public FileManagerThread() {
        setName("FileManager");
        EventCenter.register("FileManager", this);
        EventCenter.subscribe("RevNetData", "FileManager");
    }

    /**
     * Sends a type 11 packet that carries only the task id. This dispatcher handles an incoming
     * type 11 by removing that task, so a peer running the same code drops the task. A null client
     * is ignored.
     */
    public static void replyError(TcpClient client, int taskId) {
        if (client == null) return;
        PacketWriter writer = new PacketWriter((byte) 11);
        writer.writeInt(taskId);
        client.send(writer);
    }

    //Net packet reader
    @Override
    public void onEvent(String type, Object data) {
        if (!type.equals("RevNetData")) return;

        PacketReader reader = (PacketReader) data;
        // The read position is reset to 0 so the fields below are always read from the start of
        // the payload, wherever earlier reads left it.
        reader.position = 0;
        SyncTask task;

        int taskId, side;
        // side 1 addresses the target end of a task, any other value the source end
        switch (reader.type) {

            // Type -10 hands the rest of the packet, a list of paths, to the chosen side's
            // watcher. If no watcher exists on that side, the packet is dropped without any reply.
            case -10: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    DirectoryWatcher watcher = task.targetWatcher;
                    if (watcher != null) {
                        watcher.receivePaths(reader);
                    }
                } else {
                    DirectoryWatcher watcher = task.sourceWatcher;
                    if (watcher != null) {
                        watcher.receivePaths(reader);
                    }
                }
            }
            break;

            // Type -3 carries one status byte that is passed to the chosen side's
            // SyncFileTransfer.
            case -3: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                int value = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    task.targetTransfer.handleEvent(value);
                } else {
                    task.sourceTransfer.handleEvent(value);
                }
            }
            break;

            case -6: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    task.targetTransfer.completeFile();
                } else {
                    task.sourceTransfer.completeFile();
                }
            }
            break;

            // Progress is refreshed before further chunks are sent, so the next send starts from
            // the updated state.
            case -5: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    SyncFileTransfer transfer = task.targetTransfer;
                    transfer.refreshProgress();
                    transfer.sendChunks();
                } else {
                    SyncFileTransfer transfer = task.sourceTransfer;
                    transfer.refreshProgress();
                    transfer.sendChunks();
                }
            }
            break;

            // Type 2 asks the copy object to make sure a directory exists, with a timestamp passed
            // along.
            case 2: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                String relativePath = reader.readString();
                long time = reader.readLong();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    task.targetCopy.ensureDir(relativePath, time);
                } else {
                    task.sourceCopy.ensureDir(relativePath, time);
                }
            }
            break;

            // Field order is: task id, side, pending count, path, last-modified, size. The pending
            // count is stored on the task whichever side is addressed, and before the file is
            // opened.
            case 3: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                int pendingCount = reader.readInt();
                String relativePath = reader.readString();
                long lastModified = reader.readLong();
                long fileSize = reader.readLong();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                task.copyPendingCount = pendingCount;
                if (side == 1) {
                    task.targetCopy.openFile(relativePath, lastModified, fileSize);
                } else {
                    task.sourceCopy.openFile(relativePath, lastModified, fileSize);
                }
            }
            break;

            case 4: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                int length = reader.readUnsignedShort();
                // Within the argument list, the start index reads the old position and the end
                // index advances it. For example, with position 5 and length 100, bytes 5..104 are
                // copied and position becomes 105. Length is an unsigned short, so a chunk holds
                // at most 65535 bytes.
                byte[] buf = Arrays.copyOfRange(reader.data, reader.position, reader.position += length);
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    task.targetCopy.writeChunk(buf);
                } else {
                    task.sourceCopy.writeChunk(buf);
                }
            }
            break;

            case 5: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    task.targetCopy.cancelFile();
                } else {
                    task.sourceCopy.cancelFile();
                }
            }
            break;

            case 6: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    task.targetCopy.finishFile();
                } else {
                    task.sourceCopy.finishFile();
                }
            }
            break;

            // Type 10 is ignored without an error reply until the task is marked completed. Only
            // then can the copy object request missing files from the packet.
            case 10: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (!task.completed) {
                    break;
                }
                if (side == 1) {
                    task.targetCopy.requestMissingFiles(reader);
                } else {
                    task.sourceCopy.requestMissingFiles(reader);
                }
            }
            break;

            case 9: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                String relativePath = reader.readString();
                String newPath = reader.readString();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                if (side == 1) {
                    task.targetCopy.renameFile(relativePath, newPath);
                } else {
                    task.sourceCopy.renameFile(relativePath, newPath);
                }
            }
            break;

            // Type 8 carries an unsigned-short count followed by that many paths, each deleted
            // recursively on the chosen side.
            case 8: {
                taskId = reader.readInt();
                side = reader.readUnsignedByte();
                int totals = reader.readUnsignedShort();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                for (int i = 0; i < totals; i++) {
                    String path = reader.readString();
                    if (side == 1) {
                        task.targetCopy.deleteRecursive(path);
                    } else {
                        task.sourceCopy.deleteRecursive(path);
                    }
                }
            }
            break;

            // No error is sent for an unknown id here, because `removeTask` simply returns when
            // the id is absent.
            case 11:
                TaskManager.removeTask(reader.readInt(), true);
                break;

            // Type 12 carries the peer's status code and has no side byte.
            case 12:
                taskId = reader.readInt();
                int status = reader.readUnsignedByte();
                if ((task = TaskManager.getTask(taskId)) == null) {
                    replyError(reader.client, taskId);
                    break;
                }
                // While the stored peer status is still 0, this device's own state is sent back
                // first, so the peer learns it too.
                if (task.peerStatus == 0) {
                    TaskManager.sendTaskState(task);
                }
                task.peerStatus = status;
                // Setup continues only once both device ids are set.
                if (task.sourceDeviceId == 0) break;
                if (task.targetDeviceId == 0) break;
                task.getStatusText(task.getStatusCode());
                // When both ends report 5, the task is released and rebuilt. Its old watcher and
                // transfer objects are replaced, and `completed` gates type 10 handling.
                if (task.getStatusCode() == 5 && task.peerStatus == 5) {
                    task.release();
                    task.completed = true;

                    // The source device builds its watcher and sender for backup or sync, but a
                    // copy receiver only for sync. The target builds its watcher and sender only
                    // for sync, but a copy receiver for both modes, so backup flows one way, from
                    // source to target. Objects built on the source use 1, and those on the target
                    // use 2.
                    int myId = BaseActivity.getAppId();
                    if (myId == task.sourceDeviceId) {
                        if (task.mode == UiUtils.MODE_BACKUP || task.mode == UiUtils.MODE_SYNC) {
                            task.sourceWatcher = new DirectoryWatcher(task, 1);
                            task.sourceTransfer = new SyncFileTransfer(task, task.targetDeviceId, 1);
                        }
                        if (task.mode == UiUtils.MODE_SYNC) {
                            task.sourceCopy = new FileTransfer(task.taskId, task.targetDeviceId, 1, task.sourcePath);
                        }
                    }
                    if (myId == task.targetDeviceId) {
                        if (task.mode == UiUtils.MODE_SYNC) {
                            task.targetWatcher = new DirectoryWatcher(task, 2);
                            task.targetTransfer = new SyncFileTransfer(task, task.sourceDeviceId, 2);
                        }
                        if (task.mode == UiUtils.MODE_BACKUP || task.mode == UiUtils.MODE_SYNC) {
                            task.targetCopy = new FileTransfer(task.taskId, task.sourceDeviceId, 2, task.targetPath);
                        }
                    }
                    // The posted task id makes TaskManager scan each new watcher's directory.
                    EventCenter.post("TaskSetup", task.taskId, false);

                    BaseActivity activity = BaseActivity.instance;
                    if (activity instanceof TaskListActivity) {
                        ((TaskListActivity) activity).refreshTaskList();
                    }
                }
                break;

        }
    }

    @Override
    public void run() {
        // Every five seconds, all tasks are walked over an array copy of the map values, so tasks
        // added or removed during the pass do not break the loop. An interrupt ends the whole
        // process.
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                System.exit(1);
                break;
            }

            SyncTask task;
            Object[] list = TaskManager.tasks.values().toArray();
            for (Object o : list) {
                task = (SyncTask) o;
                // Each side's sender runs only while the peer device is authenticated. It sends
                // queued deletions, then renames, then starts the next file, and finally flushes
                // its log.
                if (task.sourceTransfer != null && DeviceManager.isAuthenticated(task.targetDeviceId)) {
                    task.sourceTransfer.sendDeletions();
                    task.sourceTransfer.sendRenames();
                    task.sourceTransfer.startNextFile();
                    task.sourceTransfer.flushLog();
                }
                if (task.targetTransfer != null && DeviceManager.isAuthenticated(task.sourceDeviceId)) {
                    task.targetTransfer.sendDeletions();
                    task.targetTransfer.sendRenames();
                    task.targetTransfer.startNextFile();
                    task.targetTransfer.flushLog();
                }
            }
        }
    }
}
