package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Version;
import com.welnonix.syncapp.tasks.UpdateChecker;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class UpdateManager {
    // Logging
    private Logger logger = Logger.getLogger(this.getClass());

    private ScheduledFuture<?> updateFuture = null;
    private Version availableVersion;

    /**
     * Constructor
     */
    public UpdateManager(){
        availableVersion = Globals.APP_VERSION;
        initializeUpdateChecker();
    }

    /**
     * Set up updateChecker to run once a day
     */
    private void initializeUpdateChecker(){
        cancelExistingChecks();
        // Runs immediately, then one day after each check finishes.
        updateFuture = SyncApp.getThreadPool().scheduleWithFixedDelay(
                new UpdateChecker(this), 0, 1, TimeUnit.DAYS);
    }

    /**
     * If there is an existing scheduled future, cancel it
     */
    private void cancelExistingChecks(){
        if(updateFuture != null){
            // Interrupts a running check while cancelling it.
            updateFuture.cancel(true);
        }
    }

    /**
     * Set the available version and report an update if it is newer than the running version
     *
     * @param version proper version string
     */
    public void setAvailableVersion(String version){
        // A null version keeps the previous available version.
        if(version != null){
            availableVersion = Version.parseFromString(version);

            if (isNewVersionAvailable()) {
                logger.info(String.format("An update is available to %s, currently %s", availableVersion, Globals.APP_VERSION));
                SyncApp.getFeedbackManager().syncUpdateUpdate();
            }
        }
    }

    /**
     * getter for availableVersion
     *
     * @return the available version
     */
    public Version getAvailableVersion(){ return availableVersion; }


    /**
     * Is there a newer version available than the current version?
     *
     * @return true if a newer version is available
     */
    public boolean isNewVersionAvailable(){
        // Positive only when strictly newer than the running version; equal versions report no
        // update.
        return (availableVersion.compareTo(Globals.APP_VERSION) > 0);
    }
}
