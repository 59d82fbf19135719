/*
 * Writes files that a peer device sends for a sync task into rootDir, and answers each step with a
 * packet on replyTo. A file arrives in order: openFile checks the path and free space and opens a
 * temp stream, writeChunk appends data, and then finishFile renames the temp file into place or
 * closeFile drops it. outStream, tempFile, expectedModified and stats carry that state between
 * calls. The same object also creates, deletes and renames entries, and lists the files the peer
 * should send. Each of those paths must pass isInsideRoot first.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import app.core.EventCenter;
import app.socket.PacketReader;
import app.socket.PacketWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.SelectFileTypeActivity;
import net.evralio.ccnas.SyncProcessActivity;
import net.evralio.ccnas.R;

/**
 * One instance per task and side: taskId keys the task, replyTo is the channel every reply goes
 * to, and transferType is echoed in each reply. At most one incoming file is open at a time, held
 * in outStream and tempFile.
 */
public final class FileTransfer {
   public final int taskId;
   public final int replyTo;
   public final int transferType;
   public final String rootDir;
   public FileOutputStream outStream;
   public File tempFile;
   /**
    * Modification time taken from openFile, in milliseconds as File.setLastModified takes it;
    * finishFile stamps it on the renamed file.
    */
   public long expectedModified;
   /**
    * Extensions that make scanMediaFile notify the media scanner; List.contains matches exactly,
    * so the case must agree.
    */
   public static List<String> scanExts = Arrays.asList(SelectFileTypeActivity.imageExtensions);
   public static List<String> scanExtsExtra = Arrays.asList(SelectFileTypeActivity.videoExtensions);
   /**
    * Byte counts and speed for the current file; start resets it for each file and refreshProgress
    * samples it.
    */
   public final SpeedMeter stats = new SpeedMeter();

   public FileTransfer(int taskId, int channel, int side, String dir) {
      this.taskId = taskId;
      this.replyTo = channel;
      this.transferType = side;
      this.rootDir = dir;
   }

   /**
    * Takes the text after the last dot as the extension, so "/x/a.jpg" gives "jpg". Paths that end
    * in a dot, have no dot, or whose last dot is the first character are skipped.
    */
   public static void scanMediaFile(String filePath) {
      if (!filePath.endsWith(".")) {
         int index = filePath.lastIndexOf(".");
         if (index > 0) {
            ++index;
            String ext = filePath.substring(index);
            if (scanExts.contains(ext) || scanExtsExtra.contains(ext)) {
               // Broadcasts a media-scan request for the file, so the device's media index picks
               // up an image or video that was added or removed.
               Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
               Uri data = Uri.fromFile(new File(filePath));
               intent.setData(data);
               BaseActivity.appContext.sendBroadcast(intent);
            }

         }
      }
   }

   /**
    * Always samples the speed meter, but posts UpdateTaskProcess only while a SyncProcessActivity
    * is the current activity.
    */
   public final void refreshProgress() {
      this.stats.sample();
      if (BaseActivity.instance instanceof SyncProcessActivity) {
         EventCenter.post("UpdateTaskProcess", this.taskId, true);
      }

   }

   /**
    * Reads a count, then that many path and timestamp pairs. Replies with packet -10 naming the
    * paths the peer should send: those absent here or older locally. Paths that escape rootDir are
    * dropped without mention.
    */
   public final void requestMissingFiles(PacketReader reader) {
      int count = reader.readUnsignedShort();
      LinkedList<String> missing = new LinkedList<>();

      for(int i = 0; i < count; ++i) {
         String path = reader.readString();
         long lastModified = reader.readLong();
         File f = new File(this.rootDir + "/" + path);
         if (!this.isInsideRoot(f.getPath())) {
            continue;
         }
         if (f.exists()) {
            // Compares whole seconds, so sub-second drift does not force a resend. Local 5999 ms
            // against remote 6000 ms gives 5 < 6 and is requested; local 5000 against remote 5999
            // gives 5 = 5 and is not.
            if (f.lastModified() / 1000L < lastModified / 1000L) {
               missing.addLast(path);
            }
         }
         else {
            missing.addLast(path);
         }
      }

      PacketWriter buf = new PacketWriter((byte)-10);
      buf.writeInt(this.taskId);
      buf.writeByte(this.transferType);
      // The count fits a short, since it cannot exceed the unsigned-short count read above.
      buf.writeShort(missing.size());
      Iterator<String> iterator = missing.iterator();

      while(iterator.hasNext()) {
         String entry = iterator.next();
         buf.writeString(entry);
      }

      DeviceManager.sendToDevice(this.replyTo, buf);
   }

   /**
    * Deletes a path and everything beneath it, but only while the task still exists. For side 1
    * the source watcher does the work, and nothing is removed if it is absent. For other sides the
    * target watcher does it; without one, this method recurses over the children and then removes
    * the entry itself.
    */
   public final void deleteRecursive(String relativePath) {
      String fullPath = this.rootDir + "/" + relativePath;
      if (!this.isInsideRoot(fullPath)) {
         return;
      }
      SyncTask task = TaskManager.getTask(this.taskId);
      if (task != null) {
         if (this.transferType == 1) {
            if (task.sourceWatcher != null) {
               task.sourceWatcher.deleteRecursively(fullPath);
            }
         }
         else if (task.targetWatcher != null) {
            task.targetWatcher.deleteRecursively(fullPath);
         }
         else {
            File file = new File(fullPath);
            if (file.exists()) {
               if (file.isDirectory()) {
                  File[] children = file.listFiles();
                  if (children != null) {
                     // Each child goes through this method again, so it is rechecked against
                     // rootDir and the task is looked up anew.
                     for (File child : children) {
                        this.deleteRecursive(relativePath + "/" + child.getName());
                     }
                  }
               }

               // Children go first because File.delete cannot remove a non-empty directory. The
               // scan afterwards lets the media index drop a deleted image or video.
               file.delete();
               scanMediaFile(fullPath);
            }

         }
      }
   }

   /**
    * Creates the directory with any missing parents and stamps lastModified, but only if nothing
    * exists at the path yet; an existing directory keeps its own time.
    */
   public final void ensureDir(String relativePath, long lastModified) {
      String fullPath = this.rootDir + "/" + relativePath;
      if (!this.isInsideRoot(fullPath)) {
         return;
      }
      File file = new File(fullPath);
      if (!file.exists()) {
         file.mkdirs();
         file.setLastModified(lastModified);
      }
   }

   /**
    * Aborts the incoming file: closes the stream and deletes the partial temp file, letting a
    * matching watcher do the delete when there is one. The source watcher is used only when the
    * task has a sourceCopy and the watcher's type equals this side. Otherwise the target watcher
    * is used under the same type test, and failing that a plain File.delete.
    */
   public final void closeFile() {
      if (this.outStream != null) {
         try {
            this.outStream.close();
         } catch (IOException e) {
         }

         this.outStream = null;
         if (this.tempFile != null) {
            String tempPath = this.tempFile.getAbsolutePath();
            SyncTask task = TaskManager.getTask(this.taskId);
            DirectoryWatcher sourceWatcher;
            if (task != null && task.sourceCopy != null && (sourceWatcher = task.sourceWatcher) != null && sourceWatcher.type == this.transferType) {
               sourceWatcher.deleteRecursively(tempPath);
            } else {
               DirectoryWatcher targetWatcher;
               if (task != null && (targetWatcher = task.targetWatcher) != null && targetWatcher.type == this.transferType) {
                  targetWatcher.deleteRecursively(tempPath);
               } else {
                  new File(tempPath).delete();
               }
            }
         }
      }

      // Reset whether or not a stream was open, and stats start over with an expected size of
      // zero.
      this.tempFile = null;
      this.stats.start(0L);
   }

   /**
    * Renames only when both paths stay inside rootDir and the old one exists; the result of
    * renameTo is not reported back.
    */
   public final void renameFile(String oldRelativePath, String newRelativePath) {
      String oldFullPath = this.rootDir + "/" + oldRelativePath;
      String newFullPath = this.rootDir + "/" + newRelativePath;
      if (!this.isInsideRoot(oldFullPath) || !this.isInsideRoot(newFullPath)) {
         return;
      }
      File oldFile = new File(oldFullPath);
      File newFile = new File(newFullPath);
      if (oldFile.exists()) {
         oldFile.renameTo(newFile);
      }
   }

   /**
    * Does nothing unless openFile opened a stream that no later close or finish has cleared. A
    * failed write discards the partly received file and answers status 2, so the sender keeps its
    * copy and moves on.
    */
   public final void writeChunk(byte[] data) {
      if (this.outStream != null) {
         try {
            this.outStream.write(data);
            // Both counters grow by the chunk length for SpeedMeter to use.
            this.stats.pendingBytes += data.length;
            this.stats.doneBytes += data.length;
         } catch (IOException e) {
            // closeFile runs before the reply, so the partial temp file is already gone when the
            // sender learns of the failure.
            this.closeFile();
            PacketWriter respBuf = new PacketWriter((byte)-3);
            respBuf.writeInt(this.taskId);
            respBuf.writeByte(this.transferType);
            respBuf.writeByte(2);
            DeviceManager.sendToDevice(this.replyTo, respBuf);
         }
      }

   }

   /**
    * Always replies with status 0 (opened), 1 (out of root, or local copy not older) or 2 (too
    * little space, or no temp file). Data goes to "<path>.cctmp" until finishFile renames it.
    */
   public final void openFile(String relativePath, long modifyTime, long fileSize) {
      String fullPath = this.rootDir + "/" + relativePath;
      PacketWriter respBuf;
      if (!this.isInsideRoot(fullPath)) {
         this.tempFile = null;
         respBuf = new PacketWriter((byte)-3);
         respBuf.writeInt(this.taskId);
         respBuf.writeByte(this.transferType);
         respBuf.writeByte(1);
         DeviceManager.sendToDevice(this.replyTo, respBuf);
         return;
      }
      // tempFile first names the final target so that its age and free space can be checked; it is
      // repointed at the temp file further down.
      this.tempFile = new File(fullPath);
      if (this.tempFile.exists()) {
         // A local copy is overwritten only when it is strictly older, compared in milliseconds;
         // an equal or newer copy answers 1.
         if (this.tempFile.lastModified() < modifyTime) {
            // keep at least 100 MB of free space
            if (this.tempFile.getFreeSpace() - 100 * 1024 * 1024 <= fileSize) {
               this.tempFile = null;
               respBuf = new PacketWriter((byte)-3);
               respBuf.writeInt(this.taskId);
               respBuf.writeByte(this.transferType);
               respBuf.writeByte(2);
               DeviceManager.sendToDevice(this.replyTo, respBuf);
               return;
            }
         } else {
            this.tempFile = null;
            respBuf = new PacketWriter((byte)-3);
            respBuf.writeInt(this.taskId);
            respBuf.writeByte(this.transferType);
            respBuf.writeByte(1);
            DeviceManager.sendToDevice(this.replyTo, respBuf);
            return;
         }
      } else {
         // A new file has no size of its own yet, so the free space is read on the task folder.
         if (new File(this.rootDir).getFreeSpace() - 100 * 1024 * 1024 <= fileSize) {
            this.tempFile = null;
            respBuf = new PacketWriter((byte)-3);
            respBuf.writeInt(this.taskId);
            respBuf.writeByte(this.transferType);
            respBuf.writeByte(2);
            DeviceManager.sendToDevice(this.replyTo, respBuf);
            return;
         }
         // Missing parent folders are created now, so the temp file can be opened beside its
         // target.
         File parentDir = this.tempFile.getParentFile();
         if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
         }
      }
      // finishFile applies this only after a successful open, since it does nothing without a
      // stream.
      this.expectedModified = modifyTime;

      // A temp file that cannot be created is answered like too little space (2).
      int status = 0;
      try {
         // The temp file sits next to its target, so the rename in finishFile stays within one
         // directory.
         this.tempFile = new File(fullPath + ".cctmp");
         this.outStream = new FileOutputStream(this.tempFile);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         this.tempFile = null;
         status = 2;
      }

      respBuf = new PacketWriter((byte)-3);
      respBuf.writeInt(this.taskId);
      respBuf.writeByte(this.transferType);
      respBuf.writeByte(status);
      DeviceManager.sendToDevice(this.replyTo, respBuf);
      // Stats restart with the announced size even when the status is 2.
      this.stats.start(fileSize);
   }

   /**
    * Completes the file in order: closes the stream, renames the temp file to the name without the
    * suffix, stamps expectedModified, answers with packet -6, logs the name to the task, refreshes
    * progress and triggers a media scan. Without an open stream it does nothing and sends nothing.
    */
   public final void finishFile() {
      if (this.outStream != null) {
         try {
            this.outStream.close();
         } catch (IOException e) {
         }

         this.outStream = null;
         String newPath = this.tempFile.getAbsolutePath();
         // strip the ".cctmp" suffix
         newPath = newPath.substring(0, newPath.length() - 6);
         // For "/sd/A/a.jpg.cctmp" this yields "/sd/A/a.jpg".
         File finalFile = new File(newPath);
         this.tempFile.renameTo(finalFile);
         // Stamping after the rename gives the final file the sender's time, which the later
         // timestamp checks in requestMissingFiles and openFile compare against.
         finalFile.setLastModified(this.expectedModified);
         PacketWriter respBuf = new PacketWriter((byte)-6);
         respBuf.writeInt(this.taskId);
         respBuf.writeByte(this.transferType);
         DeviceManager.sendToDevice(this.replyTo, respBuf);
         this.tempFile = null;
         SyncTask task = TaskManager.getTask(this.taskId);
         String fileName = finalFile.getName();
         String logMsg = UiUtils.getString(R.string.recv_file) + fileName;
         if (task != null)
            task.appendLog(logMsg);
         this.refreshProgress();
         scanMediaFile(newPath);
      }

   }

   /**
    * Resolves both paths canonically, folding ".", ".." and symbolic links, and accepts the root
    * itself or anything under it. The separator added to the prefix keeps "/sd/A2" from passing
    * for root "/sd/A". Example: root "/sd/A" with relative "../B/x" resolves to "/sd/B/x" and is
    * refused. An IOException also counts as outside.
    */
   private boolean isInsideRoot(String fullPath) {
      try {
         String base = new File(this.rootDir + "/").getCanonicalPath();
         String target = new File(fullPath).getCanonicalPath();
         String prefix = base.endsWith(File.separator) ? base : base + File.separator;
         return target.equals(base) || target.startsWith(prefix);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Replies with packet -5 and refreshes progress; it neither closes outStream nor touches
    * tempFile.
    */
   public final void cancelFile() {
      PacketWriter respBuf = new PacketWriter((byte)-5);
      respBuf.writeInt(this.taskId);
      respBuf.writeByte(this.transferType);
      DeviceManager.sendToDevice(this.replyTo, respBuf);
      this.refreshProgress();
   }
}
