package com.welnonix.syncapp.managers.foldermonitor;

import java.io.File;
import java.nio.file.Path;

/**
 * Wrapper class for folder monitor
 */
public class ClassifiedFile {

    /**
     * Enum to represent the type of file being stored
     */
    public enum Classification {
        /**
         * UNKNOWN is the default, and isClassified treats it as unrecognized.
         */
        UNKNOWN,
        MUSIC,
        ART,
        PLAYLIST,
        FOLDER;
    }

    // Wrapped path and its type
    private Path path = null;
    /**
     * Stays UNKNOWN unless a constructor or setter gives a type.
     */
    private Classification classification = Classification.UNKNOWN;

    // Is this classified file part of the folder sniffing or a "live" change event
    private boolean isFromChangeEvent = false;

    /**
     * Constructor
     * @param path the path that was identified
     * @param type the classification determined
     * @param changeEvent true if from change event
     */
    public ClassifiedFile(File path, Classification type, boolean changeEvent) {
        // File constructors convert to Path and forward to the Path constructors.
        this(path.toPath(), type, changeEvent);
    }

    /**
     * Constructor
     *
     * @param path the path that was identified
     * @param type the classification determined
     */
    public ClassifiedFile(File path, Classification type) {
        this(path.toPath(), type);
    }

    /**
     * Constructor
     * @param path the path that was identified
     * @param type the classification determined
     * @param changeEvent true if from change event
     */
    public ClassifiedFile(Path path, Classification type, boolean changeEvent) {
        // Sets path and type first, then the change-event flag.
        this(path, type);
        isFromChangeEvent = changeEvent;
    }

    /**
     * Constructor
     * @param path the path that was identified
     * @param type the classification determined
     */
    public ClassifiedFile(Path path, Classification type) {
        this.path = path;
        classification = type;
    }

    /**
     * Return the File
     * @return the full path to the file
     */
    public Path getFile() {
        return path;
    }


    /**
     * Return the classification
     * @return the type of file
     */
    public Classification getClassification() {
        return classification;
    }

    /**
     * Set the classification
     * @param type the type of file
     */
    public void setClassification(Classification type) {
        classification = type;
    }

    /**
     * Set the file path
     * @param path updated path
     */
    public void setFile(Path path) {
        this.path = path;
    }


    /**
     * Is this file of a recognized type?
     * @return true is classification != UNKNOWN
     */
    public boolean isClassified() {
        // Every type except UNKNOWN counts as classified, FOLDER included.
        return (classification != Classification.UNKNOWN);
    }


    /**
     * Return flag
     *
     * @return true if this is part of the change engine
     */
    public boolean isFromChangeEvent() {
        return isFromChangeEvent;
    }


    /**
     * set flag
     *
     * @param fromChangeEvent true if from change event
     */
    public void setFromChangeEvent(boolean fromChangeEvent) {
        isFromChangeEvent = fromChangeEvent;
    }
}
