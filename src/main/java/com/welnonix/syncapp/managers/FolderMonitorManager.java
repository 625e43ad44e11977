/*
 * Watches the configured folders by polling them every second with commons-io observers, turns
 * each file event into a ClassifiedFile through FolderMonitorHelper, and queues it as a
 * ChangedFile for a crawler run on the synchronizer's thread pool. Taking the single permit of
 * processingAllowed is the gate for scheduling a run. start schedules an InitialCrawler at once,
 * while fileChange and catchUp schedule an IntermediateCrawler after a delay, and fileChange
 * pushes that delay back while the state is WAITING_TO_PROCESS. Each scheduling also launches a
 * TimeUntilFolderProcessing task. The queue, state, flags and semaphores are public or exposed
 * through getters so those tasks can share them.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.foldermonitor.ChangedFile;
import com.welnonix.syncapp.managers.foldermonitor.ClassifiedFile;
import com.welnonix.syncapp.managers.foldermonitor.InitialCrawler;
import com.welnonix.syncapp.managers.foldermonitor.IntermediateCrawler;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.tasks.TimeUntilFolderProcessing;

import java.io.File;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

/**
 * Monitors local folders for created, changed and deleted files
 * and schedules crawlers to process them.
 */
public class FolderMonitorManager implements IFolderMonitorManager {

	private Logger logger = Logger.getLogger(getClass());
	private Synchronizer synchronizer = null;
	/**
	 * The constructor links this manager to the synchronizer, opens this server's folder database
	 * and creates its tables before monitoring starts; stop closes it.
	 */
	private SQLManager sqlManager = new SQLManager(false, true, false);
	
	/** folders to monitor */
	public LinkedList<String> foldersToMonitor = new LinkedList<>();
	/** monitored folders */
	private HashMap<String, FileAlterationObserver> faObserverMap = new HashMap<>();
	/** files that have changed, been created or deleted */
	public PriorityBlockingQueue<ChangedFile> filesChangedSinceLastProcess = new PriorityBlockingQueue<>();
	private FileAlterationListener listener = null;
	private FileAlterationMonitor monitor = null;
	/** current state of the FMM */
	public FolderMonitorHelper.FolderMonitorManagerState managerState = FolderMonitorHelper.FolderMonitorManagerState.NOTHING;
	/** permit taken when folder processing is scheduled */
	public Semaphore processingAllowed = new Semaphore(1, true);
	public Semaphore folderWalkerSemaphore = new Semaphore(4, true);
	public Semaphore timeUntilMonitoringAllowed = new Semaphore(1, true);
	/** scheduled folder processing run */
	public ScheduledFuture<?> delayedProcessing = null;
	/** set if files change during processing */
	public boolean changedDuringProcessing = false;
		
	
	/**
	 * Calling getAllFormats here builds the helper's shared combined list, which
	 * FolderMonitorHelper.isAcceptableFile reads when events arrive.
	 */
	String[] formats = FolderMonitorHelper.getAudioFormats();
	String[]  aiffFormats = FolderMonitorHelper.getAiffFormats();
	String[] artFormats = FolderMonitorHelper.getArtFormats();
	String[] playlistFormats = FolderMonitorHelper.getPlaylistFormats();
	String[] allFormats = FolderMonitorHelper.getAllFormats();

	
	public FolderMonitorManager(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
		logger.info("Starting FMM for " + this.synchronizer.getServer().getIpAddress() + " (" + this.synchronizer.getServer().getUDN() + ")");
		// The server's list replaces the empty list the field was initialised with.
		foldersToMonitor = this.synchronizer.getServer().getOtherFoldersToSync();
		sqlManager.link(this.synchronizer);
		sqlManager.openFolderForServer(this.synchronizer.getServer().getUDN());
		sqlManager.createFolderTracksTable();
		sqlManager.createFolderTracksArtTable();
		sqlManager.createFolderPlaylistsTables();
		// Monitoring starts only when the first entry is non-empty; otherwise the state stays
		// NOTHING and no observers are created.
		if (foldersToMonitor.size() > 0 && foldersToMonitor.get(0).length() > 0) {
			start();
		} else {
			managerState = FolderMonitorHelper.FolderMonitorManagerState.NOTHING;
		}
	}
	
	public void permissionsProblemDiscovered() {
		managerState = FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM;
		SyncApp.getFeedbackManager().osPermissionsProblem();
	}
	
	@Override
	public void stop() {
		
		try {
			// cancel(false) lets a crawl that is already running finish; a single try block covers
			// all three steps, so an exception from the first or second skips the rest.
			if (delayedProcessing != null) delayedProcessing.cancel(false);
			if (monitor != null) monitor.stop();
			sqlManager.close();
		} catch (Exception e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
	}
	
	@Override
	public void start() {
		// The poll interval is 1000 ms; the monitor runs on its own thread, so the handlers below
		// call fileChange from that thread.
		monitor = new FileAlterationMonitor(1000);
		listener = new FileAlterationListener() {
			@Override
			public void onDirectoryChange(File directory) {}
			@Override
			public void onDirectoryCreate(File directory) {}
			@Override
			public void onDirectoryDelete(File directory) {
				// A deleted folder no longer exists and, with no dot in its name, classifies as
				// FOLDER and is queued as DELETED.
				ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(directory.toPath().toAbsolutePath());
				if (classifiedFile != null && classifiedFile.isClassified()) {
					fileChange(classifiedFile, FolderMonitorHelper.FileChangeType.DELETED);
				}
			}
			@Override
			public void onFileChange(File file) {
				ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(file.toPath().toAbsolutePath());
				if (classifiedFile != null && classifiedFile.isClassified()) {
					fileChange(classifiedFile, FolderMonitorHelper.FileChangeType.CHANGED);
				}
			}
			@Override
			public void onFileCreate(File file) {
				ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(file.toPath().toAbsolutePath());
				if (classifiedFile != null && classifiedFile.isClassified()) {
					fileChange(classifiedFile, FolderMonitorHelper.FileChangeType.CREATED);
				}
			}
			@Override
			public void onFileDelete(File file) {
				ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(file.toPath().toAbsolutePath());
				if (classifiedFile != null && classifiedFile.isClassified()) {
					fileChange(classifiedFile, FolderMonitorHelper.FileChangeType.DELETED);
				}
			}
			@Override
			public void onStart(FileAlterationObserver observer) {}
			@Override
			public void onStop(FileAlterationObserver observer) {}
		};
		
		// One observer is created per non-empty folder, all sharing the same listener, and each is
		// recorded in faObserverMap under its folder string.
		for (String aFolder : foldersToMonitor) {
			if (aFolder.length() > 0) {
				FileAlterationObserver folderObserver = new FileAlterationObserver(aFolder);
				folderObserver.addListener(listener);
				monitor.addObserver(folderObserver);
				faObserverMap.put(aFolder, folderObserver);
			}
		}
		try {
			// A failed start is only logged; the initial crawl below is still scheduled.
			monitor.start();
		} catch (Exception e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
		
		try {
			// The 1 ms wait makes this close to a non-blocking try; if the permit is already held,
			// no initial crawl is scheduled.
			if (processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS)) {
				// Not ready for syncNow until the crawl ends, even before the crawler has a thread.
				managerState = FolderMonitorHelper.FolderMonitorManagerState.PROCESSING;
				delayedProcessing = synchronizer.getThreadPool().schedule(
						new InitialCrawler(this), 0, TimeUnit.MILLISECONDS);
				synchronizer.getThreadPool().execute(new TimeUntilFolderProcessing(synchronizer, this));			
			}
		} catch (InterruptedException e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
	}
	
	@Override
	public void restart() {
		
	}
	
	@Override
	public void catchUp() {
		// Assumes start() has scheduled a run, because delayedProcessing must not be null here.
		// A pending run holds the permit and, cancelled, can't release it, so it is released here.
		if (delayedProcessing.cancel(false)) {
			processingAllowed.release();
		}
		// The new run waits 2000 ms, shorter than the 15000 ms used for file events.
		try {
			if (processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS)) {
				delayedProcessing = synchronizer.getThreadPool().schedule(
						new IntermediateCrawler(this), 2000, TimeUnit.MILLISECONDS);
				synchronizer.getThreadPool().execute(new TimeUntilFolderProcessing(synchronizer, this));			
			}
		} catch (InterruptedException e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
	}
	
	@Override
	public void fileChange(ClassifiedFile file, FolderMonitorHelper.FileChangeType changeType) {
		// Null or unclassified files are dropped without logging.
		if (file != null && file.isClassified()) {
			logger.info("File " + changeType + " " + file.getFile());
			try {
				ChangedFile changedFile = new ChangedFile(LocalDateTime.now(), file, changeType);
				// Every accepted event is queued first, whatever the scheduling outcome below, so
				// a run that starts later sees it.
				filesChangedSinceLastProcess.add(changedFile);
				// While waiting, each further event cancels the pending run and schedules a fresh
				// one 10 × 1500 = 15000 ms out, so a burst of copies is crawled once after it goes
				// quiet; the permit is not taken again here.
				if (managerState == FolderMonitorHelper.FolderMonitorManagerState.WAITING_TO_PROCESS) {
					logger.info("File " + changeType + " during waiting period");
					delayedProcessing.cancel(false);
					delayedProcessing = synchronizer.getThreadPool().schedule(
							new IntermediateCrawler(this), FolderMonitorHelper.FM_STABLE_SIZE * 1500, TimeUnit.MILLISECONDS);
					synchronizer.getThreadPool().execute(new TimeUntilFolderProcessing(synchronizer, this));
				} else {
					// A new run is scheduled only when the synchronizer is idle or monitoring and
					// the permit is free; if the permit is held, the event just waits in the
					// queue.
					if (synchronizer.syncState == Synchronizer.SYNCHRONIZER_STATE.MONITORING
							|| synchronizer.syncState == Synchronizer.SYNCHRONIZER_STATE.NOTHING) {
						try {
							if (processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS)) {
								delayedProcessing = synchronizer.getThreadPool().schedule(
										new IntermediateCrawler(this), FolderMonitorHelper.FM_STABLE_SIZE * 1500, TimeUnit.MILLISECONDS);
								synchronizer.getThreadPool().execute(new TimeUntilFolderProcessing(synchronizer, this));
							}
						} catch (InterruptedException e) {
							logger.error(Utilities.ExceptionLogger(e));
						}
												
					} else {
						// During a sync in any other state, the event is only flagged, and only
						// when this manager is active, for the running process to check through
						// didChangeDuringProcessing.
						if (managerState != FolderMonitorHelper.FolderMonitorManagerState.NOTHING) {
							logger.info("File " + changeType + " during sync");
							changedDuringProcessing = true;
						}
					}
				}
			} catch (Exception e) {
				logger.warn(String.format("FMM:fC:UHE:%s", Utilities.ExceptionLogger(e)));
			}
		}
	}
	
	@Override
	public boolean didChangeDuringProcessing() { return changedDuringProcessing; }
	@Override
	public void setChangedDuringProcessing(boolean isProcessing) { changedDuringProcessing = isProcessing; }

	@Override
	public Synchronizer getSynchronizer() { return synchronizer; }

	@Override
	public SQLManager getSqlManager() { return sqlManager;	}

	@Override
	public LinkedList<String> getFoldersToMonitor() { return foldersToMonitor; }
	@Override
	public void setFoldersToMonitor(LinkedList<String> foldersToMonitor) { this.foldersToMonitor = foldersToMonitor; }

	@Override
	public FolderMonitorHelper.FolderMonitorManagerState getManagerState() { return managerState; }
	@Override
	public void setManagerState(FolderMonitorHelper.FolderMonitorManagerState managerState) { this.managerState = managerState; }

	@Override
	public Semaphore getProcessingAllowed() { return processingAllowed; }

	@Override
	public Semaphore getTimeUntilMonitoringAllowed() { return timeUntilMonitoringAllowed; }

	@Override
	public ScheduledFuture<?> getDelayedProcessing() { return delayedProcessing; }

	/**
	 * Returns the live queue, so a caller draining it removes the same entries that fileChange
	 * adds.
	 */
	@Override
	public PriorityBlockingQueue<ChangedFile> getChangedFiles() { return filesChangedSinceLastProcess; }

}
