package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager2;

import com.welnonix.syncapp.support.Utilities;

import java.nio.file.Path;

import org.apache.log4j.Logger;

/**
 * This is a simple wrapper class to get out of the main thread as fast as possible. The actual walking of the 
 * provided folders is launched into other threads.
 */
public class LaunchWalkers implements Runnable {
    private Logger logger = Logger.getLogger(getClass());
    FolderMonitorManager2 owner;
    public LaunchWalkers(FolderMonitorManager2 owner) { this.owner = owner; }

    @Override
    public void run() {
        try {
            // A transaction is begun here and this method never commits it; the walkers started
            // below carry on the work.
            owner.getSqlManager().beginTransaction();
            owner.setManagerState(FolderMonitorHelper.FolderMonitorManagerState.PROCESSING);

            // Drain folders to walk until we have finished all work, or shutdown has begun.
            while(!owner.getSynchronizer().shouldStopThreads()) {

                // Peek before looping back in to check if we are finished walking
                if(owner.foldersForWalking.isEmpty()) { return; }
                
                String folderToWalk = owner.foldersForWalking.poll();
                // Another thread may take the last folder between the empty check and the poll, so
                // a null just loops back to check again.
                if(folderToWalk == null) { continue; }

                // Kick off a folder walk for each of those storage locations/root folders that we're responsible for;
                // a folder that can't be walked or watched is logged, and the next one still is.
                try {
                    launchWalker(owner, Path.of(folderToWalk));
                } catch (Exception e) {
                    logger.error(Utilities.ExceptionLogger(e));
                }
            }
        } catch (Exception e) {
            logger.error(Utilities.ExceptionLogger(e));
        }
    }


    /**
	 * Set up a folder walking thread for the given root folder, adding the root to the directory watch set.
	 * @param manager This is the FolderMonitorManager2, we need a pointer back to that instance
	 * @param path This is the folder we want to watch
	 */
	public static void launchWalker(FolderMonitorManager2 manager, Path path){
		if(manager==null) throw new IllegalArgumentException("null manager argument");
		if(path==null) throw new IllegalArgumentException("null path argument");

		// launch watcher on root directory:
		manager.watchNewDirectory(path);
		var fWalker = new FolderWalker(manager, path);
		manager.getSynchronizer().execute(fWalker);
	}	
}
