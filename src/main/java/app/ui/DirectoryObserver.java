/*
 * Watches one directory through Android's FileObserver and forwards its events to the
 * DirectoryWatcher in `handler`. Creations and deletions are passed on at once as File objects.
 * Files moved in or finished writing are instead queued as relative paths in the watcher's
 * `pendingPaths`, once they pass the task's file-type filter and the ".cctmp" exclusion. `handler`
 * must be set before watching starts, because `onEvent` uses it without a null check.
 * `pendingPaths` and `selfChanges` are shared with other threads and are always touched under
 * their own monitors.
 */
package app.ui;

import android.os.FileObserver;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

public final class DirectoryObserver extends FileObserver {
    public final String basePath;
    public DirectoryWatcher handler;

    public DirectoryObserver(String path) {
        // The mask also asks for ACCESS and ATTRIB events, but no case below handles them, so they
        // reach `onEvent` and fall through without effect.
        super(path, FileObserver.CREATE | FileObserver.DELETE
                | FileObserver.DELETE_SELF | FileObserver.MOVED_TO
                | FileObserver.MOVED_FROM | FileObserver.CLOSE_WRITE
                | FileObserver.ACCESS | FileObserver.ATTRIB | FileObserver.MOVE_SELF);
        this.basePath = path;
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        // A null path is skipped, as are names starting with a dot, so hidden files never reach
        // the handler.
        if (path != null && !path.startsWith(".")) {

            // Masking with ALL_EVENTS removes flag bits above the event bits, such as the
            // directory flag, so a directory creation still matches the plain CREATE case.
            event &= FileObserver.ALL_EVENTS;
            switch (event) {

                case FileObserver.CREATE:
                    handler.onFileCreated(new File(basePath + "/" + path));
                    break;

                case FileObserver.DELETE:
                case FileObserver.DELETE_SELF:
                case FileObserver.MOVED_FROM:
                    handler.onFileDeleted(new File(basePath + "/" + path));
                    break;

                case FileObserver.MOVED_TO: {
                    // a regular file moved into the folder is queued as changed
                    File file = new File(basePath + "/" + path);
                    String canonicalPath;
                    try {
                        // If the path cannot be resolved, the event is dropped and nothing is
                        // queued.
                        canonicalPath = file.getCanonicalPath();
                    } catch (Exception e) {
                        break;
                    }
                    String relativePath = handler.toRelativePath(canonicalPath);
                    if (handler.task.isFileTypeAllowed(relativePath) && !relativePath.endsWith(".cctmp")) {
                        // Only regular files that still exist are queued, so a directory moved in
                        // is not recorded here.
                        if (file.exists() && file.isFile()) {
                            synchronized (handler.pendingPaths) {
                                // The contains check keeps the list free of duplicates, so
                                // repeated events for one file queue it only once.
                                if (!handler.pendingPaths.contains(relativePath)) {
                                    handler.pendingPaths.add(relativePath);
                                }
                            }
                        }
                    }
                    break;
                }

                // A file closed after writing is queued like a moved-in file, unless the watcher
                // itself caused the write.
                case FileObserver.CLOSE_WRITE: {
                    File file = new File(basePath + "/" + path);
                    String canonicalPath;
                    try {
                        canonicalPath = file.getCanonicalPath();
                    } catch (IOException e) {
                        break;
                    }
                    String relativePath = handler.toRelativePath(canonicalPath);
                    if (handler.task.isFileTypeAllowed(relativePath) && !relativePath.endsWith(".cctmp")) {
                        // paths held in selfChanges are not queued
                        synchronized (handler.selfChanges) {
                            // `selfChanges` is matched against the absolute canonical path, while
                            // `pendingPaths` holds relative paths. Returning here has the same
                            // effect as break.
                            if (handler.selfChanges.contains(canonicalPath)) {
                                return;
                            }
                        }
                        synchronized (handler.pendingPaths) {
                            if (!handler.pendingPaths.contains(relativePath)) {
                                handler.pendingPaths.add(relativePath);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
