package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager2;

import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * This thread polls watched paths for changes and sends them to the folder monitor manager; a flag
 * manages when to stop checks based on closing the folder monitor manager
 *
 */
public class FileChangeListener implements Runnable {
    // Internal Logging System
    private Logger logger = Logger.getLogger(this.getClass());

    // Manager this is working for
    FolderMonitorManager2 owner;

    public FileChangeListener(FolderMonitorManager2 owner) {
        this.owner = owner;
    }

    /**
     * take watch events and translate them, assigning some credibility, as necessary, to the changes and persist
     * those changes.
     */
    public void run() {
        try {
            logger.info(String.format("FMM:FCH:START:%s", owner.getSynchronizerId()));
            while (!owner.getSynchronizer().shouldStopThreads()) {

                try {
                    // Pull watchEvent from queue
                    WatchKey watchEvent = null;
                    try {
                        // A closed watch service or an interrupt ends the listener; the finally
                        // block still closes the handler.
                        watchEvent = owner.getWatchEvent();
                    } catch (ClosedWatchServiceException e) {
                        logger.warn(String.format("FMM:FCH:WATCHSERVICE:ENDED:%s", owner.getSynchronizerId()));
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // no event ??? ... try again
                    if (watchEvent == null) {
                        continue;
                    }

                    // determine watchEvent -> watched path
                    Path watchedPath = owner.getWatchedPath(watchEvent);

                    // no watched path for event ??? ... do it again
                    if (watchedPath == null) {
                        continue;
                    }

                    // Process the events we can handle
                    for (WatchEvent<?> e : watchEvent.pollEvents()) {
                        WatchEvent.Kind<?> kind = e.kind();

                        // don't care if java can't process a background event.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            // OVERFLOW carries no file context, so it is skipped.
                            continue;
                        }

                        // build a full path to the event file
                        WatchEvent<Path> pathEvent = cast(e);
                        // Event contexts are relative to the watched directory and must be
                        // resolved against it.
                        Path fullPath = watchedPath.resolve(pathEvent.context());

                        // debug logging system
                        logger.info(String.format("FMM:FCH:EVT:%s:%s", e.kind().name(), fullPath.toAbsolutePath()));

                        // the event is a creation event
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(fullPath);
                            if (classifiedFile != null && classifiedFile.isClassified()) {
                                owner.fileChange(classifiedFile, FolderMonitorHelper.FileChangeType.CREATED);
                            }
                        }

                        // the event is a deletion event
                        else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            String extension = FilenameUtils.getExtension(fullPath.toString());
                            // A name without an extension is treated as a directory, so its own watch
                            // is dropped before classification.
                            if (extension == null || extension == "") {
                                owner.dropWatchedPath(fullPath);
                            }
                            ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(fullPath);
                            if (classifiedFile != null && classifiedFile.isClassified()) {
                                owner.fileChange(classifiedFile, FolderMonitorHelper.FileChangeType.DELETED);
                            }
                        }

                        // the event is a file modification event
                        else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            // Excluding directory modifications - folders can be modified without alteration to their internal content
                            String extension = FilenameUtils.getExtension(fullPath.toString());
                            // Only names with an extension are processed, excluding directory
                            // modifications.
                            if (extension != null && extension != "") {
                                ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(fullPath);
                                if (classifiedFile != null && classifiedFile.isClassified()) {
                                    owner.fileChange(classifiedFile, FolderMonitorHelper.FileChangeType.CHANGED);
                                }
                            }
                        }
                    }

                    // Attempt to reclaim control of the watched path
                    boolean valid = watchEvent.reset();
                    // An invalid key means the directory is no longer watchable, so it is dropped.
                    if (!valid) {
                        owner.dropWatchedPath(watchEvent);
                    }
                } finally {
                    Thread.yield();
                }
            }
        } finally {
            // Runs on every exit, including the early returns above.
            owner.closeFileChangeHandler();
        }
    }

    // unchecked warning - generic typing
    @SuppressWarnings("unchecked")
    private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>) event;
    }
}
