/*
 * Declares the operations shared by folder monitor managers. Lifecycle calls start, stop, restart
 * and catchUp drive the monitoring. fileChange takes a classified change. The getters and setters
 * expose the shared state that worker tasks coordinate through: the change queue, the pending
 * scheduled task, the processing and monitoring semaphores, the manager state and the
 * changed-during-processing flag.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.managers.foldermonitor.ChangedFile;
import com.welnonix.syncapp.managers.foldermonitor.ClassifiedFile;
import com.welnonix.syncapp.support.Synchronizer;

import java.util.LinkedList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;

public interface IFolderMonitorManager
{
	public void stop();
	public void start();
	public void restart();
	public void catchUp();
	/**
	 * Callers pass a file and how it changed. Null or unclassified files may be ignored.
	 */
	public void fileChange(ClassifiedFile changedFileInfo, FolderMonitorHelper.FileChangeType changeType);
	public boolean didChangeDuringProcessing();
	public PriorityBlockingQueue<ChangedFile> getChangedFiles();
	public ScheduledFuture<?> getDelayedProcessing();
	public LinkedList<String> getFoldersToMonitor();
	public FolderMonitorHelper.FolderMonitorManagerState getManagerState();
	public Semaphore getProcessingAllowed();
	public SQLManager getSqlManager();
	public Semaphore getTimeUntilMonitoringAllowed();
	public void setChangedDuringProcessing(boolean changedDuringProcessing);
	public void setFoldersToMonitor(LinkedList<String> foldersToMonitor);
	public void setManagerState(FolderMonitorHelper.FolderMonitorManagerState managerState);
	public Synchronizer getSynchronizer();
}
