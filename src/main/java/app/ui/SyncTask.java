/*
 * Holds one sync task's settings, its per-side runtime objects and a rolling HTML log. Paths,
 * device ids, the file-type filter and mode are plain fields, and the per-task flags come from
 * Config keys "task.<id>.…". Each side has a DirectoryWatcher, a SyncFileTransfer and a
 * FileTransfer; release stops, resets or closes them and then drops them. getStatusCode checks the
 * conditions in a fixed priority order, and getStatusText maps the code to a string resource. The
 * UI getters report the source side when it is active and the target side otherwise.
 */
package app.ui;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedList;

import app.core.Config;
import app.core.EventCenter;
import app.core.FileUtil;
import app.core.TimeUtil;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.LogActivity;
import net.evralio.ccnas.R;
import net.evralio.ccnas.SyncProcessActivity;

public final class SyncTask
{
	public String taskName;
	public int taskId;
    public String sourcePath;
    public String targetPath;
    public String fileTypes;
	/**
	 * Both device ids are compared with BaseActivity.getAppId() to decide whether this device
	 * takes part in the task.
	 */
	public int sourceDeviceId;
    public int targetDeviceId;
    public boolean completed = false;

    /**
     * Filled lazily from fileTypes by isFileTypeAllowed and rebuilt only while it is null or
     * empty, so later changes to fileTypes are not picked up once it is filled.
     */
    public LinkedList<String> fileTypeList = new LinkedList<>();
    /**
     * At most 100 HTML lines, oldest first, guarded by its own lock.
     */
    public final LinkedList<String> logLines = new LinkedList<>();
    public boolean logDirty = false;
    public int mode;
    /**
     * While the task is running, 2 and 3 select error texts; release sets it back to 0.
     */
    public int peerStatus = 0;

    public DirectoryWatcher sourceWatcher;
    public DirectoryWatcher targetWatcher;

    public SyncFileTransfer sourceTransfer;
    public SyncFileTransfer targetTransfer;

    public FileTransfer sourceCopy;
    public FileTransfer targetCopy;

    public int copyPendingCount = 0;

    public final void appendLog(String log)
    {
        logDirty = true;
        // Each line is HTML: the time is cut to characters 5 to 18 of the formatted timestamp and
        // shown in green, and the line ends in <br> so that lines can simply be concatenated.
        String line = "<font color=\"#4CAF50\">" + LocalDateTime.now().format(TimeUtil.dateTimeFormatter).substring(5, 19) + "</font>&nbsp;" + log + "<br>";
        synchronized (logLines)
        {
            logLines.addLast(line);
            if (logLines.size() > 100)
            {
                logLines.removeFirst();
            }
        }
        JSONObject output = new JSONObject();
        output.put("taskID", taskId);
        output.put("log", line);
        // Each event is posted only while its screen is the current activity.
        if (BaseActivity.instance instanceof LogActivity)
        {
            EventCenter.post("NewTaskLog", output, true);
        }
        if (BaseActivity.instance instanceof SyncProcessActivity)
        {
            EventCenter.post("UpdateTaskProcess", taskId, true);
        }
    }

    public final void saveLog()
    {
        //日志未修改，直接返回
        if (!logDirty) return;
        // The flag is cleared even when the log is empty and nothing is written.
        logDirty = false;

        if (!logLines.isEmpty())
        {
            // The emptiness check runs outside the lock, but the copy is built under it.
            StringBuilder xb = new StringBuilder();
            synchronized (logLines)
            {
                for (String logLine : logLines)
                {
                    xb.append(logLine);
                }
            }
            String output = xb.toString();
            String logpath = "tasklog_" + taskId + ".log";
            FileUtil.writeFile(logpath, output);
        }
    }

    //过滤同步文件类型
    public final boolean isFileTypeAllowed(String path)
    {
        //任务类型为空直接返回
        if (fileTypes.isEmpty()) return true;

        if (fileTypeList == null || fileTypeList.isEmpty())
        {
            String[] types = fileTypes.split(",");
            fileTypeList = new LinkedList<>(Arrays.asList(types));
        }

        //以点结尾的路径不允许
        if (path.endsWith("."))
        {
            return false;
        }

        //判断后缀名
        int dotIndex = path.lastIndexOf(".");
        if (dotIndex >= 0)
        {
            String ext = path.substring(dotIndex + 1);
            return fileTypeList.contains(ext);
        }

        return false;
    }


    //判断删除或修改是否同步
    public final boolean shouldSyncDelete()
    {
        //出错时允许同步删除
        if (mode == UiUtils.MODE_SYNC) return true;

        // Outside MODE_SYNC, delete sync is on only when the stored flag equals 1.
        return Config.getInt("task." + taskId + ".syncDeleteOperate") == 1;
    }

    //判断文件传输时是否允许移动网络
    public final boolean shouldUseLte()
    {
        //局域网络不使用移动网络
        if (sourceDeviceId == targetDeviceId) return true;

        // Equal device ids on both ends are always allowed, whatever the setting.
        return Config.getInt("task." + taskId + ".lte") == 1;
    }

    //判断成功传输后是否删除文件
    public final boolean shouldDeleteOnSynced()
    {
        //出错时不同步
        if (mode == UiUtils.MODE_SYNC) return false;

        // In MODE_SYNC this is always false; otherwise the stored flag must equal 1.
        return Config.getInt("task." + taskId + ".deleteOnSynced") == 1;
    }

    //获取未完成文件个数
    public final int getPendingCount()
    {
        // Counts queued transfers and deletions on both sides; each lock is taken separately, so
        // the total is not a single snapshot.
        int count = 0;
        if (sourceWatcher != null)
        {
            synchronized (sourceWatcher.pendingPaths)
            {
                count += sourceWatcher.pendingPaths.size();
            }
            synchronized (sourceWatcher.deletedPaths)
            {
                count += sourceWatcher.deletedPaths.size();
            }
        }

        if (targetWatcher != null)
        {
            synchronized (targetWatcher.pendingPaths)
            {
                count += targetWatcher.pendingPaths.size();
            }
            synchronized (targetWatcher.deletedPaths)
            {
                count += targetWatcher.deletedPaths.size();
            }
        }

        return count;
    }

    //释放同步管理器资源
    public final void release()
    {
        // The log is saved first, then observers are stopped before transfers and copies are reset
        // and all references dropped; listeners get TaskRelease last.
        saveLog();

        peerStatus = 0;

        if (sourceWatcher != null)
        {
            sourceWatcher.stopAllWatchers();
        }

        if (targetWatcher != null)
        {
            targetWatcher.stopAllWatchers();
        }

        if (sourceTransfer != null)
        {
            sourceTransfer.reset();
        }

        if (targetTransfer != null)
        {
            targetTransfer.reset();
        }

        if (sourceCopy != null)
        {
            sourceCopy.closeFile();
        }

        if (targetCopy != null)
        {
            targetCopy.closeFile();
        }

        sourceWatcher = null;
        targetWatcher = null;

        sourceTransfer = null;
        targetTransfer = null;

        sourceCopy = null;
        targetCopy = null;

        completed = false;
        copyPendingCount = 0;
        EventCenter.post("TaskRelease", taskId, true);
    }

    //获取复制文件名
    public final String getCopyFileName()
    {
        if (sourceCopy != null && sourceCopy.tempFile != null)
        {
            File tempFile = sourceCopy.tempFile;
            // Removes the ".cctmp" temp suffix to show the real name.
            return tempFile.getName().replace(".cctmp", "");
        }
        else if (targetCopy != null && targetCopy.tempFile != null)
        {
            File tempFile = targetCopy.tempFile;
            return tempFile.getName().replace(".cctmp", "");
        }

        return UiUtils.getString(R.string.sync_no_file);
    }

    //获取传输文件名
    public final String getTransferFileName()
    {
        if (sourceTransfer != null && sourceTransfer.currentFile != null)
        {
            return sourceTransfer.currentFile.getName();
        }

        else if (targetTransfer != null && targetTransfer.currentFile != null)
        {
            return targetTransfer.currentFile.getName();
        }

        return UiUtils.getString(R.string.sync_no_file);
    }

    //获取复制整体进度文本
    public final String getCopyProgress()
    {
        if (sourceCopy != null && sourceCopy.tempFile != null)
        {
            return sourceCopy.stats.getProgressText();
        }

        else if (targetCopy != null && targetCopy.tempFile != null)
        {
            return targetCopy.stats.getProgressText();
        }

        // With no copy in progress, the texts read as finished: "100%" here and "0b/s" for speed.
        return "100%";
    }

    //获取复制速度文本
    public final String getCopySpeed()
    {
        if (sourceCopy != null && sourceCopy.tempFile != null)
        {
            return sourceCopy.stats.speedText;
        }

        else if (targetCopy != null && targetCopy.tempFile != null)
        {
            return targetCopy.stats.speedText;
        }

        return "0b/s";
    }

    //获取传输整体进度文本
    public final String getTransferProgress()
    {
        if (sourceTransfer != null && sourceTransfer.currentFile != null)
        {
            return sourceTransfer.stats.getProgressText();
        }

        else if (targetTransfer != null && targetTransfer.currentFile != null)
        {
            return targetTransfer.stats.getProgressText();
        }

        return "100%";
    }

    //获取传输速度文本
    public final String getTransferSpeed()
    {
        if (sourceTransfer != null && sourceTransfer.currentFile != null)
        {
            return sourceTransfer.stats.speedText;
        }

        else if (targetTransfer != null && targetTransfer.currentFile != null)
        {
            return targetTransfer.stats.speedText;
        }

        return "0b/s";
    }

    //本设备是否为任务的一端
    public final boolean isRelated()
    {
        // True when either end is this device's app id.
        return sourceDeviceId == BaseActivity.getAppId() || targetDeviceId == BaseActivity.getAppId();
    }

    //获取任务状态
    public final int getStatusCode()
    {
        //判断任务上限超限
        if (TaskManager.isTaskCountExceeded()) return 8;

        //判断网络类型
        int myId = BaseActivity.getAppId();
        if (sourceDeviceId != myId && targetDeviceId != myId)
        {
            return 7;
        }
        //判断是否有存储权限
        if (!BaseActivity.hasStoragePermissions())
        {
            return 2;
        }
        String networkType = NetChangeCallback.getNetworkType();
        // An exact string match against the network type label that NetChangeCallback reports for
        // mobile networks.
        if (networkType.equals("移动网络") && !shouldUseLte())
        {
            return 3;
        }

        if (!DeviceManager.isAuthenticated(sourceDeviceId) || !DeviceManager.isAuthenticated(targetDeviceId))
        {
            return 4;
        }

        if (!completed)
        {
            return 5;
        }
        else
        {
            return 6;
        }
    }

    //获取状态文本
    public final String getStatusText(int statusCode)
    {
        // Passing 0 means the code is worked out now; 1, which getStatusCode never returns, can
        // only come from the caller.
        if (statusCode == 0)
        {
            statusCode = getStatusCode();
        }

        int resid = 0;
        switch (statusCode)
        {
            case 1:
                resid = R.string.sync_not_started;
                break;

            case 6:
                resid = R.string.sync_completed;
                break;

            case 5:
                // While running, peerStatus 2 or 3 replaces the running text.
                switch (peerStatus)
                {
                    case 2:
                        resid = R.string.sync_error_2;
                        break;
                    case 3:
                        resid = R.string.sync_error_3;
                        break;
                    default:
                        resid = R.string.sync_running;
                }
                break;

            case 4:
                resid = R.string.sync_pairing;
                break;

            case 8:
                resid = R.string.sync_limit;
                break;

            case 2:
                resid = R.string.sync_storage;
                break;

            case 3:
                resid = R.string.sync_mobile;
                break;

            case 7:
                resid = R.string.sync_unnetwork;
                break;
        }

        // Any code not handled above falls back to the unknown-status text.
        if (resid == 0) resid = R.string.sync_unknow;
        return UiUtils.getString(resid);
    }
}
