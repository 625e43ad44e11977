/*
 * Tracks one server's configured media folders and keeps a local SQL store of their tracks, art
 * and playlists in step with the disk. The constructor opens the per-server tables. When folders
 * are configured, it queues them for walking and starts a change listener plus a walker launch.
 * Walkers feed ClassifiedFiles into a bounded queue, which a single registered FileProcessor
 * drains in bulk. Watch events become ChangedFiles, which a delayed FileChangeProcessor handles.
 * processorLock decides which processor of each kind is active, and the processingAllowed permit
 * gates start and catchUp.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.foldermonitor.ChangedFile;
import com.welnonix.syncapp.managers.foldermonitor.ClassifiedFile;
import com.welnonix.syncapp.managers.foldermonitor.FileChangeListener;
import com.welnonix.syncapp.managers.foldermonitor.FileChangeProcessor;
import com.welnonix.syncapp.managers.foldermonitor.FileProcessor;
import com.welnonix.syncapp.managers.foldermonitor.LaunchWalkers;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;
import com.welnonix.syncapp.tasks.TimeUntilFolderProcessing;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FolderMonitorManager2 implements IFolderMonitorManager
{

	private Logger logger = Logger.getLogger(getClass());

	private Synchronizer synchronizer;

	/**
	 * List of the folders we want to monitor for changes.
	 */
	public LinkedList<String> foldersToMonitor = new LinkedList<String>();

	/**
	 * This will hold onto folders we'll be walking.
	 */
	public LinkedBlockingQueue<String> foldersForWalking = new LinkedBlockingQueue<String>();

	/**
	 * The walkers that are currently walking folders, keyed by their id.
	 */
	public ConcurrentHashMap<UUID, Path> registeredWalkers = new ConcurrentHashMap<UUID, Path>();

	/**
	 * filesChangedSinceLastProcess will hold files that changed that haven't yet been reflected in the local DB.
	 */
	public PriorityBlockingQueue<ChangedFile> filesChangedSinceLastProcess = new PriorityBlockingQueue<ChangedFile>();

	/**
	 * Held while a change is queued and its follow-up chosen, so that two changes arriving
	 * together make one decision each.
	 */
	private Object filesChangedLock = new Object();

	/**
	 * The thread that processes the files that haven't yet been classified (and maybe added to our DB).
	 */
	private FileProcessor fileProcessor = null;

	/**
	 * The FileChangeProcessor that has registered itself, or null. While it is set,
	 * startFileChangeProcessor schedules nothing.
	 */
	private FileChangeProcessor changeEngine = null;

	public FolderMonitorHelper.FolderMonitorManagerState managerState = FolderMonitorHelper.FolderMonitorManagerState.NOTHING;

	/**
	 * This semaphore is used to serialize processing and monitoring. We want to make sure that
	 * when we're processing files for the DB that we're not also monitoring for changes.
	 */
	public Semaphore processingAllowed = new Semaphore(1, true);
	/**
	 * Fair semaphore with four permits, public so that other classes can take them.
	 */
	public Semaphore folderWalkerSemaphore = new Semaphore(4, true);
	public Semaphore timeUntilMonitoringAllowed = new Semaphore(1, true);

	/**
	 * Holds either the walker launch from start or the pending change processor. stop and
	 * startFileChangeProcessor cancel whatever it points to.
	 */
	public ScheduledFuture<?> delayedProcessing = null;
	public ScheduledFuture<?> delayedChangeProcessing = null;

	public boolean changedDuringProcessing = false;

	String[] formats = FolderMonitorHelper.getAudioFormats();
	String[] aiffFormats = FolderMonitorHelper.getAiffFormats();
	String[] artFormats = FolderMonitorHelper.getArtFormats();
	String[] playlistFormats = FolderMonitorHelper.getPlaylistFormats();

	String allFormats[] = FolderMonitorHelper.getAllFormats();

	private SQLManager sqlManager = new SQLManager(false, true, false);

	////////////////////////////////////////////////////////////////////////////////
	// Thread related variables
	////////////////////////////////////////////////////////////////////////////////
	private WatchService watcher;
	private ConcurrentHashMap<WatchKey, Path> watchKeys = new ConcurrentHashMap<WatchKey, Path>();
	/**
	 * Milliseconds that getWatchEvent waits for a signalled key before returning null.
	 */
	private static long WATCH_SERVICE_POLLING_PERIOD = 10;
	private static int FILE_PROCESS_MAX = 10000;
	/**
	 * 10000 - (int)(10000 * .10) = 10000 - 1000 = 9000. addClassifiedFileForProcessing waits while
	 * more than 9000 files are queued.
	 */
	private static int FILE_PROCESS_THRESHOLD = FILE_PROCESS_MAX - (int)((double)FILE_PROCESS_MAX * .10);
	private FileChangeListener fileChangeHandler = null;

	private LinkedBlockingQueue<ClassifiedFile> safeFilesToProcess = new LinkedBlockingQueue<ClassifiedFile>();
	/**
	 * Guards fileProcessor and changeEngine, together with the scheduling that depends on them
	 * being null.
	 */
	private Object processorLock = new Object();

	public static final int PROCESSING_CHUNK_SIZE = 1000;

	////////////////////////////////////////////////////////////////////////////////
	// Counters for progress reporting
	////////////////////////////////////////////////////////////////////////////////
	private int totalDiscoveredMusicFiles = 0;
	private int totalDiscoveredArtFiles = 0;
	private int totalDiscoveredPlaylistFiles = 0;
	private int totalProcessedMusicFiles = 0;
	private int totalProcessedArtFiles = 0;
	private int totalProcessedPlaylistFiles = 0;

	public FolderMonitorManager2(Synchronizer sync)
	{
		this.synchronizer = sync;
		try
		{
			// If this fails, the error is only logged and watcher stays null.
			watcher = FileSystems.getDefault().newWatchService();
		}
		catch (IOException e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
		logger.info("Starting FMM for " + this.synchronizer.getServer().getIpAddress() + " (" + this.getSynchronizerId() + ")");

		// Replaces the empty list from the field initializer with the server's folder list.
		foldersToMonitor = this.synchronizer.getServer().getOtherFoldersToSync();
		this.sqlManager.openFolderForServer(getSynchronizerId());
		this.sqlManager.createFolderTracksTable();
		this.sqlManager.createFolderTracksArtTable();
		this.sqlManager.createFolderPlaylistsTables();

		// Work starts only when the list has an entry and its first entry is not an empty string;
		// otherwise the state is set to NOTHING.
		if (foldersToMonitor.size() > 0 && foldersToMonitor.get(0).length() > 0)
		{
			this.foldersForWalking.addAll(foldersToMonitor);
			this.start();
		}
		else
		{
			setManagerState(FolderMonitorHelper.FolderMonitorManagerState.NOTHING);
		}
	}

	public void registerWalker(UUID id, Path p)
	{
		this.registeredWalkers.put(id, p);
	}

	public void unregisterWalker(UUID id)
	{
		this.registeredWalkers.remove(id);
	}

	/**
	 * Cancels the watch on the key's folder and on every watched folder below it.
	 */
	public void dropWatchedPath(WatchKey key)
	{
		// The key must be present in watchKeys. An unknown key makes get return null here.
		Path baseFolder = this.watchKeys.get(key).toAbsolutePath();
		Set<Map.Entry<WatchKey, Path>> entrySet  = this.watchKeys.entrySet();
		for (Map.Entry<WatchKey, Path> e : entrySet)
		{
			// Path.startsWith compares whole name elements, so /music/a matches /music/a/b but not
			// /music/ab. Removing through the entry set is allowed while iterating a
			// ConcurrentHashMap.
			if (e.getValue().toAbsolutePath().startsWith(baseFolder))
			{
				e.getKey().cancel();
				entrySet.remove(e);
			}
		}
	}

	/**
	 * Drops the watch on this folder, if it has one, as dropWatchedPath(WatchKey) does.
	 */
	public void dropWatchedPath(Path folder)
	{
		for (Map.Entry<WatchKey, Path> e : this.watchKeys.entrySet())
		{
			// Matches the stored path exactly, with no conversion to an absolute path, and acts
			// only on the first match.
			if (e.getValue().equals(folder))
			{
				dropWatchedPath(e.getKey());
				return;
			}
		}
	}

	public Path getWatchedPath(WatchKey key)
	{
		return this.watchKeys.get(key);
	}

	public WatchKey getWatchEvent() throws InterruptedException, ClosedWatchServiceException
	{
		WatchKey key;
		key = this.watcher.poll(WATCH_SERVICE_POLLING_PERIOD, TimeUnit.MILLISECONDS);
		return key;
	}

	public void watchNewDirectory(Path dir)
	{
		try
		{
			// A registration covers only this directory, so each subfolder needs its own call.
			WatchKey key = dir.register(this.watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
			this.watchKeys.put(key, dir);
		}
		catch (IOException e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
	}

	private void startFileChangeProcessor(long delay)
	{
		synchronized(processorLock)
		{
			if (this.changeEngine == null)
			{
				// Cancelling the pending run before rescheduling pushes the run back on each
				// change. A change at 0 s schedules a run for 15 s; another change at 10 s moves
				// it to 25 s. cancel(false) leaves a task that is already running alone.
				if (this.delayedProcessing != null) this.delayedProcessing.cancel(false);
				this.delayedProcessing = this.synchronizer.getThreadPool().schedule(new FileChangeProcessor(this), delay, TimeUnit.MILLISECONDS);
				this.synchronizer.getThreadPool().execute(new TimeUntilFolderProcessing(this.synchronizer, this));
			}
		}
	}

	private void startFileProcessor(long delay)
	{
		synchronized(processorLock)
		{
			if (this.fileProcessor == null)
			{
				// Several runs may be scheduled before one registers. registerFileProcessor keeps
				// only the first, so the field, not the scheduling, marks the active processor.
				this.synchronizer.getThreadPool().schedule(new FileProcessor(this), delay, TimeUnit.MILLISECONDS);
			}
		}
	}

	public boolean fileProcessingDone()
	{
		synchronized(processorLock)
		{
			return this.fileProcessor == null;
		}
	}

	public void registerFileProcessor(FileProcessor processor)
	{
		synchronized(processorLock)
		{
			if (processor == null) return;
			if (this.fileProcessor == null) this.fileProcessor = processor;
		}
	}

	public void unregisterFileProcessor(FileProcessor processor)
	{
		synchronized(processorLock)
		{
			if (processor == null) return;
			if (this.fileProcessor == null) return;
			// Clears the field only when the caller is the registered processor, so a late
			// duplicate cannot clear another one's slot.
			if (this.fileProcessor.getId() == processor.getId()) this.fileProcessor = null;
		}
	}

	public boolean changeEngineDone()
	{
		synchronized(processorLock)
		{
			return this.changeEngine == null;
		}
	}

	public void registerFileChangeProcessor(FileChangeProcessor processor)
	{
		synchronized(processorLock)
		{
			if (processor == null) return;
			if (this.changeEngine == null) this.changeEngine = processor;
		}
	}

	public void unregisterFileChangeProcessor(FileChangeProcessor processor)
	{
		synchronized(processorLock)
		{
			if (processor == null) return;
			if (this.changeEngine == null) return;
			if (this.changeEngine.getId() == processor.getId()) this.changeEngine = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// File Processor (i.e. the piece that actually adds items to the server
	// database)
	////////////////////////////////////////////////////////////////////////////////

	public void addClassifiedFileForProcessing(ClassifiedFile fileToProcess)
	{
		/*
		 * We don't want to process too many files at once. At 10% below FILE_PROCESS_MAX,
		 * we'll stop adding things to the queue and let the FileProcessor run.
		 */
		while (!this.getSynchronizer().shouldStopThreads() && this.safeFilesToProcess.size() > FILE_PROCESS_THRESHOLD)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}

		if (this.getSynchronizer().shouldStopThreads()) return;

		// The file is always queued, but it is counted and the processor is started only in
		// PROCESSING or MONITORING. In other states it waits for catchUp or a later addition.
		this.safeFilesToProcess.add(fileToProcess);

		/*
		 * If we're processing or monitoring, we need to kick off the FileProcessor to get this
		 * file in the db.
		 */
		if (this.managerState == FolderMonitorHelper.FolderMonitorManagerState.PROCESSING || this.managerState == FolderMonitorHelper.FolderMonitorManagerState.MONITORING)
		{
			/*
			 * Update status accounting
			 */
			switch(fileToProcess.getClassification())
			{
			case ART:
				totalDiscoveredArtFiles++;
				break;
			case MUSIC:
				totalDiscoveredMusicFiles++;
				break;
			case PLAYLIST:
				totalDiscoveredPlaylistFiles++;
				break;
			default:
				break;
			}

			this.startFileProcessor(1000);
		}
	}

	/**
	 * This method gets called from a file processor to grab the next set of files.
	 */
	public ArrayList<ClassifiedFile> getNextFileSetToProcess()
	{
		return getNextFileSetToProcess(FILE_PROCESS_MAX);
	}

	/**
	 * Drains every queued file, regardless of numFilesToPull.
	 */
	public ArrayList<ClassifiedFile> getNextFileSetToProcess(int numFilesToPull)
	{
		ArrayList<ClassifiedFile> nextFiles = new ArrayList<ClassifiedFile>();
		// Moves every queued file into the list in one call and leaves the queue empty.
		this.safeFilesToProcess.drainTo(nextFiles);
		return nextFiles;

	}

	public boolean folderWalkersAreDone()
	{
		// True only when no folder waits in the queue and no walker is registered.
		return this.foldersForWalking.isEmpty() && this.registeredWalkers.isEmpty();
	}

	public void addFolderTrackToDB(UUID threadId, AFolderMonitorTrack fileInfo)
	{
		this.getSqlManager().addFolderTrackToDB(fileInfo);
		this.totalProcessedMusicFiles++;
		// The last two numbers are processed and discovered counts for this kind; "5:20" means 5
		// of 20 discovered tracks are stored.
		this.logger.info(String.format("FMM:FP:TRACK:%s:%s:%s:%d:%d", this.getSynchronizerId(), threadId, fileInfo.getFileLoc(), this.totalProcessedMusicFiles, this.totalDiscoveredMusicFiles));
	}

	public void addFolderTrackArtToDB(UUID threadId, AFolderTrackArt fileInfo)
	{
		this.getSqlManager().addFolderTrackArtToDB(fileInfo);
		this.totalProcessedArtFiles++;
		this.logger.info(String.format("FMM:FP:ART:%s:%s:%s:%d:%d", this.getSynchronizerId(), threadId, fileInfo.getFileLoc(), this.totalProcessedArtFiles, this.totalDiscoveredArtFiles));
	}

	public void addFolderPlaylistToDB(UUID threadId, AFolderMonitorPlaylist fileInfo)
	{
		this.getSqlManager().addFolderPlaylistToDB(fileInfo);
		this.totalProcessedPlaylistFiles++;
		this.logger.info(String.format("FMM:FP:PLAYLIST:%s:%s:%s:%d:%d", this.getSynchronizerId(), threadId, fileInfo.getRealPath(), this.totalProcessedPlaylistFiles, this.totalDiscoveredPlaylistFiles));
	}

	public void removeFileFromDB(ClassifiedFile file)
	{
		// FOLDER removal exists only here; other classifications are ignored.
		switch(file.getClassification())
		{
		case ART:
			this.getSqlManager().deleteFolderTrackArtsByLocationFromDB(file.getFile());
			break;
		case MUSIC:
			this.getSqlManager().deleteFolderTrackByLocationFromDB(file.getFile());
			break;
		case PLAYLIST:
			this.getSqlManager().deleteFolderPlaylistByLocationFromDB(file.getFile());
			break;
		case FOLDER:
			this.getSqlManager().deleteFolderTrackFolderByLocationFromDB(file.getFile());
			break;
		default:
			break;
		}
	}

	/**
	 * If we discover a permissions problem while processing/monitoring, we set the state to
	 * PERMISSIONS_PROBLEM and report it.
	 */
	public void permissionsProblemDiscovered()
	{
		this.setManagerState(FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM);
		SyncApp.getFeedbackManager().osPermissionsProblem();
	}

	@Override
	public void stop()
	{
		try
		{
			// Cancels a scheduled walker launch or change run that has not yet started.
			if (this.delayedProcessing != null) this.delayedProcessing.cancel(false);

			sqlManager.close();
		}
		catch(Exception e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
	}

	@Override
	public void start()
	{
		// The listener starts before the permit check, so changes are still caught when walking is
		// skipped.
		fileChangeHandler = new FileChangeListener(this);
		this.getSynchronizer().execute(fileChangeHandler);

		try
		{
			// Proceeds only if the single permit is free within 1 ms; otherwise start launches no
			// walkers.
			if (processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS))
			{
				// Stored in delayedProcessing so that stop and startFileChangeProcessor can cancel
				// it.
				delayedProcessing = this.synchronizer.getThreadPool().schedule(new LaunchWalkers(this), 0, TimeUnit.MILLISECONDS);
				this.synchronizer.getThreadPool().execute(new TimeUntilFolderProcessing(this.synchronizer, this));
			}
		}
		catch (InterruptedException e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
	}

	@Override
	public void restart()
	{
	}

	@Override
	public void catchUp()
	{
		try
		{
			// Starts the processor after 2 s, and only if the permit can be taken.
			if (processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS))
			{
				this.startFileProcessor(2000);
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void fileChange(ClassifiedFile changedFileInfo, FolderMonitorHelper.FileChangeType changeType)
	{
		if (changedFileInfo == null) return;
		// Unclassified files are not media this class tracks, so they are dropped before logging
		// or queueing.
		if (!changedFileInfo.isClassified()) return;

		logger.info("File " + changeType + " " + changedFileInfo.getFile());

		try
		{
			synchronized (filesChangedLock)
			{
				ChangedFile changedFile = new ChangedFile(LocalDateTime.now(), changedFileInfo, changeType);
				filesChangedSinceLastProcess.add(changedFile);
				// WAITING_TO_PROCESS, or a synchronizer that is MONITORING or idle, schedules a
				// change run in 15 s. With a sync running, only the flag is set. A manager in
				// MONITORING during a sync just queues the change.
				if (managerState == FolderMonitorHelper.FolderMonitorManagerState.WAITING_TO_PROCESS)
				{
					logger.info("File " + changeType + " during waiting period");
					startFileChangeProcessor(15000);
				}
				else if (synchronizer.syncState == Synchronizer.SYNCHRONIZER_STATE.MONITORING || synchronizer.syncState == Synchronizer.SYNCHRONIZER_STATE.NOTHING)
				{
					startFileChangeProcessor(15000);
				}
				else if (managerState != FolderMonitorHelper.FolderMonitorManagerState.MONITORING)
				{
					// A sync is running; remember the change for later
					logger.info("File " + changeType + " during sync");
					this.changedDuringProcessing = true;
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public boolean didChangeDuringProcessing()
	{
		return changedDuringProcessing;
	}

	@Override
	public void setChangedDuringProcessing(boolean changedDuringProcessing)
	{
		this.changedDuringProcessing = changedDuringProcessing;
	}

	@Override
	public Synchronizer getSynchronizer()
	{
		return synchronizer;
	}

	public String getSynchronizerId()
	{
		// Returns the server's UDN, or an empty string when the synchronizer or server is missing.
		// It serves as the table key and as the log identifier.
		Synchronizer sync = this.getSynchronizer();
		if (sync != null)
		{
			Server server = sync.getServer();
			if (server != null) return server.getUDN();
		}
		return "";
	}

	@Override
	public SQLManager getSqlManager()
	{
		return sqlManager;
	}

	@Override
	public LinkedList<String> getFoldersToMonitor()
	{
		return foldersToMonitor;
	}

	@Override
	public void setFoldersToMonitor(LinkedList<String> foldersToMonitor)
	{
		this.foldersToMonitor = foldersToMonitor;
	}

	@Override
	public FolderMonitorHelper.FolderMonitorManagerState getManagerState()
	{
		return managerState;
	}

	@Override
	public void setManagerState(FolderMonitorHelper.FolderMonitorManagerState managerState)
	{
		// Logs each transition as old->new for this server.
		logger.debug(String.format("FMM:SMS:%s:%s->%s", this.getSynchronizerId(), this.managerState, managerState));
		this.managerState = managerState;
	}

	@Override
	public Semaphore getProcessingAllowed()
	{
		return processingAllowed;
	}

	@Override
	public Semaphore getTimeUntilMonitoringAllowed()
	{
		return this.timeUntilMonitoringAllowed;
	}

	@Override
	public ScheduledFuture<?> getDelayedProcessing()
	{
		return delayedProcessing;
	}

	@Override
	public PriorityBlockingQueue<ChangedFile> getChangedFiles()
	{
		return filesChangedSinceLastProcess;
	}

	public void closeFileChangeHandler()
	{
		// Only drops the reference; the listener task itself is not stopped here.
		this.fileChangeHandler = null;
	}
}
