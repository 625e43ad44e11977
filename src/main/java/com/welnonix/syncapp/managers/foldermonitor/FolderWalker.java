/*
 * Walks one root path for FolderMonitorManager2 and queues each classified file on the owner,
 * where FileProcessor threads later pick it up. Before walking, it must hold a permit from the
 * owner's folderWalkerSemaphore, which limits how many walkers run at once. Each accepted
 * directory is handed to owner.watchNewDirectory before its contents are visited. The walker
 * registers under its id in the constructor and always unregisters in finally. It releases the
 * permit only if it acquired one.
 */
package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager2;
import com.welnonix.syncapp.support.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FolderWalker implements Runnable
{
    private Logger logger = Logger.getLogger(getClass());
    private FolderMonitorManager2 owner = null;
    private Path rootPath = null;
    private UUID id = null;


    /**
     * Without an explicit id, a random one is generated.
     */
    public FolderWalker(FolderMonitorManager2 owner, Path rootPath)          { this(owner, rootPath, UUID.randomUUID()); }
    public FolderWalker(FolderMonitorManager2 owner, Path rootPath, UUID id)
    {
        this.owner = owner;
        this.rootPath = rootPath;

        this.id = id;
        // Registration happens at construction, so the owner knows about the walker even while it
        // is still waiting for a permit.
        this.owner.registerWalker(this.id, this.rootPath);
    }


    @Override
    public void run()
    {
        // This flag records whether a permit is held, so the finally block never releases a permit
        // the walker did not get.
        boolean acquired = false;
        // The empty loop polls for a permit every 100 ms and rechecks the interrupt and stop flags
        // between attempts. It ends holding a permit or on a stop.
        try
        {
            // Get a semaphore to make sure there are not too many folder walkers running at the same time
            while (!(acquired = owner.folderWalkerSemaphore.tryAcquire(1, 100, TimeUnit.MILLISECONDS))
                    && !Thread.interrupted() && !(owner.getSynchronizer().shouldStopThreads()))
            {
            }
            // Without a permit (interrupted) or if a stop was requested, the walker returns without
            // walking, and the finally block still runs.
            if ((!acquired) || (owner.getSynchronizer().shouldStopThreads()))
            {
                return;
            }

            // Now that we have the semaphore, let's get down to it!

            Files.walkFileTree(rootPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException
                {
                    // Check for interruption
                    if ((Thread.interrupted()) || (owner.getSynchronizer().shouldStopThreads())) { return FileVisitResult.TERMINATE; }
                    if (owner.managerState == FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM) { return FileVisitResult.TERMINATE; }

                    // Attempt to classify the file for later processing
                    try
                    {
                        // toRealPath resolves links and relative parts, so queued files carry the
                        // real path. It throws if the file has vanished, and the catch below
                        // handles that.
                        ClassifiedFile classifiedFile = FolderMonitorHelper.ClassifyFile(filePath.toRealPath());
                        // Files that are null or unclassified are dropped without logging.
                        if ((classifiedFile != null) && (classifiedFile.isClassified()))
                        {
                            // Queue the classified file for processing
                            owner.addClassifiedFileForProcessing(classifiedFile);
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.error(String.format("FMM:IC:WFT:VF:%s:%s", filePath.toString(), Utilities.ExceptionLogger(ex)));
                        // A rethrown FileNotFoundException leaves walkFileTree, which ends the
                        // whole walk and lands in the outer catch. Other exceptions affect only
                        // this file.
                        if (ex instanceof FileNotFoundException) { throw ex; }
                    }

                    return FileVisitResult.CONTINUE;
                }


                @Override
                public FileVisitResult visitFileFailed(Path filePath, IOException ex) throws IOException
                {
                    logger.error(String.format("FMM:IC:WFT:VFF:%s:%s", filePath.toString(), Utilities.ExceptionLogger(ex)));
                    // The failure is logged first, then the stop flags are checked.
                    if ((Thread.interrupted()) || (owner.getSynchronizer().shouldStopThreads())) { return FileVisitResult.TERMINATE; }

                    // Check to see if there is a permissions problem
                    if (ex instanceof FileNotFoundException)
                    {
                        FileNotFoundException fnfe = (FileNotFoundException)ex;
                        File file = filePath.toFile();
                        // Only messages containing "operation not permitted" count as a
                        // permissions failure; other failures skip the entry and the walk
                        // continues.
                        if ((fnfe.toString().toLowerCase().contains("operation not permitted")) && (file != null))
                        {
                            logger.warn("Permissions error accessing " + file.getAbsolutePath());
                            logger.error(String.format("FMM:IC:WFT:JFNFE:%s:%s", filePath.toString(), Utilities.ExceptionLogger(fnfe)));
                            // This sets the shared owner state, which every walker checks in
                            // visitFile and preVisitDirectory.
                            owner.permissionsProblemDiscovered();
                            return FileVisitResult.TERMINATE;
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }


                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException
                {
                    // Check for interruption
                    if ((Thread.interrupted()) || (owner.getSynchronizer().shouldStopThreads())) {return FileVisitResult.TERMINATE; }
                    if (owner.managerState == FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM) { return FileVisitResult.TERMINATE; }

                    // Check to see if this is a valid directory that should be processed
                    if (FolderMonitorHelper.isAcceptableDirectory(path.toFile()))
                    {
                        // Watching is registered before the directory's files are visited, and
                        // only for directories that pass isAcceptableDirectory.
                        owner.watchNewDirectory(path);
                        return FileVisitResult.CONTINUE;
                    }
                    else { return FileVisitResult.SKIP_SUBTREE; }
                }
            });
        }


        catch (Exception e)
        {
            // This catch also receives an InterruptedException from tryAcquire and the
            // FileNotFoundException rethrown from visitFile.
            logger.error(String.format("FW:UHE:%s", Utilities.ExceptionLogger(e)));
        }
        finally
        {
            // Clean up the semaphore if needed (so another folder walker can be created to keep the ball rolling)
            if (acquired) { owner.folderWalkerSemaphore.release(1); }
            // Unregistering comes after the release, and it happens whether the walk finished,
            // stopped or failed.
            owner.unregisterWalker(id);
        }
    }




}
