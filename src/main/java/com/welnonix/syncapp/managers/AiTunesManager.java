/*
 * Tracks the state of the iTunes library and rebuilds the stored library data whenever it changes.
 * Change events from the monitor reach iTunesLibraryChanged, which uses a one-permit semaphore and
 * managerState to schedule an AiTunesSQLBuilder on the app thread pool. Another change pushes back
 * a pending run, and a change that arrives during a run is flagged. The builder parses the
 * library, reads playlists and the track count through the SQLManager, then restores the permit
 * and either reschedules itself or publishes playlist checkboxes and re-enables syncing. Observers
 * on global events start the monitor once the library is found and allow syncing when iTunes is
 * missing.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.itunesinterop.AiTunes;
import com.welnonix.syncapp.itunesinterop.IHandleiTunesChanges;
import com.welnonix.syncapp.itunesinterop.IMonitoriTunes;
import com.welnonix.syncapp.itunesinterop.IParseiTunes;
import com.welnonix.syncapp.observables.PropertyBag;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.itunesprogress.iTunesProgressMessage;
import com.welnonix.syncapp.syncables.AiTunesPlaylist;
import com.welnonix.syncapp.syncables.AiTunesTrack;
import com.welnonix.syncapp.tasks.TimeUntiliTunesProcessing;
import com.welnonix.syncapp.ui.controls.JCheckBoxAC;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class AiTunesManager extends PropertyBag implements IHandleiTunesChanges {

	private Logger logger = Logger.getLogger(this.getClass());

	// OBSERVERS

	private boolean syncersCanSync = false;
	private LibraryFoundObserver libraryFoundObserver = new LibraryFoundObserver();
	private AiTunesNotInstalledObserver notInstalledObserver = new AiTunesNotInstalledObserver();

	public ITUNES_MANAGER_STATE managerState = ITUNES_MANAGER_STATE.NOTHING;
	/**
	 * One permit: whoever takes it owns the scheduled or running builder, and the builder resets
	 * it to a single permit when it finishes.
	 */
	public Semaphore processingAllowed = new Semaphore(1, true);
	public ScheduledFuture<?> delayedProcessing = null;
	/**
	 * Set when a change arrives while a build holds the permit, so that the builder runs again
	 * once it ends.
	 */
	private boolean changedDuringProcessing = false;

	private SQLManager sqlManager = new SQLManager(true, false, true);

	private String libraryPersistentID = "";
	private String libraryRoot = "xyzzy";// Generally the user's music folder

	private IMonitoriTunes iTunesMonitor = null;

	private ArrayList<JCheckBoxAC> availablePlaylistCheckboxes = new ArrayList<JCheckBoxAC>();

	public AiTunesManager() {
		// When iTunes is already known to be missing, syncing is enabled at once; otherwise the
		// observer waits for that event.
		if (Globals.ITUNES_NOT_INSTALLED == false) {
			Globals.ITUNES_NOT_INSTALLED_EVENT.addObserver(this.notInstalledObserver);
		} else {
			this.managerState = ITUNES_MANAGER_STATE.NOT_INSTALLED;
			this.setSyncersCanSync(true);
		}

		if (Globals.ITUNES_LIBRARY_FOUND == false) {
			Globals.ITUNES_LIBRARY_FOUND_EVENT.addObserver(this.libraryFoundObserver);
		} else {
			// This creates the iTunes Library Monitor and begins monitoring
			startiTunesMonitor();
		}
	}

	/**
	 * Called from the constructor or from the library-found observer; initialScan triggers an
	 * immediate first processing pass through iTunesLibraryChanged(true).
	 */
	public void startiTunesMonitor() {
		this.iTunesMonitor = AiTunes.getMonitoringSuite(this);
		iTunesMonitor.monitoriTunes();
		iTunesMonitor.initialScan();
	}

	public boolean didChangeDuringProcessing() {
		return changedDuringProcessing;
	}

	public void setChangedDuringProcessing(boolean changedDuringProcessing) {
		this.changedDuringProcessing = changedDuringProcessing;
	}

	public SQLManager getSQLManager() {
		return sqlManager;
	}

	public void setSQLManager(SQLManager sql) {
		this.sqlManager = sql;
	}

	public ArrayList<JCheckBoxAC> getAvailablePlaylistCheckboxes() {
		return availablePlaylistCheckboxes;
	}

	public void setAvailablePlaylistCheckboxes(ArrayList<JCheckBoxAC> availablePlaylistCheckboxes) {
		this.availablePlaylistCheckboxes = availablePlaylistCheckboxes;
	}

	public String getLibraryPersistentID() {
		return this.libraryPersistentID;
	}

	public void setLibraryPersistentID(String id) {
		this.libraryPersistentID = id;
	}

	public String getLibraryRoot() {
		return this.libraryRoot;
	}

	public void setLibraryRoot(String dirtyRoot) {
		String root = null;

		if (Globals.IS_WINDOWS) {
			root = dirtyRoot.replace("file://localhost/", "").replace("/", "\\");
		} else {
			root = dirtyRoot.replace("file://localhost/", "").replace("file:///localhost/", "").replace("file:///", "");
		}

		try {
			String[] paths = URLDecoder.decode(root, "UTF-8").split(Globals.IS_WINDOWS ? (Globals.SEPARATOR + "\\") : (Globals.SEPARATOR));

			StringBuilder completeRoot = new StringBuilder();
			for (int i = 0; i < paths.length; i++) {
				if (i == (paths.length - 1)) {
					// skip the last one
				} else {
					// A Windows path starts with its drive letter, with no separator before it.
					completeRoot.append(Globals.IS_WINDOWS && i == 0 ? "" : Globals.SEPARATOR).append(paths[i]);
				}
			}
			completeRoot.append(Globals.SEPARATOR);

			this.libraryRoot = completeRoot.toString();

			logger.info("iTunes Library root: " + this.libraryRoot);
		} catch (UnsupportedEncodingException e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
	}

	public boolean getSyncersCanSync() {
		return syncersCanSync;
	}

	public void setSyncersCanSync(boolean canSync) {
		boolean originalValue = this.syncersCanSync;
		this.syncersCanSync = canSync;

		firePropertyChanged("syncersCanSync", originalValue, this.syncersCanSync);
	}

	public void sendStatusToUi(iTunesProgressMessage message) {
		if (message != null) {
			this.notify("itunesProgress", message);
		}
	}

	/**
	 * Tries four candidates in order: the cached art path, the same path with 2 appended, then
	 * both with Cache replaced by Download. It returns the first file that exists, and when none
	 * exists it returns the last candidate, so callers must still check exists(). A null track
	 * gives null.
	 */
	public File getArtFileForiTunesTrack(AiTunesTrack track) {
		File artLoc = null;

		if (track == null) {
			return artLoc;
		}

		String cachePath = track.getArtLoc().replace("xyzzy", this.getLibraryRoot());
		String cachePath2 = cachePath + "2";
		String downloadPath = cachePath.replace("Cache", "Download");
		String downloadPath2 = downloadPath + "2";

		File cacheArt = new File(cachePath);
		File cacheArt2 = new File(cachePath2);
		File downloadArt = new File(downloadPath);
		File downloadArt2 = new File(downloadPath2);

		if (false == cacheArt.exists()) {
			if (false == cacheArt2.exists()) {
				if (false == downloadArt.exists()) {
					if (false == downloadArt2.exists()) {
						artLoc = downloadArt2;
					} else {
						artLoc = downloadArt2;
					}
				} else {
					artLoc = downloadArt;
				}
			} else {
				artLoc = cacheArt2;
			}
		} else {
			artLoc = cacheArt;
		}

		return artLoc;
	}

	public enum ITUNES_MANAGER_STATE {
		NOTHING, NOT_INSTALLED, MONITORING, WAITING_TO_PROCESS, PROCESSING, WAITING_TO_ALERT_SYNCERS
	};

	@Override
	public void iTunesLibraryChanged(Object event) {
		// A 15-second delay makes a burst of file changes lead to a single rebuild; the initial
		// scan passes true and gets no delay.
		int processCountdown = 15;

		if (event instanceof Boolean) {// this code is invoked presently by the
										// program loading it for the first time
			if ((Boolean) event) {
				processCountdown = 0;
			}
		}

		try {
			logger.info("iTunes Library change detected");
			// A run is already pending: it is cancelled without interrupting and a fresh one is
			// scheduled, so the countdown restarts from the latest change.
			if (this.managerState == ITUNES_MANAGER_STATE.WAITING_TO_PROCESS) {
				logger.info("iTunes Library change detected during waiting period");
				this.delayedProcessing.cancel(false);
				this.delayedProcessing = SyncApp.getThreadPool().schedule(new AiTunesSQLBuilder(this),
						processCountdown * 1000, TimeUnit.MILLISECONDS);
				SyncApp.getThreadPool().execute(new TimeUntiliTunesProcessing(this));
			} else if (this.processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS)) {
				this.delayedProcessing = SyncApp.getThreadPool().schedule(new AiTunesSQLBuilder(this),
						processCountdown * 1000, TimeUnit.MILLISECONDS);
				SyncApp.getThreadPool().execute(new TimeUntiliTunesProcessing(this));
			} else {
				logger.info("iTunes Library change detected during sync");
				this.setChangedDuringProcessing(true);
			}
		} catch (InterruptedException e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
	}

	@Override
	public void iTunesLibraryCreated(Object event) {
		// Intentionally unimplemented
	}

	@Override
	public void iTunesLibraryDeleted(Object event) {
		// Intentionally unimplemented
	}

	private class LibraryFoundObserver implements Observer {
		public void update(Observable obs, Object obj) {
			// Found: stop listening and start monitoring, which also runs the first scan. Not
			// found: disable syncing and keep waiting for a later event.
			if ((Boolean) obj) {
				// remove itunes library found event observer if found
				Globals.ITUNES_LIBRARY_FOUND_EVENT.deleteObserver(libraryFoundObserver);
				startiTunesMonitor();
			} else {
				setSyncersCanSync(false);
			}
		}
	}

	private class AiTunesNotInstalledObserver implements Observer {
		public void update(Observable obs, Object obj) {
			// true means iTunes is not installed
			if ((Boolean) obj) {
				Globals.ITUNES_NOT_INSTALLED_EVENT.deleteObserver(notInstalledObserver);
				managerState = ITUNES_MANAGER_STATE.NOT_INSTALLED;
				setSyncersCanSync(true);
			}
		}
	}

	private class AiTunesSQLBuilder implements Runnable {
		private AiTunesManager iTunesManager;

		public AiTunesSQLBuilder(AiTunesManager iTunesManager) {
			super();
			this.iTunesManager = iTunesManager;
		}

		public void run() {

			// The flag is cleared before parsing so that only changes arriving during this run
			// cause a rerun.
			setChangedDuringProcessing(false);
			managerState = ITUNES_MANAGER_STATE.PROCESSING;

			IParseiTunes parser = AiTunes.getParser(this.iTunesManager);

			// Syncing stays disabled for the whole rebuild; each path below either re-enables it
			// or leaves it off.
			setSyncersCanSync(false);

			try {
				File origLoc = null;
				File copiedLoc = null;
				if (AiTunes.getInteropMode() == AiTunes.iTunesInteropMode.XML) {

					origLoc = new File(Globals.ITUNESLIBRARY);
					copiedLoc = new File(Globals.TEMP_ITUNES_LIB_LOC);

					if (Globals.DEBUG) {
						logger.debug("ATM:ATSB:R:ITLOC:EXISTS:" + origLoc.exists());
						logger.debug("ATM:ATSB:R:ITLOC:CANWRITE:" + origLoc.canWrite());

						logger.debug("ATM:ATSB:R:TEMPITLOC:EXISTS:" + copiedLoc.exists());
						logger.debug("ATM:ATSB:R:TEMPITLOC:CANWRITE:" + copiedLoc.canWrite());
					}

					// In XML mode the library file is copied to a temporary location before
					// parsing, and the copy is deleted after the database has been read.
					FileUtils.copyFile(origLoc, copiedLoc);

				}

				parser.parse();

				getSQLManager().open();
				ArrayList<AiTunesPlaylist> playlists = getSQLManager().getAlliTunesPlaylistsLight();
				int totalNumSongs = getSQLManager().getTotaliTunesTracks();
				getSQLManager().close();

				if (AiTunes.getInteropMode() == AiTunes.iTunesInteropMode.XML) {
					FileUtils.deleteQuietly(copiedLoc);
				}

				// Draining and then releasing leaves exactly one permit whatever the count was, so
				// the next change can schedule a build.
				this.iTunesManager.processingAllowed.drainPermits();

				this.iTunesManager.processingAllowed.release(1);

				// A change arrived during this run, so the permit is taken back and another build
				// is scheduled after Globals.WAIT_AFTER_CHANGE milliseconds. managerState stays
				// PROCESSING and the playlists stay unpublished until that run.
				if (changedDuringProcessing) {
					try {
						if (this.iTunesManager.processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS)) {
							this.iTunesManager.delayedProcessing = SyncApp.getThreadPool().schedule(
									new AiTunesSQLBuilder(this.iTunesManager), Globals.WAIT_AFTER_CHANGE, TimeUnit.MILLISECONDS);
							SyncApp.getThreadPool().execute(new TimeUntiliTunesProcessing(this.iTunesManager));
						}
					} catch (InterruptedException e) {
						logger.error(Utilities.ExceptionLogger(e));
					}
				} else {
					this.iTunesManager.availablePlaylistCheckboxes = new ArrayList<JCheckBoxAC>();

					for (AiTunesPlaylist publishablePlaylist : playlists) {
						this.iTunesManager.availablePlaylistCheckboxes.add(new JCheckBoxAC(publishablePlaylist));
					}

					// An empty library keeps syncing disabled, since the flag was cleared at the
					// start of the run.
					if (totalNumSongs <= 0) {
						logger.warn("The iTunes library has no tracks in it. Won't sync this.");
					} else {
						setSyncersCanSync(true);
					}

					managerState = ITUNES_MANAGER_STATE.MONITORING;
				}

			} catch (IOException ex) {
				// An I/O failure while copying or parsing returns to monitoring with the permit
				// restored, but syncing stays disabled.
				logger.error(Utilities.ExceptionLogger(ex));
				managerState = ITUNES_MANAGER_STATE.MONITORING;
				this.iTunesManager.processingAllowed.drainPermits();
				this.iTunesManager.processingAllowed.release(1);
			} catch (SQLException e) {
				// A database failure does the same and clears the sync flag again.
				logger.error(Utilities.ExceptionLogger(e));
				setSyncersCanSync(false);

				managerState = ITUNES_MANAGER_STATE.MONITORING;
				this.iTunesManager.processingAllowed.drainPermits();
				this.iTunesManager.processingAllowed.release(1);
			}
		}
	}

}
