package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorHelper;

import java.time.LocalDateTime;

/**
 * Class to handle the weirdly different directions that Java Watch Events can take us into
 */
public class ChangedFile implements Comparable<ChangedFile> {

    private LocalDateTime timestamp;
    private ClassifiedFile file;
    private FolderMonitorHelper.FileChangeType state;

    public ChangedFile(LocalDateTime timestamp, ClassifiedFile file, FolderMonitorHelper.FileChangeType state) {
        this.timestamp = timestamp;
        this.file = file;
        this.state = state;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public FolderMonitorHelper.FileChangeType getState() {
        return state;
    }

    public void setState(FolderMonitorHelper.FileChangeType state) {
        this.state = state;
    }

    public ClassifiedFile getClassifiedFile() {
        return file;
    }

    public void setFile(ClassifiedFile file) {
        this.file = file;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * compare to will be used to sort events by time
     * @param other another ChangedFile
     * @return negative if this timestamp is earlier than other, positive if later, 0 if equal
     */
    @Override
    public int compareTo(ChangedFile other) {
        // Ordering uses only the timestamp; different files with equal timestamps compare as 0.
        return timestamp.compareTo(other.getTimestamp());
    }
}
