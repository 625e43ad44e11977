/*
 * Applies one batch of queued file-system changes to the database, then either schedules another
 * pass or hands off to a sync. run drains the owner's changed-file queue into a local list, marks
 * the manager as processing and clears the owner's changedDuringProcessing flag. It then routes
 * each classified entry, by classification (art, music, playlist, folder) and change state, to
 * add, update or delete calls on the owner's SQL manager, and runs the batch. Afterwards it resets
 * the owner's processingAllowed semaphore to one permit. If changedDuringProcessing was set again
 * during the pass, a new crawler is scheduled after a delay; otherwise the manager goes back to
 * monitoring and a sync starts.
 */
package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;
import com.welnonix.syncapp.tasks.TimeUntilFolderProcessing;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Processes the accumulated changes to a monitored directory in one pass.
 */
public class IntermediateCrawler implements Runnable
	{
	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Filled by drainTo, so the owner's queue is emptied at the start of the pass and changes that
	 * arrive later stay queued for a later pass.
	 */
	private ArrayList<ChangedFile> filesToProcess = new ArrayList<ChangedFile>();
	private FolderMonitorManager owner = null;

	public IntermediateCrawler(FolderMonitorManager owner)
		{
		this.owner = owner;
		}

	@Override
	public void run() {
        // If shutdown has begun, then do nothing.
        if (owner.getSynchronizer().shouldStopThreads()){
            // Returning before the drain leaves the queued changes and the manager state as they
            // were.
            return;
        }

		owner.getChangedFiles().drainTo(filesToProcess);
		owner.setManagerState(FolderMonitorHelper.FolderMonitorManagerState.PROCESSING);
		// Cleared before the loop, so only a flag set after this point leads to a follow-up pass
		// below.
		owner.changedDuringProcessing = false;
		for(ChangedFile changedFile : filesToProcess) 
			{
			try 
				{
                // If shutdown has begun, then do nothing.
                if (owner.getSynchronizer().shouldStopThreads()){
                    // Checked on every entry, so shutdown can stop a pass midway; this return also
                    // skips runBatch and the permit reset below.
                    return;
                }

				ClassifiedFile linked = changedFile.getClassifiedFile();
				// Entries with no classification are skipped and never reach the database.
				if(linked == null || !linked.isClassified()) 
					{
					continue;
					}
				logger.info(linked.getFile().toAbsolutePath()+" "+changedFile.getState());
				AFolderMonitorTrack track = null;
				AFolderTrackArt art = null;
				AFolderMonitorPlaylist playlist = null;
				switch(linked.getClassification()) 
					{
					case ART:
						switch (changedFile.getState()) 
						{
						case CHANGED:
							art = FolderMonitorHelper.parseArtFileToArt(linked.getFile());
							// Art is updated in place by location, unlike music and playlists,
							// which are deleted and added again on change.
							owner.getSqlManager().updateFolderTrackArtsByLocation(art);
							break;
						case CREATED:
							art = FolderMonitorHelper.parseArtFileToArt(linked.getFile());
							owner.getSqlManager().addFolderTrackArtToDB(art);
							break;
						case DELETED:
							owner.getSqlManager().deleteFolderTrackArtsByLocationFromDB(linked.getFile().toAbsolutePath());
							break;
						default:
							break;
						}
						art = null;
						break;
					case MUSIC:
						switch (changedFile.getState()) 
						{
						case CHANGED:
							// New tags may give a new sync id: the file's row is replaced.
							track = FolderMonitorHelper.parseFileToTrack(linked.getFile());
							owner.getSqlManager().deleteFolderTrackByLocationFromDB(linked.getFile().toAbsolutePath());
							owner.getSqlManager().addFolderTrackToDB(track, true);
							break;
						case CREATED:
							track = FolderMonitorHelper.parseFileToTrack(linked.getFile());
							owner.getSqlManager().addFolderTrackToDB(track, true);
							break;
						case DELETED:
							owner.getSqlManager().deleteFolderTrackByLocationFromDB(linked.getFile().toAbsolutePath());
							break;
						default:
							break;
						}
						track = null;
						break;
					case PLAYLIST:
						switch (changedFile.getState()) 
						{
						case CHANGED:
							playlist = FolderMonitorHelper.parsePlaylistFileToPlaylist(linked.getFile());
							// The stored playlist is replaced: dropped, then added as a new one.
							owner.getSqlManager().deleteFolderPlaylistByLocationFromDB(linked.getFile().toAbsolutePath());
							owner.getSqlManager().addFolderPlaylistToDB(playlist);
							break;
						case CREATED:
							playlist = FolderMonitorHelper.parsePlaylistFileToPlaylist(linked.getFile());
							owner.getSqlManager().addFolderPlaylistToDB(playlist);
							break;
						case DELETED:
							owner.getSqlManager().deleteFolderPlaylistByLocationFromDB(linked.getFile().toAbsolutePath());
							break;
						default:
							break;
						}
						playlist = null;
						break;
					case FOLDER:
						// Only folder deletions are acted on; created or changed folders are
						// ignored here.
						if(changedFile.getState() == FolderMonitorHelper.FileChangeType.DELETED) 
							{
							owner.getSqlManager().deleteFolderTrackFolderByLocationFromDB(changedFile.getClassifiedFile().getFile().toAbsolutePath());
							}
						break;
					default:
						break;
					}
				} 
			catch(Exception e) 
				{
				// A failure on one file is logged and the loop moves on, so one bad file does not
				// abort the whole pass.
				logger.error(Utilities.ExceptionLogger(e));
				} 
			finally 
				{
				// Yields after every entry, including skipped and failed ones, so other threads
				// get time during long passes.
				Thread.yield();
				}
			}

		// Runs the batched SQL once after the loop; it also runs when no entries were drained.
		owner.getSqlManager().runBatch(false,true);

		// Free the processing thread to accept more changes as they happen
		owner.processingAllowed.drainPermits();
		// drainPermits followed by release(1) leaves exactly one permit whatever the count was;
		// for example 3 permits become 0 and then 1.
		owner.processingAllowed.release(1);
		
		// If shutdown has begun, then do nothing more.
		if(owner.getSynchronizer().shouldStopThreads()) 
			{
			return;
			}

		if(owner.changedDuringProcessing) 
			{
			try 
				{
				// Taking the single permit with a 1 ms timeout lets only one follow-up be
				// scheduled; if the permit is already taken, nothing is scheduled here.
				boolean allowed = owner.processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS);
				if(allowed) 
					{
					// The next pass waits Globals.WAIT_AFTER_CHANGE milliseconds, and its future
					// is kept in owner.delayedProcessing.
					owner.delayedProcessing = owner.getSynchronizer().getThreadPool().schedule(new IntermediateCrawler(owner), Globals.WAIT_AFTER_CHANGE, TimeUnit.MILLISECONDS);
					owner.getSynchronizer().getThreadPool().execute(new TimeUntilFolderProcessing(owner.getSynchronizer(), owner));
					}
				} 
			catch (InterruptedException e) 
				{
				logger.error(Utilities.ExceptionLogger(e));
				}
			} 
		else 
			{
			// Reached only when no change was flagged during the pass; the state field is then set
			// directly before the sync is started.
			owner.getSqlManager().cleanseFolderPlaylistTrackTable();
			owner.managerState = FolderMonitorHelper.FolderMonitorManagerState.MONITORING;
			logger.info("SYNC:NOW:FMM:"+owner.getSynchronizer().getServer().getIpAddress()+":"+owner.getSynchronizer().getServer().getUDN());
			owner.getSynchronizer().syncNow();
			}
		Thread.yield();
		}

	}
