/*
 * Walks one root folder for InitialCrawler, which starts it on the thread pool. Each acceptable
 * music, art or playlist file is parsed and inserted directly through the owner's SQL manager.
 * Every visitor callback checks the interrupt flag, the synchronizer's stop flag and the owner's
 * shared managerState. When one crawler sets PERMISSIONS_PROBLEM, every crawler under the same
 * owner terminates. The finally block lowers the parent's runningWalkersCount under its lock,
 * which lets InitialCrawler start the next crawler or stop waiting.
 */
package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;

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

import org.apache.log4j.Logger;

public class FolderCrawler implements Runnable
{
    private Logger logger = Logger.getLogger(getClass());
    /**
     * The parent supplies the package-private fileCount, runningWalkersCount, folderWalkersLock
     * and owner fields used below.
     */
    private InitialCrawler parent = null;
    private FolderMonitorManager owner = null;
    private File folder = null;
    private UUID id = UUID.randomUUID();


    public FolderCrawler(InitialCrawler parent, File folder)
    {
        this.parent = parent;
        // The owner is copied from the parent, so the parent's owner must already be set when the
        // crawler is built.
        this.owner = parent.owner;
        this.folder = folder;
    }


    public UUID getId() { return this.id; }


    @Override
    public void run()
    {
        // The walk uses FOLLOW_LINKS and a depth of Integer.MAX_VALUE, so it descends through
        // symbolic links with no depth limit. If a link loops back on itself, the walk reports it
        // through visitFileFailed rather than recursing.
        try
        {
            // Walk the whole folder structure
            Files.walkFileTree(folder.toPath(), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException
                {
                    // Check to see if we are done
                    if ((Thread.interrupted()) || (owner.getSynchronizer().shouldStopThreads())) { return FileVisitResult.TERMINATE; }
                    // The shared state lets a permissions failure found by one crawler stop all
                    // the other crawlers as well.
                    if (owner.managerState == FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM) { return FileVisitResult.TERMINATE; }

                    // If there is a file, process it
                    File file = null;
                    try
                    {
                        file = path.toFile();
                        if (FolderMonitorHelper.isAcceptableFile(file))
                        {
                            // Music is tested first, then art, then playlist, so a file that
                            // passes more than one test is handled only as the first match.
                            if (FolderMonitorHelper.isAcceptableMusicFile(file))
                            {
                                AFolderMonitorTrack afmTrack = FolderMonitorHelper.parseFileToTrack(file);
                                if (afmTrack != null)
                                {
                                    logger.info(afmTrack.getFileLoc());
                                    owner.getSqlManager().addFolderTrackToDB(afmTrack);
                                    // Only tracks that parse successfully are counted; art and
                                    // playlists do not add to fileCount.
                                    synchronized (parent) { parent.fileCount++; }
                                }
                                else { logger.error("FMM:IC:WFT:VF:TRACK:NULL:" + file.getCanonicalPath()); }
                            }
                            else if (FolderMonitorHelper.isAcceptableArtFile(file))
                            {
                                AFolderTrackArt afmArt = FolderMonitorHelper.parseArtFileToArt(file);
                                // A null art or playlist result is skipped without logging, unlike
                                // a null track.
                                if (afmArt != null)
                                {
                                    logger.info(afmArt.getFileLoc());
                                    owner.getSqlManager().addFolderTrackArtToDB(afmArt);
                                }
                            }
                            else if (FolderMonitorHelper.isAcceptablePlaylistFile(file))
                            {
                                AFolderMonitorPlaylist playlist = FolderMonitorHelper.parsePlaylistFileToPlaylist(file);
                                if (playlist != null)
                                {
                                    logger.info(String.format("FMM:IC:WFT:VF:PL:%s", playlist.toString())); owner.getSqlManager().addFolderPlaylistToDB(playlist);
                                }
                            }
                        }
                    }
                    catch (FileNotFoundException fnfe)
                    {
                        // If this is a permissions issue, bail out
                        if ((fnfe.toString().toLowerCase().contains("operation not permitted")) && (file != null))
                        {
                            // A FileNotFoundException is treated as a permissions failure only
                            // when its text contains "operation not permitted" and the file is
                            // known. Any other FileNotFoundException is dropped and the walk
                            // continues.
                            logger.warn("Permissions error accessing " + file.getAbsolutePath());
                            SyncApp.getFeedbackManager().osPermissionsProblem();
                            logger.error(String.format("FMM:IC:WFT:JFNFE:%s:%s", path.toString(), Utilities.ExceptionLogger(fnfe)));
                            // This sets the owner state to PERMISSIONS_PROBLEM, which the other
                            // crawlers check in their callbacks.
                            parent.permissionsProblemDiscovered();
                            return FileVisitResult.TERMINATE;
                        }
                    }
                    catch (Exception exception)
                    {
                        // Any other failure is logged for this one file, and the walk moves on to
                        // the next entry.
                        logger.error(String.format("FMM:IC:WFT:VF:%s:%s", path.toString(), Utilities.ExceptionLogger(exception)));
                    }

                    return FileVisitResult.CONTINUE;
                }


                @Override
                public FileVisitResult visitFileFailed(Path path, IOException exception) throws IOException
                {
                    // The failure is logged before the stop checks, so it is recorded even when
                    // the walk is ending.
                    logger.error(String.format("FMM:IC:WFT:VFF:%s:%s", path.toString(), Utilities.ExceptionLogger(exception)));
                    if ((Thread.interrupted()) || (owner.getSynchronizer().shouldStopThreads())){ return FileVisitResult.TERMINATE; }
                    if (owner.managerState == FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM) { return FileVisitResult.TERMINATE; }
                    return FileVisitResult.CONTINUE;
                }


                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException
                {
                    // Check to see if we need to quit
                    if ((Thread.interrupted()) || (owner.getSynchronizer().shouldStopThreads())) { return FileVisitResult.TERMINATE; }
                    if (owner.managerState == FolderMonitorHelper.FolderMonitorManagerState.PERMISSIONS_PROBLEM) { return FileVisitResult.TERMINATE; }

                    // Check to see if this is an acceptable directory
                    if (FolderMonitorHelper.isAcceptableDirectory(path.toFile()))
                    {
                        SyncApp.getFeedbackManager().sendUpdateToUI(owner.getSynchronizer().getServer(), "Processing " + path.toFile().getName());
                        return FileVisitResult.CONTINUE;
                    }
                    else { return FileVisitResult.SKIP_SUBTREE; }
                }
            });
            // This line is reached whenever walkFileTree returns normally, including after a
            // TERMINATE result.
            logger.info(String.format("FMM:IC:DONE:%s", this.folder));
        }
        catch (Exception exception)
        {
            // Exceptions that escape the walk are logged here, and the count is still decremented
            // in the finally block below.
            logger.error(String.format("FMM:IC:THREAD:EX:%s", Utilities.ExceptionLogger(exception)));
        }
        finally
        {
            // Decrement the running walkers count so a new one can start
            synchronized (parent.folderWalkersLock) { parent.runningWalkersCount--; }
        }
    }
}
