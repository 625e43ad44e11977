package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.observables.PropertyBag;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.tasks.RemoveAsContributor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Tracks discovered and saved servers by UDN and owns one Synchronizer per saved server, relaying
 * syncer events to its own listeners.
 */
public class SyncManager extends PropertyBag implements PropertyChangeListener {
    // Logging
    private Logger logger = Logger.getLogger(this.getClass());

    // Management Objects
    private ServerSQLManager serverSQLManager;

    // Servers
    private HashMap<String, Server> availableServers = new HashMap<>();
    /**
     * Saved servers take precedence over available ones in every lookup by UDN.
     */
    private HashMap<String, Server> savedServers = new HashMap<>();

    // Server Synchronizers
    private HashMap<String, Synchronizer> synchronizers = new HashMap<>();

    // Synchronization Data
    private String currentServerID = "";

    /**
     * Constructor
     */
    public SyncManager() {
        serverSQLManager = new ServerSQLManager();
    }

    /**
     * allow other components to enter information into the Sync Manager so that it can manage it
     * <p>
     * if the server is present in either the saved or available servers lists then update it and refresh the list
     * <p>
     * otherwise add it to the available servers list and add it to the UI
     *
     * @param newServer a discovered server
     */
    public void addAvailableServer(Server newServer){
        // A rediscovered saved server is updated in place and written back to the database; an
        // available one is only updated in memory.
        if(savedServers.containsKey(newServer.getUDN())){
            Server existingServer = savedServers.get(newServer.getUDN());
            existingServer.updateValues(newServer);
            SyncApp.getMainWindow().refreshServerList();

            serverSQLManager.addServerToDb(existingServer);
        } else if(availableServers.containsKey(newServer.getUDN())){
            Server existingServer = availableServers.get(newServer.getUDN());
            existingServer.updateValues(newServer);
            SyncApp.getMainWindow().refreshServerList();
        } else {
            // First sighting of a UDN: stored as available and appended to the UI list rather than
            // refreshing the whole list.
            availableServers.put(newServer.getUDN(), newServer);
            SyncApp.getMainWindow().addServerToList(newServer);
        }
    }

    /**
     * Return a server if it's present in the saved or available lists
     *
     * @param UDN a unique identifier for a UPnP device
     * @return null or a Server object, if the UDN is found
     */
    public Server getServer(String UDN){
        // Saved entries win when the same UDN exists in both maps.
        if (savedServers.containsKey(UDN))
            return savedServers.get(UDN);
        else if(availableServers.containsKey(UDN))
            return availableServers.get(UDN);
        else
            return null;
    }

    /**
     * Management for current server ID
     *
     * @param ID a udn
     */
    public void setCurrentServerID(String ID){ currentServerID = ID; }
    public String getCurrentServerID(){ return currentServerID; }

    /**
     * Check if server has a manager
     *
     * @param UDN a udn
     * @return true if mapped
     */
    public boolean serverHasSyncer(String UDN){
        return synchronizers.containsKey(UDN);
    }

    /**
     * Get the server synchronizer for the UDN provided if the server has a manager
     *
     * @param UDN unique identifier for a server
     * @return null or a Synchronizer object
     */
    public Synchronizer getSyncerForServer(String UDN){
        // Returns a syncer only when the UDN also resolves to a known server.
        if(getServer(UDN) != null){
            if(synchronizers.containsKey(UDN)){
                return synchronizers.get(UDN);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * access to the serverSQLManager
     *
     * @return the server SQL manager
     */
    public ServerSQLManager getServerSQLManager() {
        return serverSQLManager;
    }

    /**
     * Return the IP for a unique ID
     *
     * @param UDN serverUniqueID
     * @return ipv4 address (or domain name, maybe) or empty string
     */
    public String getIpForUdn(String UDN){
        Server server = getServer(UDN);

        if(server != null) return server.getIpAddress();

        // An unknown UDN gives an empty string, not null.
        return "";
    }

    /**
     * Set the value of the server 'neverReplace' flag
     * set to true if the server should not be replaced
     *
     * @param UDN serverUniqueID
     */
    public void neverReplace(String UDN){
        Server server = getServer(UDN);

        if(server != null) {
            server.setNeverReplace(Server.SERVER_REPLACEMENT_MODE.NEVER);
            commitServer(server);
        }
    }

    /**
     * Set the value of the server 'neverReplace' flag
     * ask later if true
     *
     * @param UDN serverUniqueID
     */
    public void askToReplaceLater(String UDN){
        Server server = getServer(UDN);

        if(server != null) {
            server.setNeverReplace(Server.SERVER_REPLACEMENT_MODE.NOT_NOW);
            commitServer(server);
        }
    }

    /**
     * Replace server data
     *
     * @param oldUDN old udn
     * @param newUDN new udn that will be used from now on
     */
    public void replaceServer(String oldUDN, String newUDN){
        // Only saved servers with a running syncer can be replaced; otherwise nothing changes.
        if(savedServers.containsKey(oldUDN) && synchronizers.containsKey(oldUDN)){
            logger.info("Stopping " + oldUDN + " for replacement");
            synchronizers.get(oldUDN).stop();
            // The old syncer is stopped before the entry is dropped so it does not keep running
            // unreferenced.
            synchronizers.put(oldUDN, null);
            synchronizers.remove(oldUDN);

            Server server = savedServers.get(oldUDN);
            server.setUDN(newUDN);
            server.setOldUDN(oldUDN);
            server.setNeverReplace(Server.SERVER_REPLACEMENT_MODE.SCHRODINGER);

            // The server is re-keyed under the new UDN before committing, so the commit builds a
            // syncer under the new key and removes the old database row.
            savedServers.remove(oldUDN);
            savedServers.put(newUDN, server);
            commitServer(server, true);
        }
    }

    /**
     * Take a server object and commit it to the database, saving the settings and
     * updating the running server synchronizer, if necessary
     *
     * @param serverToSync  which server to work with
     */
    public void commitServer(Server serverToSync){
        commitServer(serverToSync, false);
    }

    /**
     * Take a server object and commit it to the database, saving the settings and
     * updating the running server synchronizer, if necessary
     *
     * @param serverToSync  which server to work with
     * @param removeOldEntry if true, this method will also remove the old UDN (if one was present) from the database
     */
    public void commitServer(Server serverToSync, boolean removeOldEntry){
        String serverIp = serverToSync.getIpAddress();
        String serverUDN = serverToSync.getUDN();
        logger.debug("Saving " + serverIp + " (" + serverUDN + ")");

        // Save the server's information
        serverToSync.saveSettings();
        savedServers.put(serverUDN, serverToSync);

        // Get manifest info from server synchronizer to avoid creating duplicate folder watchers etc
        ArrayList manifestInfos = new ArrayList<>();
        // A missing syncer surfaces as a NullPointerException here; manifestInfos then stays an
        // empty list.
        try{
            manifestInfos = synchronizers.get(serverUDN).getManifestInfos();
        } catch (NullPointerException e){
            logger.info("No syncer previously existed for " + serverIp + " (" + serverUDN + ")");
        }

        // If the server should be syncing
        logger.debug("Should it sync? " + serverIp + " (" + serverUDN + ")");
        if(serverToSync.shouldSync()){
            serverSQLManager.addServerToDb(serverToSync);

            logger.debug("It should sync " + serverIp + " (" + serverUDN + ")");

            // Stop previous synchronizer, null it out
            logger.debug("Does a syncer exist for " + serverIp + " (" + serverUDN + ")?");
            // The old syncer is stopped before being replaced so two syncers never run for one
            // UDN.
            if(synchronizers.get(serverUDN) != null) {
                logger.debug("It does " + serverIp + " (" + serverUDN + ")");

                logger.debug("Stopping " + serverIp + " (" + serverUDN + ")");
                synchronizers.get(serverUDN).stop();

                logger.debug("Nulling " + serverIp + " (" + serverUDN + ")");
                synchronizers.put(serverUDN, null);
            }

            // Build new synchronizer
            logger.info("Building new syncer " + serverIp + " (" + serverUDN + ")");
            // The syncing branch starts fresh and does not reuse the previous manifest infos.
            synchronizers.put(serverUDN, new Synchronizer(serverToSync));
            synchronizers.get(serverUDN).subscribe(this);
        } else {
            serverSQLManager.addServerToDb(serverToSync);

            // Does a synchronizer exist for the serverUDN
            logger.debug("Does a syncer exist for " + serverIp + " (" + serverUDN + ")?");
            if(synchronizers.get(serverUDN) != null) {
                logger.debug("It does " + serverIp + " (" + serverUDN + ")");

                logger.debug("Stopping " + serverIp + " (" + serverUDN + ")");
                synchronizers.get(serverUDN).stop();

                logger.debug("Nulling " + serverIp + " (" + serverUDN + ")");
                synchronizers.put(serverUDN, null);
            }

            // Build new synchronizer and hand it the previous manifest info
            logger.info("Building new syncer " + serverIp + " (" + serverUDN + ")");
            synchronizers.put(serverUDN, new Synchronizer(serverToSync));
            synchronizers.get(serverUDN).subscribe(this);
            // Only the non-syncing branch hands over the saved manifest infos to the new syncer.
            synchronizers.get(serverUDN).addManifestInfos(manifestInfos);
        }

        // Remove the old saved server entry
        if(removeOldEntry){
            // SQL failures while removing the old entry are logged and do not undo the commit.
            try{
                serverSQLManager.removeOldServerEntryByUdn(serverToSync);
            } catch (SQLException e) {
                logger.error(String.format("SyncManager:CM:UHE:%s", Utilities.ExceptionLogger(e)));
            }
        }
    }

    /**
     * throw the server configuration away
     *
     * @param serverToSync the server to deconfigure
     */
    public void deconfigureServer(Server serverToSync){
        serverToSync.setDefaults();
        // Assumes a syncer exists for this UDN; stop is called on it without a null check.
        Synchronizer remover = synchronizers.get(serverToSync.getUDN());
        remover.stop();
        remover.unsubscribe(this);
        // The entry is nulled then removed, leaving no key for this UDN.
        synchronizers.put(serverToSync.getUDN(), null);
        synchronizers.remove(serverToSync.getUDN());

        forget(serverToSync);
    }

    /**
     * Drops the saved row; the server stays listed as an available one.
     */
    private void forget(Server server) {
        savedServers.remove(server.getUDN());
        availableServers.put(server.getUDN(), server);
        try {
            serverSQLManager.removeServer(server);
        } catch (SQLException e) {
            logger.error(Utilities.ExceptionLogger(e));
        }
    }

    /**
     * Stop syncing with a server; if its syncer is alive, remove this contributor's content from it
     *
     * @param serverToSync the server to stop contributing to
     */
    public void stopContributingRemoveContent(Server serverToSync){
        // Content removal runs on the thread pool only while the syncer thread is still alive.
        if(synchronizers.get(serverToSync.getUDN()).isAlive()){
            // setup a thread to run to remove the content
            SyncApp.getThreadPool().execute(new RemoveAsContributor(serverToSync));
        }
        serverToSync.setDefaults();
        synchronizers.get(serverToSync.getUDN()).stop();
        synchronizers.put(serverToSync.getUDN(), null);
        synchronizers.remove(serverToSync.getUDN());

        forget(serverToSync);
    }

    /**
     * Retrieve all saved server information from database; on failure move the broken database aside
     * and start a fresh one
     */
    public void retrieveSavedServers(){
        try {
            // The whole saved map is replaced by the database contents before syncers are built.
            savedServers = serverSQLManager.getAllServersFromDB();
            buildSyncersForAllSavedServers();
        } catch (SQLException e) {
            logger.error("Error retreiving saved servers from database " + e);
            serverSQLManager.close();

            File serverDatabaseFile = new File(Globals.SERVER_DATABASE);
            try {
                // On a read failure the database file is moved aside with a timestamped suffix (no
                // colons, which some file systems refuse), then a fresh one is opened and
                // initialized even if the move failed.
                FileUtils.moveFile(serverDatabaseFile, new File(Globals.SERVER_DATABASE + ".broken-" + new Date().getTime()));
            } catch (IOException e1) {
                logger.error(Utilities.ExceptionLogger(e1));
            } finally {
                serverSQLManager.open();
                serverSQLManager.initialize();
            }
        }
    }

    /**
     * Build a synchronizer for all available saved servers
     * Set the first one in the database as the current server to display in UI
     */
    public void buildSyncersForAllSavedServers(){
        // Each saved server gets a subscribed syncer and a UI list entry.
        for(Map.Entry<String, Server> bluePrintServers: savedServers.entrySet()) {
            // Get server from server manager with settings.
            Server buildServer = getServer(bluePrintServers.getKey());

            // Build new synchronizer and add to SyncManager's list
            Synchronizer buildSyncer = new Synchronizer(buildServer);

            // Subscribe to syncer's event thrower
            buildSyncer.subscribe(this);

            // Add syncer to synchronizers{}
            synchronizers.put(buildServer.getUDN(), buildSyncer);

            // Add to SwingUI list
            SyncApp.getMainWindow().addServerToList(buildServer);
        }

        // Set the first one in the database as the current server to display in UI
        for(Map.Entry<String, Server> currentServers : savedServers.entrySet()){
            // Only the first entry in HashMap iteration order is selected; that order is not the
            // database order.
            Server bootServer = getServer(currentServers.getKey());
            SyncApp.getMainWindow().setSelectedServer(bootServer);
            setCurrentServerID(bootServer.getUDN());
            break;
        }

        logger.info("There are " + synchronizers.keySet().size() + " synchronizers running");
    }


    /**
     * If any syncer is distressed, then
     * @return true
     */
    public boolean isAnySyncerDistressed(){
        // Also true for any syncer entry; an empty map gives false.
        return synchronizers.entrySet().stream().anyMatch(
            e -> e.getValue().isDistressed());
    }


    /**
     * Handle property change events
     * @param evt description of the change event
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object newValue = evt.getNewValue();

        switch (evt.getPropertyName()){
        case "distressed":
            // Re-evaluates all syncers instead of trusting the single event's value.
            notify("distressedSyncer", isAnySyncerDistressed());
            break;
        case "syncerStatusDetailsChanged":
            if(newValue instanceof String) {
                // Only String payloads are forwarded.
                notify("syncerStatusDetailsChanged", newValue);
            }
            break;
        }
    }
}
