/*
 * Runs synchronization with one server. The constructor starts an availability check every 30
 * seconds, builds a folder monitor and tries a first sync. syncNow starts the manifester only when
 * the server is enabled and alive, iTunes and the folder monitor are ready, the state allows it
 * and the semaphore permit is free; submitManifest and processResponse then put the submitter and
 * syncer on the same pool. The manifest information gathered during a run decides the distressed
 * property shown to the UI. stop sets the flag that the tasks read through shouldStopThreads,
 * cancels the running futures and shuts the pool down.
 */
package com.welnonix.syncapp.support;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.discovery.MMSInfoRetriever;
import com.welnonix.syncapp.itunesinterop.AiTunes;
import com.welnonix.syncapp.managers.FeedbackManager;
import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.IFolderMonitorManager;
import com.welnonix.syncapp.managers.SQLManager;
import com.welnonix.syncapp.managers.foldermonitor.FolderMonitorFactory;
import com.welnonix.syncapp.manifest.ManifestSubmitter;
import com.welnonix.syncapp.manifest.ManifestSyncState;
import com.welnonix.syncapp.manifest.ManifestSyncer;
import com.welnonix.syncapp.manifest.information.ManifestError;
import com.welnonix.syncapp.manifest.information.ManifestInformation;
import com.welnonix.syncapp.observables.PropertyBag;
import com.welnonix.syncapp.strings.Localizer;
import com.welnonix.syncapp.tasks.Manifester;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Granular information and state management for individual server synchronization
 */

public class Synchronizer extends PropertyBag implements PropertyChangeListener {
    /**
     * Key for the distressed flag in the property bag; isDistressed reads false while it is
     * absent.
     */
    private final static String DISTRESS_PROPERTY = "distressed";
    private Logger logger = Logger.getLogger(getClass());
    private SQLManager sqlManager = new SQLManager(true, false, false);
    private FeedbackManager feedbackManager = SyncApp.getFeedbackManager();
    /**
     * Fair semaphore with one permit. syncNow only starts a chain after tryAcquire succeeds, so a
     * call made while the permit is held takes the else branch and starts nothing.
     */
    public Semaphore syncAllowed = new Semaphore(1, true);
    /**
     * Synchronizer doesn't initialize to wait for iTunes. All logic to know whether or not to worry about this is handled in syncNow()
     */
    private boolean iTunesHasPendingChange = false;
    /**
     * Written only by setAlive, which the periodic availability check reaches.
     */
    private boolean isAlive = false;
    /**
     * Set by stop and never cleared, so afterwards submitManifest, processResponse and syncTracks
     * do nothing.
     */
    private boolean threadPoolStop = false;
    private boolean isStillContributing = true;
    private boolean isServerOutOfStorage = false;
    /**
     * Incremented by manifestSubmitReceiveFailed and cleared only through
     * resetFailedManifestAttempts.
     */
    private int failedManifestSubmitAttempts = 0;
    /**
     * Information collected during the current run; it is emptied at the start of each sync, and
     * every change re-evaluates the distressed flag.
     */
    private ArrayList<ManifestInformation> manifestInfos = new ArrayList<>();
    private Server server = null;
    public SYNCHRONIZER_STATE syncState = SYNCHRONIZER_STATE.NOTHING;
    /**
     * One pool, with a core size of 50, runs the availability check, the manifest tasks and
     * everything passed to execute.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPool = new ScheduledThreadPoolExecutor(50);
    private Future<?> manifestSyncer = null;
    private Future<?> manifester = null;
    private Future<?> manifestSubmitter = null;
    public Future<?> serverAliveChecker = null;
    /**
     * Supplied through setSyncerState; syncTracks dereferences it, so it must be set before that
     * call.
     */
    private ManifestSyncState syncerState = null;
    private IFolderMonitorManager fmManager;

    public Synchronizer(Server server) {
        // Set server
        this.server = server;
        logger.info("Building synchronizer for " + this.server.getIpAddress() + " (" + this.server.getUDN() + ")");

        // Create a new scheduledThreadPool for this synchronizer
        logger.debug("Building synchronizer threadpool for " + this.server.getIpAddress() + " (" + this.server.getUDN() + ")");
        scheduledThreadPool.setKeepAliveTime(50, TimeUnit.MILLISECONDS);

        this.sqlManager.link(this);

        // Subscribe to iTunesManager notifications (so we can repair)
        SyncApp.getiTunesManager().subscribe(this);

        // Start repeat check of server availability
        serverAliveChecker = scheduledThreadPool.scheduleWithFixedDelay(new MMSInfoRetriever(this.server, this, MMSInfoRetriever.Source.SYNCHRONIZER), 0, 30000, TimeUnit.MILLISECONDS);

        // Start folder watcher
        try {
            // If building fails, fmManager stays null and, with no setter for it, every later
            // syncNow returns early, so this synchronizer never syncs.
            fmManager = FolderMonitorFactory.buildFolderMonitorManager(this);
        } catch (Exception e) {
            logger.error(String.format("SYNC:%s (%s):FMSETUP:UHE:%s", this.server.getIpAddress(), this.server.getUDN(), Utilities.ExceptionLogger(e)));
        }

        // Run sync
        logger.info("SYNC:NOW:INIT:" + this.server.getIpAddress() + ":" + this.server.getUDN());
        // The availability check may not have reported yet, and if isAlive is still false this
        // call only logs. The later false-to-true change in setAlive queues another syncNow.
        syncNow();
    }

    /**
     * Perform a sync if possible
     */
    public void syncNow() {
        // Holds the last step reached, so the log line in the catch shows where an exception
        // arose; for example, a failure inside getManagerState is logged with stage 6.
        int stage = 0;
        try {
            // Get comm status of iTunes
            boolean iTunesReady = AiTunes.isiTunesReady() || !isSyncingiTunes();

            // Get Folder Monitor status
            boolean folderMonitorReady = false;
            // iTunesReady above is true whenever the sync type is NONE, so only servers that sync
            // iTunes wait for it.
            stage = 3;
            if (fmManager == null) {
                stage = 4;
                logger.warn(String.format("SYNC:NOW:FMMANAGER:MISSING:EXIT:%s", server.getUDN()));
                stage = 5;
                return;
            }
            stage = 6;
            FolderMonitorHelper.FolderMonitorManagerState managerState = fmManager.getManagerState();
            stage = 7;
            // A manager in the NOTHING state counts as ready, just like MONITORING; every other
            // manager state blocks the sync.
            folderMonitorReady = managerState == FolderMonitorHelper.FolderMonitorManagerState.MONITORING || managerState == FolderMonitorHelper.FolderMonitorManagerState.NOTHING;
            // SERVER_FULL counts as ready, so a full server is still retried. States such as
            // MANIFESTING or SYNCING block, so an iTunes change that arrives mid-sync only logs.
            stage = 8;

            // Get status of synchronizer
            boolean syncerReady = this.syncState == SYNCHRONIZER_STATE.MONITORING || this.syncState == SYNCHRONIZER_STATE.NOTHING || this.syncState == SYNCHRONIZER_STATE.SERVER_FULL;

            // Report why if sync is not ready
            stage = 9;
            // These checks only log the reasons; the decision below evaluates the same conditions
            // again.
            if (false == server.shouldSync()) {
                stage = 10;
                logger.info("SYNC:NOW:shouldSync:" + server.getIpAddress() + ":" + server.getUDN() + ":" + server.shouldSync());
                stage = 11;
            }
            stage = 12;
            if (false == isAlive) {
                stage = 13;
                logger.info("SYNC:NOW:isAlive:" + server.getIpAddress() + ":" + server.getUDN() + ":" + isAlive);
                stage = 14;
            }
            stage = 15;
            if (false == iTunesReady) {
                stage = 16;
                logger.info("SYNC:NOW:iTunes:" + server.getIpAddress() + ":" + server.getUDN() + ":" + iTunesReady);
                stage = 17;
            }
            stage = 18;
            if (false == syncerReady) {
                stage = 19;
                logger.info("SYNC:NOW:syncerState:" + server.getIpAddress() + ":" + server.getUDN() + ":" + syncerReady + ":" + syncState);
                stage = 20;
            }
            stage = 21;
            if (false == folderMonitorReady) {
                stage = 22;
                logger.info("SYNC:NOW:folderMonitor:" + server.getIpAddress() + ":" + server.getUDN() + ":" + folderMonitorReady);
                stage = 23;
            }

            // Sync if appropriate
            stage = 24;
            // Only when all five conditions hold does a sync start; the chain begins with the
            // manifester, and later steps are started through submitManifest and processResponse.
            // The permit, given back once the manifest is submitted, keeps two chains from starting
            // together.
            if (server.shouldSync() && isAlive && iTunesReady && syncerReady && folderMonitorReady && syncAllowed.tryAcquire()) {
                // Because && stops early, tryAcquire runs last, and a permit is taken only when
                // every other condition already holds.
                stage = 25;
                // There is not a manifest in progress and the manifester has not stopped working, so start the chain of Manifest -> sync
                logger.info("SYNC:NOW:GO:" + server.getIpAddress() + ":" + server.getUDN());
                // clearManifestInfos also runs alertUserToInfos, which finds no errors in the
                // emptied list and clears distressed.
                stage = 26;
                // Reset manifest info
                clearManifestInfos();
                stage = 27;
                // Not in an error state anymore
                setDistressed(false);
                stage = 28;
                // Update GUI
                SyncApp.getMainWindow().refreshCurrentServer();
                // The future is kept so that stop can cancel the manifester.
                stage = 29;
                // Manifester
                manifester = scheduledThreadPool.submit(new Manifester(server, this));
                stage = 30;
            } else {
                // Or warn about basic failures such as iTunes not sharing its library
                if (false == Globals.ITUNES_NOT_INSTALLED && !Globals.ITUNES_LIBRARY_FOUND && isSyncingiTunes()) {
                    // This warning is sent on any blocked attempt, even one blocked for another
                    // reason, as long as iTunes is installed, its library was not found and this
                    // server syncs iTunes.
                    stage = 31;
                    SyncApp.getFeedbackManager().sendUpdateToUI(server, "To prevent deleting music unintentionally, please ensure iTunes is sharing its library (see knowledgebase # 185).");
                    stage = 32;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so callers such as the constructor and
            // propertyChange carry on.
            logger.error(String.format("SYNC:NOW:UHE:%d:%s", stage, Utilities.ExceptionLogger(e)));
        }
    }

    /**
     * Each call replaces the stored future, so stop can only cancel the most recent submitter.
     */
    public void submitManifest() {
        // Submit Manifest
        if (false == threadPoolStop) {
            manifestSubmitter = scheduledThreadPool.submit(new ManifestSubmitter(server, this));
        }
    }

    /**
     * As with submitManifest, the syncer future is replaced on every call and nothing is queued
     * after stop.
     */
    public void processResponse() {
        // Sync until done
        if (false == threadPoolStop) {
            manifestSyncer = scheduledThreadPool.submit(new ManifestSyncer(server, this));
        }
    }

    /**
     * Prepares the progress counters; for example, 120 track IDs give a total of 120 and a counter
     * of 0.
     */
    public void syncTracks() {
        if (false == threadPoolStop) {
            this.syncerState.totalTracksToSync = this.syncerState.trackIDsToSync.size();
            this.syncerState.syncedTracksCounter = 0;
        }
    }

    /**
     * The logged figure is the executor queue size, meaning tasks waiting rather than threads. It
     * can include the pending periodic availability check.
     */
    public void execute(Runnable theRunnable) {
        this.scheduledThreadPool.execute(theRunnable);

        logger.info(String.format("SYNCER:THREADCOUNT:%s:%d", server.getUDN(), this.scheduledThreadPool.getQueue().size()));
    }

    /**
     * Stop everything happening here
     */
    public void stop() {
        // Unsubscribing first keeps iTunes notifications from calling syncNow during teardown. The
        // stop flag is set before the cancellations, so tasks that poll shouldStopThreads see it.
        logger.info("Stopping for " + server.getIpAddress() + " (" + server.getUDN() + ")");

        logger.debug("Removing observer for " + server.getIpAddress() + " (" + server.getUDN() + ")");
        SyncApp.getiTunesManager().unsubscribe(this);

        // Stop folder watcher
        logger.debug("Stopping folder watcher for " + server.getIpAddress() + " (" + server.getUDN() + ")");
        if (fmManager != null) {
            fmManager.stop();
        }

        // Stop threads (executors) associated with this synchronizer
        logger.debug("Stopping threads for " + server.getIpAddress() + " (" + server.getUDN() + ")");
        this.threadPoolStop = true;
        if (manifestSyncer != null) {
            if (!manifestSyncer.isDone())
                logger.debug("Stopping syncer for " + server.getIpAddress() + " (" + server.getUDN() + ")...." + manifestSyncer.cancel(true));
        }
        if (manifestSubmitter != null) {
            if (!manifestSubmitter.isDone())
                logger.debug("Stopping manifest submitter for " + server.getIpAddress() + " (" + server.getUDN() + ")...." + manifestSubmitter.cancel(true));
        }
        if (manifester != null) {
            if (!manifester.isDone())
                logger.debug("Stopping manifester for " + server.getIpAddress() + " (" + server.getUDN() + ")...." + manifester.cancel(true));
        }

        logger.debug("Shutting down threadpool " + server.getIpAddress() + " (" + server.getUDN() + ")");
        this.scheduledThreadPool.shutdown();
        logger.debug("Shutting down threadpool now " + server.getIpAddress() + " (" + server.getUDN() + ")");
        // Follows shutdown at once: queued tasks, including the periodic availability check, are
        // dropped and running threads are interrupted.
        this.scheduledThreadPool.shutdownNow();

        logger.info("Stopped for " + server.getIpAddress() + " (" + server.getUDN() + ")");
    }

    public boolean shouldStopThreads() {
        return this.threadPoolStop;
    }

    public ScheduledThreadPoolExecutor getThreadPool() {
        return scheduledThreadPool;
    }

    public SQLManager getSQLManager() {
        return sqlManager;
    }

    public IFolderMonitorManager getFmManager() {
        return fmManager;
    }

    public Server getServer() {
        return this.server;
    }

    /**
     * Any sync type other than NONE counts as syncing iTunes.
     */
    public boolean isSyncingiTunes() {
        return !(this.server.getSyncType() == Server.ITUNES_SYNC_TYPE.NONE);
    }

    public boolean isAlive() {
        return this.isAlive;
    }

    /**
     * Only a change from false to true queues syncNow on the pool, so repeated "alive" reports
     * from the 30-second check do not start repeated attempts. The availability update reaches the
     * UI on every call.
     */
    public void setAlive(boolean isAlive) {

        if (this.isAlive != isAlive) {
            logger.info(String.format("Synchronizer for %s (%s) is alive? %s", getServer().getIpAddress(), getServer().getUDN(), isAlive));
        }

        if (!this.isAlive && isAlive) {
            this.isAlive = isAlive;
            execute(new Runnable() {
                @Override
                public void run() {
                    Synchronizer.this.syncNow();
                }
            });
        } else {
            this.isAlive = isAlive;
        }

        SyncApp.getFeedbackManager().serverAvailabilityUpdate(server);
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public boolean doesiTunesHavePendingChange() {
        return this.iTunesHasPendingChange;
    }

    public void setiTunesHasPendingChange(boolean iTunesHasPendingChange) {
        this.iTunesHasPendingChange = iTunesHasPendingChange;
        logger.info("iTunes has pending change set to: " + iTunesHasPendingChange);
    }

    public boolean isServerOutOfStorage() {
        return this.isServerOutOfStorage;
    }

    public void setServerOutOfStorage(boolean isServerOutOfStorage) {
        this.isServerOutOfStorage = isServerOutOfStorage;
    }

    public boolean isStillContributing() {
        return this.isStillContributing;
    }

    public void setStillContributing(boolean isStillContributing) {
        this.isStillContributing = isStillContributing;
    }

    /**
     * Clearing both flags and committing the server makes every later syncNow fail its shouldSync
     * check.
     */
    public void disableSyncForError() {
        server.setShouldSync(false);
        server.setNewShouldSync(false);
        SyncApp.getSyncManager().commitServer(server);
        SyncApp.getMainWindow().refreshCurrentServer();
    }

    /**
     * Reflects only the ManifestError entries in the current list, which the next sync clears.
     */
    public boolean isErrorState() {
        boolean hasErrors = manifestHadErrors();
        logger.debug("IES:" + hasErrors);
        return hasErrors;
    }

    public int getFailedManifestAttempts() {
        return failedManifestSubmitAttempts;
    }

    public void resetFailedManifestAttempts() {
        failedManifestSubmitAttempts = 0;
    }

    public void setDistressed(boolean isError) {
        this.AddAndNotify(DISTRESS_PROPERTY, isError);
    }

    public boolean isDistressed() {
        return (boolean) this.Get(DISTRESS_PROPERTY, false);
    }

    /**
     * The null guard recreates the list, so clearing works even if the list was never initialised.
     */
    public void clearManifestInfos() {
        if (this.manifestInfos == null) {
            this.manifestInfos = new ArrayList<>();
        }

        this.manifestInfos.clear();

        alertUserToInfos();
    }

    /**
     * True as soon as any entry is a ManifestError or a subclass of it; an empty list yields
     * false.
     */
    public boolean manifestHadErrors() {
        if (this.manifestInfos == null) {
            return false;
        }
        List<ManifestInformation> errors = this.manifestInfos.stream()
                .filter(information -> (information instanceof ManifestError))
                .collect(Collectors.toList());
        return errors.size() > 0;
    }

    public ArrayList<ManifestInformation> getManifestInfos() {
        if (this.manifestInfos == null) {
            this.manifestInfos = new ArrayList<>();
        }
        return this.manifestInfos;
    }

    /**
     * Runs after every change to the list, so distressed follows the presence of errors; adding
     * only entries that are not errors leaves or sets it false.
     */
    public void alertUserToInfos() {
        if (manifestHadErrors()) {
            feedbackManager.sendUpdateToUI(this.server, Localizer.getString(Localizer.StringResourceId.ManifestProcessingException));
            setDistressed(true);
        } else {
            setDistressed(false);
        }
        this.notify("syncerStatusDetailsChanged", this.server.getUDN());
    }

    /**
     * Wraps the single item in a list so that one item and a batch go through the same alert path.
     */
    public void addManifestInfo(ManifestInformation information) {
        addManifestInfos(new ArrayList<>(Arrays.asList(information)));
    }

    public void addManifestInfos(ArrayList<ManifestInformation> informations) {
        if (this.manifestInfos == null) {
            this.manifestInfos = new ArrayList<>();
        }

        this.manifestInfos.addAll(informations);

        alertUserToInfos();
    }

    /**
     * Trace: calls 1 to 4 each resubmit, and the fifth and every later call only add a
     * ManifestError. A resubmission queues nothing once stop has run.
     */
    public void manifestSubmitReceiveFailed() {
        failedManifestSubmitAttempts++;
        logger.warn(String.format("Error transmitting manifest submission and receiving response [%d] for %s", failedManifestSubmitAttempts, server.getUDN()));

        // The fifth consecutive failure stops the retries and records an error, which marks the
        // synchronizer distressed. A manifest the server accepts resets the count.
        if (failedManifestSubmitAttempts < 5) {
            // Resubmit manifest after a failure
            submitManifest();
        } else {
            logger.error(String.format("%d consecutive manifest comm failures with %s, please try again later", failedManifestSubmitAttempts, server.getUDN()));
            // Notify user of problem with fix suggestion
            addManifestInfo(new ManifestError("manifestresponsereceive", Localizer.getString(Localizer.StringResourceId.ManifestReceiveError), Localizer.getString(Localizer.StringResourceId.ManifestReceiveErrorHelpUrl)));
        }
    }

    public ManifestSyncState getSyncerState() {
        return syncerState;
    }

    public void setSyncerState(ManifestSyncState syncerState) {
        this.syncerState = syncerState;
    }

    /**
     * Only "syncersCanSync" is handled; all other property names are ignored. The pending-change
     * flag is set before syncNow, which runs on the notifying thread.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        switch (event.getPropertyName()) {
            case "syncersCanSync":
                if (!isSyncingiTunes()) {
                    logger.info("SYNC:NOW:ITM:IGNORE:NOT:SYNCING:ITUNES:" + server.getIpAddress() + ":" + server.getUDN());
                    return;
                }
                setiTunesHasPendingChange(true);
                logger.info("SYNC:NOW:ITM:" + server.getIpAddress() + ":" + server.getUDN());
                syncNow();
                break;
        }
    }

    /**
     * syncNow treats NOTHING, MONITORING and SERVER_FULL as ready; every other value,
     * MANIFEST_REJECTED included, blocks a new sync.
     */
    public enum SYNCHRONIZER_STATE {NOTHING, MONITORING, SERVER_FULL, MANIFEST_REJECTED, WAITING_TO_MANIFEST, MANIFESTING, SUBMITTING_MANIFEST, RECEIVING_RESPONSE, SYNCING};
}
