package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.FolderMonitorManager2;
import com.welnonix.syncapp.support.Utilities;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Responsible for taking a collection of filesystem change events and evaluating them
 * for translation to the database.
 */
public class FileChangeProcessor implements Runnable {
    private Logger logger = Logger.getLogger(this.getClass());
    /**
     * Random id used only to tell processors apart in log lines.
     */
    private UUID id = UUID.randomUUID();
    private FolderMonitorManager2 owner = null;
    private ArrayList<ChangedFile> filesToProcess = new ArrayList<ChangedFile>();


    /**
     * Constructor stores a pointer to the manager and registers this worker with the manager
     *
     * @param manager the owning manager
     */
    public FileChangeProcessor(FolderMonitorManager2 manager) {
        this.owner = manager;
        // Registers with the manager on construction, before it is run.
        owner.registerFileChangeProcessor(this);
    }


    /**
     * Get the collection of changes, process them and quit
     */
    @Override
    public void run() {
        try {
            // do we need to stop?
            if (owner.getSynchronizer().shouldStopThreads()) {
                return;
            }

            // update the manager's self-awareness
            owner.setManagerState(FolderMonitorHelper.FolderMonitorManagerState.PROCESSING);

            // begin a database transaction on the manager's SQL connection
            owner.getSqlManager().beginTransaction();

            // get all the changes and empty the queue, putting them in our local memory to process
            owner.getChangedFiles().drainTo(filesToProcess);

            // start processing our local changes
            int toProcess = filesToProcess.size();
            // The count is captured once; this list is not changed while the loop runs.
            for (int i = 0; i < toProcess; i++) {
                try {

                    // access local bundle
                    ChangedFile changeFile = filesToProcess.get(i);

                    // do we need to stop?
                    if (owner.getSynchronizer().shouldStopThreads()) {
                        return;
                    }

                    // access the wrapped file
                    ClassifiedFile file = changeFile.getClassifiedFile();

                    // process only categorized files
                    if (file != null && file.isClassified()) {
                        logger.info(String.format("FileChangeProc:%s:%s (%d/%d) %s:%s", owner.getSynchronizerId(), getId(), i+1, toProcess, changeFile.getState(), file.getFile().toAbsolutePath()));

                        // Entry has been identified, add or remove according to instructions
                        switch (changeFile.getState()) {
                        // add these to the database
                        case CHANGED:
                            addFileForProcessing(file);
                            break;

                        // add these to the database
                        case CREATED:
                            addFileForProcessing(file);
                            break;

                        // delete
                        case DELETED:
                            removeFileFromDatabase(file);
                            break;
                        }
                    }

                    // worker thread exception handling ...
                    // ignore it, and continue
                } catch (Exception e) {
                    // A failure on one file is swallowed so the remaining files still run.
                }
            }
            // worker thread exception handling ... log it and leave
        } catch (Exception e) {
            logger.error(Utilities.ExceptionLogger(e));
        }
    }


    private void addFileForProcessing(ClassifiedFile classifiedFile) {
        // Files are flagged as change events and queued; folders are walked recursively instead.
        if (classifiedFile.getClassification() != ClassifiedFile.Classification.FOLDER) {
            classifiedFile.setFromChangeEvent(true);
            owner.addClassifiedFileForProcessing(classifiedFile);
        } else {
            // Folder: launch a walker to scan the new folder recursively
            LaunchWalkers.launchWalker(owner, classifiedFile.getFile());
        }
    }


    private void removeFileFromDatabase(ClassifiedFile classifiedFile) {
        owner.removeFileFromDB(classifiedFile);
    }


    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }
}
