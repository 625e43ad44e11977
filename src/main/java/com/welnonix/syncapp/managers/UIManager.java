/*
 * Keeps one main-window reference in a static field, shared across all UIManager instances and
 * read through a static getter.
 */
package com.welnonix.syncapp.managers;

import org.apache.log4j.Logger;

/**
 * responsible for UI
 */
public class UIManager {
    // Logging
    private Logger logger = Logger.getLogger(this.getClass().getSimpleName());

    /**
     * Being static, this field is the same for every caller of getMainUI.
     */
    private static MainWindow mainUI;

    public UIManager(boolean startWindow, boolean createTray, boolean folderMonitoringNeedsHelp) {
    }


    // access methods

    public static MainWindow getMainUI() {
        return mainUI;
    }
}
