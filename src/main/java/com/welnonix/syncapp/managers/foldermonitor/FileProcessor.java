/*
 * A worker thread that takes batches of classified files from its owner, parses each file that
 * still exists into an art, track or playlist object, and writes it to the database. Each batch
 * comes from owner.getNextFileSetToProcess(). The processor registers with the owner when
 * constructed and unregisters in the finally block of run, so it is unregistered however run ends.
 * The loop ends when an empty batch arrives after owner.folderWalkersAreDone() is true. At that
 * point the processor ends the SQL transaction, sets the owner state to MONITORING and asks the
 * synchronizer to sync.
 */
package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager2;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.log4j.Logger;

public class FileProcessor implements Runnable
{
    private Logger logger = Logger.getLogger(getClass());
    /**
     * A random id for each instance, passed with every addFolderTrackToDB and
     * addFolderTrackArtToDB call below; setId replaces it for later calls only.
     */
    private UUID id = UUID.randomUUID();
    private FolderMonitorManager2 owner = null;


    public FileProcessor(FolderMonitorManager2 owner)
    {
        this.owner = owner;
        // Registration happens as soon as the processor is built, before run is ever called on a
        // thread.
        owner.registerFileProcessor(this);
    }


    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                // The stop flag is checked once per batch, so a batch that has started is finished
                // before the thread returns; the finally block still unregisters it.
                if (owner.getSynchronizer().shouldStopThreads()) { return; }
                ArrayList<ClassifiedFile> files = owner.getNextFileSetToProcess();

                // Check to see if we are done
                if ((files.size() == 0) && (owner.folderWalkersAreDone()))
                {
                    owner.getSqlManager().endTransaction();
                    logger.info(String.format("FMM:FP:EMPTYPROC:EXIT:%s:%s", owner.getSynchronizer().getServer().getUDN(), id));
                    owner.setManagerState(FolderMonitorHelper.FolderMonitorManagerState.MONITORING);
                    owner.getSynchronizer().syncNow();
                    break;
                }

                // Process the classified files
                for (ClassifiedFile classifiedFile : files)
                {
                    // A file can be deleted between classification and processing; null or missing
                    // files are skipped without logging.
                    if ((classifiedFile.getFile() != null) && (classifiedFile.getFile().toFile().exists()))
                    {
                        try
                        {
                            switch (classifiedFile.getClassification())
                            {
                                case ART:
                                    AFolderTrackArt art = FolderMonitorHelper.parseArtFileToArt(classifiedFile.getFile());
                                    if (art != null)
                                    {
                                        // Files reported by a change event update existing rows
                                        // matched by location, while files found by walking are
                                        // added through the owner.
                                        if (classifiedFile.isFromChangeEvent()) { owner.getSqlManager().updateFolderTrackArtsByLocation(art); }
                                        else                                    { owner.addFolderTrackArtToDB(id, art); }
                                    }
                                    else { logger.error(String.format("FMM:FP:ART:NULL:%s", classifiedFile.getFile().toAbsolutePath())); }
                                    break;

                                case MUSIC:
                                    AFolderMonitorTrack track = FolderMonitorHelper.parseFileToTrack(classifiedFile.getFile());
                                    if (track != null)
                                    {
                                        if (classifiedFile.isFromChangeEvent()) { owner.getSqlManager().updateFolderTrackByLocationInDB(track, true); }
                                        else                                    { owner.addFolderTrackToDB(id, track); }
                                    }
                                    else { logger.error(String.format("FMM:FP:TRACK:NULL:%s", classifiedFile.getFile().toAbsolutePath())); }
                                    break;

                                case PLAYLIST:
                                    AFolderMonitorPlaylist playlist = FolderMonitorHelper.parsePlaylistFileToPlaylist(classifiedFile.getFile());
                                    // Playlists are always added, whether or not they came from a
                                    // change event.
                                    if (playlist != null) { owner.getSqlManager().addFolderPlaylistToDB(playlist); }
                                    else { logger.error(String.format("FMM:FP:PLAYLIST:NULL:%s", classifiedFile.getFile().toAbsolutePath())); }
                                    break;
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }
            }
        }
        catch (Exception e) { logger.error(Utilities.ExceptionLogger(e)); }
        finally { owner.unregisterFileProcessor(this); }
    }


    public UUID getId()            { return this.id; }
    public void setId(UUID value)  { this.id = value; }
}
