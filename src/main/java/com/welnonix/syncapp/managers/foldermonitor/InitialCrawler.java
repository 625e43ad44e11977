/*
 * Runs the first full scan for FolderMonitorManager. It sets the PROCESSING state and begins a
 * transaction. It then starts one FolderCrawler per non-empty monitored folder, with at most
 * maxRunningWalkers running at once. It waits for them all to finish and then runs the SQL batch.
 * runningWalkersCount, guarded by folderWalkersLock, is shared with the crawlers, which also add
 * to fileCount and may set PERMISSIONS_PROBLEM. Afterwards processingAllowed is reset to one
 * permit. If the owner saw changes during the scan, an IntermediateCrawler is scheduled; otherwise
 * the playlist track table is cleaned, the state becomes MONITORING and a sync is requested.
 */
package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.tasks.TimeUntilFolderProcessing;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class InitialCrawler implements Runnable
{
    private Logger logger = Logger.getLogger(getClass());
    /**
     * Crawlers increment this once per parsed track; the total is logged at the end.
     */
    int fileCount = 0;
    private int maxRunningWalkers = 4;
    /**
     * This count is raised here before each launch and lowered in each crawler's finally block,
     * both under folderWalkersLock.
     */
    int runningWalkersCount = 0;
    Object folderWalkersLock = new Object();
    FolderMonitorManager owner = null;


    public InitialCrawler(FolderMonitorManager owner) { this.owner = owner; }


    /**
     * Called by a crawler that hits "operation not permitted"; every crawler checks this state and
     * terminates.
     */
    public void permissionsProblemDiscovered() { owner.managerState = FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM; }

    @Override
    public void run()
    {
        // On the changed-during-processing path, the state stays PROCESSING after this run.
        owner.managerState = FolderMonitorHelper.FolderMonitorManagerState.PROCESSING;
        try
        {
            // Begin a database transaction
            (owner.getSqlManager()).beginTransaction();

            // For each folder being monitored
            for (String rootStr : owner.foldersToMonitor)
            {
                try
                {
                    // Returning here leaves run entirely, so the wait, the batch and the permit
                    // reset below are not reached.
                    if (owner.getSynchronizer().shouldStopThreads())
                    {
                        Thread.yield();
                        return;
                    }

                    // Start a crawler for this folder
                    if (rootStr.length() > 0)
                    {
                        // Empty folder strings are skipped.
                        File root = new File(rootStr);
                        logger.info("Enumerating files in: " + rootStr + " for " + owner.getSynchronizer().getServer().getIpAddress() + " (" + owner.getSynchronizer().getServer().getUDN() + ")");
                        SyncApp.getFeedbackManager().sendUpdateToUI(owner.getSynchronizer().getServer(), "Enumerating files in: " + rootStr + "...");
                        // The crawler is built once, and the loop below breaks right after
                        // executing it, so each folder is crawled at most once.
                        FolderCrawler crawler = new FolderCrawler(this, root);

                        // Attempt to start a thread to process all files in the directory
                        while (!Thread.interrupted() && !(owner.getSynchronizer().shouldStopThreads()))
                        {
                            synchronized (folderWalkersLock)
                            {
                                // The check and the increment share one lock. For example, with
                                // six folders the first four start at once, and the fifth waits
                                // until a crawler's finally block drops the count from 4 to 3.
                                if (runningWalkersCount < maxRunningWalkers)
                                {
                                    runningWalkersCount++;
                                    owner.getSynchronizer().getThreadPool().execute(crawler);
                                    break;
                                }
                            }
                            // Between attempts the thread yields instead of blocking.
                            Thread.yield();
                        }
                    }

                }
                catch (Exception ex) { logger.warn(String.format("FMM:IC:LOOP:EX:%s", Utilities.ExceptionLogger(ex))); }
            }

            // Wait until all crawlers are done
            long lastMessage = System.currentTimeMillis();
            // The wait ends when the count reaches zero, or on an interrupt or a stop.
            while (!Thread.interrupted() && !(owner.getSynchronizer().shouldStopThreads()))
            {
                synchronized (folderWalkersLock)
                {
                    if (runningWalkersCount == 0) { break; }
                }
                long now = System.currentTimeMillis();
                // A progress line is logged at most once every 1000 ms.
                if ((now - lastMessage) > 1000)
                {
                    logger.info(String.format("FMM:IC:WAITING:%d", runningWalkersCount));
                    lastMessage = now;
                }
                Thread.yield();
            }

            // Complete the logging notice
            logger.info("FMM:IC:TFP:" + fileCount + ":Done processing all folders");

            // Run the current batch of insertions
            owner.getSqlManager().runBatch(false, true);
        }
        catch (Exception e)
        {
            // Failures are logged, and execution still falls through to the permit reset.
            logger.error(Utilities.ExceptionLogger(e));
        }

        // Reset processing
        owner.processingAllowed.drainPermits();
        // Draining and then releasing one permit leaves exactly one, whatever the count was
        // before: 0 becomes 1, and 3 becomes 1.
        owner.processingAllowed.release(1);
        if (owner.getSynchronizer().shouldStopThreads()) { Thread.yield(); return; }

        // Create a new timer to check for and process any changes that we missed during this run-through
        if (owner.changedDuringProcessing)
        {
            try
            {
                // The single permit is taken back with a 1 ms wait; if another thread took it
                // first, nothing is scheduled.
                if (owner.processingAllowed.tryAcquire(1, 1, TimeUnit.MILLISECONDS))
                {
                    // The ScheduledFuture is kept in delayedProcessing; the IntermediateCrawler
                    // runs after 15000 ms, and TimeUntilFolderProcessing starts at once.
                    owner.delayedProcessing = owner.getSynchronizer().getThreadPool().schedule(new IntermediateCrawler(owner), Globals.WAIT_AFTER_CHANGE, TimeUnit.MILLISECONDS);
                    owner.getSynchronizer().getThreadPool().execute(new TimeUntilFolderProcessing(owner.getSynchronizer(), owner));
                }
            }
            catch (InterruptedException ex) { logger.error(Utilities.ExceptionLogger(ex)); }
        }

        // Otherwise switch to monitoring mode
        else
        {
            // Clean up the folder playlist track table
            (owner.getSqlManager()).cleanseFolderPlaylistTrackTable();

            // Notify that we're done processing
            owner.managerState = FolderMonitorHelper.FolderMonitorManagerState.MONITORING;

            // Force a sync notice
            logger.info("SYNC:NOW:FMM:" + owner.getSynchronizer().getServer().getIpAddress() + ":" + owner.getSynchronizer().getServer().getUDN());
            // The sync is requested only after the state has become MONITORING.
            owner.getSynchronizer().syncNow();
        }

        // Finished, so quit the thread
        Thread.yield();
    }
}
