package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager2;

/**
 * Wait until all folder walkers are complete and change-engine is complete
 *
 * Then switch the manager to monitoring and kick off a sync
 */
public class EndOfScan implements Runnable {

    // Access to the calling manager and its mass amount of data
    FolderMonitorManager2 owner;

    /**
     * Constructor
     * @param manager calling manager
     *
     */
    public EndOfScan(FolderMonitorManager2 manager) {
        owner = manager;
    }

    /**
     * Work to do now
     */
    public void run() {
        try {
            // Giving a bit of breathing room
            Thread.sleep(2000);

            // looping until left from this waiting on appropriate conditions
            while (!owner.getSynchronizer().shouldStopThreads()
                && !(owner.folderWalkersAreDone()
                && owner.changeEngineDone()
                && owner.fileProcessingDone())) {
                // Polls every 250 ms until a stop is requested or all the completion checks
                // hold.
                Thread.sleep(250);
            }

            // If application has shutdown, no need to start processing new files
            if (owner.getSynchronizer().shouldStopThreads()) {
                // Leaves without cleanup, state change or sync once threads are told to stop.
                return;
            }

            // Remove any stale records from folder_playlist_track
            owner.getSqlManager().cleanseFolderPlaylistTrackTable();

            // Update the manager's state
            owner.setManagerState(FolderMonitorHelper.FolderMonitorManagerState.MONITORING);

            // Kick off syncer to process all current lists
            owner.getSynchronizer().syncNow();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
