/*
 * Watches one side of a sync task, either the source or the target root chosen by type, and
 * records local changes in shared queues. A DirectoryObserver is kept per watched folder, and each
 * observer gets this watcher as its handler. Created folders are queued in pendingPaths. Deletions
 * go to deletedPaths unless their path is in selfChanges, which deleteRecursively fills so that
 * its own deletions are not echoed back. SyncFileTransfer drains pendingPaths, deletedPaths and
 * renamedPaths, and receivePaths adds entries sent by the peer. Each of these collections is
 * locked on itself before it is used.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import app.core.FileUtil;
import app.socket.PacketReader;
import app.socket.PacketWriter;

public final class DirectoryWatcher
{
	public final SyncTask task;
	/**
	 * 1 selects sourcePath and sends to targetDeviceId; any other value selects targetPath and
	 * sends to sourceDeviceId.
	 */
	public final int type;
	public final int channel;

	public final String basePath;
    /**
     * Holds absolute paths that deleteRecursively is about to remove; onFileDeleted consumes a
     * match once and skips syncing it.
     */
    public final HashSet<String> selfChanges = new HashSet<>();
	/**
	 * Keyed by folder path; subfolders are added under their canonical paths, so folder-delete
	 * events, also canonicalised, find their observer here.
	 */
	public final HashMap<String, DirectoryObserver> watchers = new HashMap<>();

	/**
	 * Relative paths queued for transfer, head first; startNextFile pops from the head, and
	 * contains checks keep each path in the queue only once.
	 */
	public final LinkedList<String> pendingPaths = new LinkedList<>();
	/**
	 * Relative paths whose deletion is waiting to be sent; sendDeletions sends the whole set in
	 * one packet and clears it.
	 */
	public final HashSet<String> deletedPaths = new HashSet<>();
	/**
	 * Old relative path mapped to new; sendRenames sends each entry and then removes it.
	 */
	public final HashMap<String, String> renamedPaths = new HashMap<>();

	//进行监控和删除文件
	public DirectoryWatcher(SyncTask task, int type)
	{
		this.task = task;
		this.type = type;

		basePath = type == 1 ? task.sourcePath : task.targetPath;
		// The channel is the other side's device id, where this side's changes are sent.
		channel = type == 1 ? task.targetDeviceId : task.sourceDeviceId;

		// Observers are already running before the constructor returns.
		watchRecursive(basePath);
	}

	public final void stopAllWatchers()
	{
		// Each observer's handler is cleared so that late events no longer reach this watcher.
		for (DirectoryObserver watcher : watchers.values().toArray(new DirectoryObserver[0]))
		{
			watcher.stopWatching();
			watcher.handler = null;
		}
		watchers.clear();
	}

	public final void onFileCreated(File file)
	{
		String path;
		try
		{
			// toRelativePath strips basePath.length()+1 characters, so it gives the right result
			// only when the canonical path starts with basePath and a separator; a path that
			// cannot be resolved drops the event.
			path = file.getCanonicalPath();
		}
		catch (IOException ex)
		{
			return;
		}

		String rel = toRelativePath(path);

		//非法文件类型
		if (!file.isDirectory() && !task.isFileTypeAllowed(rel)) return;

		//临时文件跳过
		if (rel.endsWith(".cctmp")) return;

		//文件被删除
		if (!file.exists()) return;

		//文件：从待删除列表中移除
		if (file.isFile())
		{
			synchronized (deletedPaths)
			{
				if (deletedPaths.contains(rel))
				{
					deletedPaths.remove(rel);
				}
			}

            return;
        }

		// A folder is queued only once; a second event for it returns here, so it is not scanned
		// twice.
		synchronized (pendingPaths)
		{
			if (pendingPaths.contains(rel)) return;
			pendingPaths.add(rel);
		}


		//监听新文件夹
		watchRecursive(path);

		//子文件列表不为空，扫描整个文件夹
		File[] files = file.listFiles();
		if (files != null && files.length > 0)
		{
			scanDirectory(file);
		}
	}

	public final void onFileDeleted(File file)
	{
		//不同步
		if (!task.shouldSyncDelete()) return;

		String path;
		try
		{
			path = file.getCanonicalPath();
		}
		catch (IOException ex)
		{
			return;
		}

		//跳过临时文件
		if (path.endsWith(".cctmp")) return;

		//文件夹删除
		if (watchers.containsKey(path))
		{
			DirectoryObserver watcher = watchers.getOrDefault(path, null);
			if (watcher != null)
			{
				watcher.stopWatching();
				watcher.handler = null;

				watchers.remove(path);
			}
		}

		String rel = toRelativePath(path);

		// Unlike onFileCreated, folders are filtered here too, so a folder without a dot in its
		// relative path is not queued while a type filter is set.
		if (!task.isFileTypeAllowed(rel)) return;

		//自己删除的文件不同步
		synchronized (selfChanges)
		{
			if (selfChanges.contains(path))
			{
				selfChanges.remove(path);
				return;
			}
		}

		//加入待删除列表
		synchronized (deletedPaths)
		{
			deletedPaths.add(rel);
		}
	}

	//转为相对路径
	public final String toRelativePath(String path)
	{
		// Example: basePath "/sdcard/A" and path "/sdcard/A/b/c.txt" give start 10 and the result
		// "b/c.txt"; a path equal to basePath throws StringIndexOutOfBoundsException.
		int start = basePath.length() + 1;
		return path.substring(start);
	}

	//栈方式监听所有文件夹的变化
	public final void watchRecursive(String path)
	{
		//判断当前文件夹是否在监听中
		if (watchers.containsKey(path)) return;

		//获取子文件夹列表
		for (File dir : FileUtil.listSubDirectories(new File(path)))
		{
			try
			{
				//跳过隐藏文件夹
				if (dir.getName().startsWith(".")) continue;
				watchRecursive(dir.getCanonicalPath());
			}
			catch (IOException ignored)
			{
			}
		}

		//监听当前文件夹
		DirectoryObserver watcher = new DirectoryObserver(path);
		watcher.handler = this;
		watchers.put(path, watcher);
		watcher.startWatching();
	}

	//扫描文件夹并发送列表
	public final void scanDirectory(File root)
	{
		// If the peer is not authenticated nothing is sent and nothing is queued, so these files
		// are not resent later by this call.
		if (!DeviceManager.isAuthenticated(channel)) return;

		java.util.Collection<File> files = FileUtil.listFilesRecursive(root);

		LinkedList<File> fileList = new LinkedList<>();

		for (File f : files)
		{
			String path;
            try
            {
                path = f.getCanonicalPath();
            }
            catch (IOException ex)
            {
                System.err.println("读取文件名出错:" + ex.getMessage());
                continue;
            }

			String rel = toRelativePath(path);

			//隐藏文件跳过
			if (f.getName().startsWith(".")) continue;

			//过滤临时文件跳过
			if (rel.endsWith(".cctmp")) continue;

			//非法类型跳过
			if (!task.isFileTypeAllowed(rel)) continue;

			fileList.add(f);

			//文件列表开满，发送出去
			if (fileList.size() >= 100)
			{
				sendFileList(fileList);
				fileList.clear();
			}
		}

		//剩余文件发送出去
		if (!fileList.isEmpty())
		{
			sendFileList(fileList);
		}
	}

	//发送文件列表
	public final void sendFileList(LinkedList<File> files)
	{
		// Packet 10 holds int taskId, byte type, short count, then a relative path string and a
		// long lastModified for each file.
		PacketWriter output = new PacketWriter((byte) 10);
		output.writeInt(task.taskId);
		output.writeByte(type);
		output.writeShort(files.size());

		int start = basePath.length() + 1;

		for (File file : files)
		{
			String path;
			try
			{
				path = file.getCanonicalPath();
			}
			catch (IOException e)
			{
				continue;
			}

			String relPath = path.substring(start);
			long lastModified = file.lastModified();

			output.writeString(relPath);
			output.writeLong(lastModified);
		}

		DeviceManager.sendToDevice(channel, output);
	}

	//来自对方的消息，收到相对路径列表
	public final void receivePaths(PacketReader input)
	{
		// Every string must be read, duplicates included, so the reader stays aligned with the
		// packet's count.
		int count = input.readUnsignedShort();
		synchronized (pendingPaths)
		{
			for (int i = 0; i < count; i++)
			{
				String str = input.readString();

				//不在队列中时加入队列
				if (!pendingPaths.contains(str))
				{
					pendingPaths.addLast(str);
				}
			}
		}
	}

	//删除整个文件夹
	public final void deleteRecursively(String path)
	{
		File dir = new File(path);
		// A path that does not exist returns before it is added to selfChanges.
		if (!dir.exists()) return;

		synchronized (selfChanges)
		{
			// The path is registered before deleting so that the resulting delete event is
			// ignored; the recursive calls re-enter this lock, since synchronized is reentrant,
			// and register each child under its absolute path.
			selfChanges.add(path);
			// In the worst case one path that will not go waits 10 × 200 ms = 2 s, and every stuck
			// descendant adds its own wait.
			for (int i = 0; i < 10; i++)
			{
				//删除子文件
				if (dir.exists())
				{
					if (dir.isDirectory())
					{
						File[] files = dir.listFiles();
						if (files != null && files.length > 0)
						{
							for (File f : files)
							{
								String absolutePath = f.getAbsolutePath();
								deleteRecursively(absolutePath);
							}
						}
					}

					//删除文件或文件夹
					dir.delete();
					FileTransfer.scanMediaFile(path);
				}

				//已删除则跳出
				if (!dir.exists()) break;

				//休眠
				try
				{
					// A path that is still there is tried up to 10 times, 200 ms apart, while the
					// selfChanges lock is held.
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
