/*
 * Sends one side's local changes to the peer on channel, taking work from the DirectoryWatcher
 * that matches type. Renames go one packet each, deletions go as one batch, folders go as a single
 * packet, and files go as a start packet followed by data chunks. Only one file is open at a time,
 * and a non-null inputStream marks it. completeFile or a FUNC_FILEEOF event closes that stream and
 * calls startNextFile again, which repeats until pendingPaths is empty. stats follows the bytes
 * sent for the progress display.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import app.core.EventCenter;
import app.socket.PacketWriter;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;
import net.evralio.ccnas.SyncProcessActivity;

public final class SyncFileTransfer
{
	public final SyncTask task;
	public final int channel;
	public final int type; //1:source 2:target

	public File currentFile;
	/**
	 * While this is non-null, startNextFile refuses to begin another file and sendChunks keeps
	 * reading from it.
	 */
	public FileInputStream inputStream;

	public final SpeedMeter stats = new SpeedMeter();
	/**
	 * Set when a file starts; sendChunks uses it only to shrink the chunk size for files smaller
	 * than 10 KiB.
	 */
	public long fileSize = 0;

	public SyncFileTransfer(SyncTask task, int channel, int type)
	{
		this.task = task;
		this.channel = channel;
		this.type = type;
	}

	/**
	 * One packet 9 per entry with taskId, type, old and new path; only the keys actually sent are
	 * removed afterwards, so entries added during sending stay for the next call.
	 */
	public final void sendRenames()
	{
		DirectoryWatcher fileListManager = getWatcher();
		if (fileListManager == null) return;

		synchronized (fileListManager.renamedPaths)
		{
			if (fileListManager.renamedPaths.isEmpty()) return;
		}

		LinkedList<String> sent = new LinkedList<>();
		for (String key : fileListManager.renamedPaths.keySet())
		{
			String value = fileListManager.renamedPaths.get(key);
			PacketWriter output = new PacketWriter((byte) 9);
			output.writeInt(task.taskId);
			output.writeByte(type);
			output.writeString(key);
			output.writeString(value);
			DeviceManager.sendToDevice(channel, output);
			sent.add(key);
		}

		synchronized (fileListManager.renamedPaths)
		{
			for (String key : sent)
			{
				fileListManager.renamedPaths.remove(key);
			}
		}
	}

	//发送删除文件的命令
	public final void sendDeletions()
	{
		DirectoryWatcher fileListManager = getWatcher();
		if (fileListManager == null) return;

		synchronized (fileListManager.deletedPaths)
		{
			if (fileListManager.deletedPaths.isEmpty()) return;
		}

		PacketWriter output = new PacketWriter((byte) 8);
		output.writeInt(task.taskId);
		output.writeByte(type);

		synchronized (fileListManager.deletedPaths)
		{
			output.writeShort(fileListManager.deletedPaths.size());

			for (String key : fileListManager.deletedPaths)
			{
				output.writeString(key);
			}

			fileListManager.deletedPaths.clear();
		}

		DeviceManager.sendToDevice(channel, output);
	}

	//开始下一个文件的同步
	public final void startNextFile()
	{
		DirectoryWatcher fileListManager = getWatcher();
		if (fileListManager == null) return;

		if (inputStream != null) return;

		String relPath = "";
		long lastModified = 0;

		//循环来避免使用递归跳过文件夹
		for (int i = 0; i < 100; i++)
		{
			synchronized (fileListManager.pendingPaths)
			{
				//队列为空时，结束同步过程
				if (fileListManager.pendingPaths.isEmpty()) return;

				// Entries are relative paths joined to basePath with '/'.
				relPath = fileListManager.pendingPaths.pop();
				String fullPath = fileListManager.basePath + '/' + relPath;
				currentFile = new File(fullPath);
			}

			//路径为空或文件不存在，结束
			if (relPath.isEmpty() || !currentFile.exists())
			{
				currentFile = null;
				return;
			}

			//不在同步文件夹内的路径跳过
			if (!isInsideBase(fileListManager.basePath, currentFile))
			{
				currentFile = null;
				continue;
			}

			//文件夹直接进行同步
			lastModified = currentFile.lastModified();
			if (currentFile.isDirectory())
			{
				// Packet 2 holds taskId, type, the relative path and lastModified.
				PacketWriter output = new PacketWriter((byte) 2);
				output.writeInt(task.taskId);
				output.writeByte(type);
				output.writeString(relPath);
				output.writeLong(lastModified);
				DeviceManager.sendToDevice(channel, output);

				task.appendLog(UiUtils.getString(R.string.sync_file_sync) + currentFile.getName());

				currentFile = null;
				continue;
			}

			break;
		}

		//判断是否找到了同步文件
		if (currentFile == null) return;

		try
		{
			inputStream = new FileInputStream(currentFile);
		}
		catch (FileNotFoundException e)
		{
			// If the file cannot be opened, nothing is sent and currentFile keeps the popped file.
			return;
		}

		fileSize = currentFile.length();
		// Packet 3 holds taskId, type, the pending count, the relative path, lastModified and the
		// size.
		PacketWriter packetWriter = new PacketWriter((byte) 3);
		packetWriter.writeInt(task.taskId);
		packetWriter.writeByte(type);
		// This count is taken after the current file was popped, and it includes queued deletions
		// from both watchers.
		packetWriter.writeInt(task.getPendingCount());
		packetWriter.writeString(relPath);
		packetWriter.writeLong(lastModified);
		packetWriter.writeLong(fileSize);
		DeviceManager.sendToDevice(channel, packetWriter);

		//设置进度
		stats.start(fileSize);
	}

	//判断文件是否位于同步文件夹内
	private static boolean isInsideBase(String basePath, File file)
	{
		try
		{
			String base = new File(basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops "/a/bc" from matching base "/a/b", and the length check
			// rejects the base folder itself.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix) && target.length() > prefix.length();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	//处理事件
	private static final int FUNC_SENDFILE = 0;
	private static final int FUNC_FILEEOF = 1;
	private static final int FUNC_STARTFILE = 2;

	public final void handleEvent(int eventType)
	{
		switch (eventType)
		{
			//发送修改
			case FUNC_SENDFILE:
				sendChunks();
				break;

			//文件传输完成
			case FUNC_FILEEOF:
				// Only an open file is acted on, so a repeated EOF event does nothing. Deletion
				// follows the setting of the task found through TaskManager, not this.task.
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
					}

					SyncTask synctask = TaskManager.getTask(task.taskId);
					String path = currentFile.getAbsolutePath();
					if (synctask != null && synctask.shouldDeleteOnSynced())
					{
						deleteLocalFile(path);
					}

					currentFile = null;
					inputStream = null;
					startNextFile();
				}
				break;

			//对方无法接收（空间不足）：文件保留在本机，不算已同步，开始下一个文件
			case FUNC_STARTFILE:
				reset();
				startNextFile();
				break;
		}
	}

	/**
	 * Each call sends at most one round of chunks, then either packet 6 when the file is read out
	 * or packet 5 when the round's budget is used.
	 */
	public final void sendChunks()
	{
		//判断是否有文件传输任务
		if (inputStream == null)
		{
			if (inputStream == null) return;
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
			}

			PacketWriter output = new PacketWriter((byte) 7);
			DeviceManager.sendToDevice(channel, output);
			return;
		}

		// Chunks are 10 KiB, cut down to fileSize for smaller files: a 3000-byte file is read with
		// one 3000-byte buffer.
		int size = 10 * 1024;
		long length = fileSize;
		// The budget counts requested bytes: 10240 × 103 is the first multiple past 1 MiB, so a
		// round makes up to 103 reads.
		for (int sendSize = 0, r; sendSize < 1024 * 1024; )
		{
			if (size > length)
			{
				size = Math.toIntExact(length);
			}
			sendSize += size;

			byte[] buff = new byte[size];
			try
			{
				// Returns -1 at end of stream, which leads to the end branch below.
				r = inputStream.read(buff);
			}
			catch (IOException ex)
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
					}

					PacketWriter output = new PacketWriter((byte) 7);
					DeviceManager.sendToDevice(channel, output);

				}
				return;
			}

			//读取到了内容
			if (r > 0)
			{
				// Short reads are trimmed so that the packet carries only real bytes; the short
				// length field fits because chunks never exceed 10240 bytes.
				if (r < size)
				{
					buff = Arrays.copyOf(buff, r);
				}

				// Packet 4 holds taskId, type and a short length, followed by the raw bytes added
				// as a chunk.
				PacketWriter output = new PacketWriter((byte) 4);
				output.writeInt(task.taskId);
				output.writeByte(type);
				output.writeShort(buff.length);
				output.chunks.addLast(buff);
				DeviceManager.sendToDevice(channel, output);

				//更新进度
				long sent = buff.length;
				stats.doneBytes += sent;
				stats.pendingBytes += sent;

			}

			//读完了整个文件
			if (r < 1 || 0 == length)
			{
				PacketWriter output = new PacketWriter((byte) 6);
				output.writeInt(task.taskId);
				output.writeByte(type);
				DeviceManager.sendToDevice(channel, output);

				return;
			}
		}

		// The budget ran out before the end of the file; the next chunks are sent on the next
		// FUNC_SENDFILE event.
		PacketWriter output = new PacketWriter((byte) 5);
		output.writeInt(task.taskId);
		output.writeByte(type);
		DeviceManager.sendToDevice(channel, output);
	}

	//完成文件的加入
	public final void completeFile()
	{
		//未初始化直接返回
		if (inputStream == null) return;

		try
		{
			inputStream.close();
		}
		catch (IOException e)
		{
		}

		//删除文件
		SyncTask synctask = TaskManager.getTask(task.taskId);
		String name = currentFile.getName();
		String path = currentFile.getAbsolutePath();
		if (synctask != null && synctask.shouldDeleteOnSynced())
		{
			deleteLocalFile(path);
		}

		currentFile = null;
		inputStream = null;

		//添加日志
		if (synctask != null)
		{
			synctask.appendLog(UiUtils.getString(R.string.sync_file_sync) + name);
		}
		//更新进度条
		refreshProgress();
		startNextFile();
	}

	/**
	 * The watcher whose type matches this side is preferred, because its deleteRecursively
	 * registers the path in selfChanges; otherwise File.delete removes only a file or an empty
	 * folder.
	 */
	public final void deleteLocalFile(String path)
	{
		DirectoryWatcher srcManager = task.sourceWatcher;
		if (srcManager != null && srcManager.type == type)
		{
			srcManager.deleteRecursively(path);
			return;
		}

		DirectoryWatcher tgtManager = task.targetWatcher;
		if (tgtManager != null && tgtManager.type == type)
		{
			tgtManager.deleteRecursively(path);
			return;
		}

		new File(path).delete();
	}

	//获取当前同步管理器
	public final DirectoryWatcher getWatcher()
	{
		// Type 1 gives the source watcher, and anything else gives the target watcher; after
		// SyncTask.release both are null.
		if (type == 1)
			return task.sourceWatcher;
		else
			return task.targetWatcher;
	}

	//刷新日志
	public final void flushLog()
	{
		//日志未修改直接返回
		if (!task.logDirty) return;

		DirectoryWatcher fileListManager = getWatcher();
		// The log is written only once the queue has drained, so files are not rewritten for every
		// transferred file.
		synchronized (fileListManager.pendingPaths)
		{
			if (fileListManager.pendingPaths.isEmpty())
				task.saveLog();
		}
	}

	//刷新进度条
	public final void refreshProgress()
	{
		stats.sample();
		if (BaseActivity.instance instanceof SyncProcessActivity)
		{
			EventCenter.post("UpdateTaskProcess", task.taskId, true);
		}
	}

	//重置同步过程
	public final void reset()
	{
		currentFile = null;
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
			}
			inputStream = null;
		}

		// Resets the progress to zero; closing the stream lets the next startNextFile get past its
		// guard.
		stats.start(0);
	}
}
