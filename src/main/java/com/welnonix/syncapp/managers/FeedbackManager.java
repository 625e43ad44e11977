/*
 * Routes per-server updates from the synchronizers to the main window, passing on only those for
 * the server currently being viewed. Each update is also stored under its server's UDN, so the
 * view can fetch the latest one with getLatestUpdateForServer after switching servers through
 * setCurrentServerID.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Server;

import java.util.HashMap;

public class FeedbackManager {

	private HashMap<String, Object> feedbackMap = new HashMap<String, Object>();
	/**
	 * Matching is by case-insensitive UDN, so while this is empty no update is forwarded unless a
	 * server's UDN is itself empty.
	 */
	private String currentServerID = "";// invalid, but not set

	public FeedbackManager() {
	}

	public void sendUpdateToUI(Server server, Object update) {
		// The update is stored before the check, so updates for servers not on screen are still
		// kept for later.
		feedbackMap.put(server.getUDN(), update);

		if (this.currentServerID.equalsIgnoreCase(server.getUDN())) {
			SyncApp.getMainWindow().messageFromSynchronizers(update);
		} else {
			// Server Page won't view this update if it's not for the server
			// we're viewing right now
		}
	}

	public Object getLatestUpdateForServer(Server server) {
		// A server with no stored update gets an empty string, not null.
		Object latestUpdate = "";

		if (feedbackMap.containsKey(server.getUDN())) {
			latestUpdate = feedbackMap.get(server.getUDN());
		}

		return latestUpdate;
	}

	public void serverInfoUpdate(Server server) {
		if (this.currentServerID.equalsIgnoreCase(server.getUDN())) {
			SyncApp.getMainWindow().updateServerInfo();
		}
	}

	public void serverAvailabilityUpdate(Server server) {
		if (this.currentServerID.equalsIgnoreCase(server.getUDN())) {
			SyncApp.getMainWindow().updateServerAvailability();
		}
	}

	public void syncUpdateUpdate() {
		SyncApp.getMainWindow().updateSyncUpdate();
	}

	public void refreshCurrentServer(Server server) {
		if (this.currentServerID.equalsIgnoreCase(server.getUDN())) {
			SyncApp.getMainWindow().refreshCurrentServer();
		}
	}

	public void osPermissionsProblem() {
		// The repair prompt is shown only on macOS; on other systems the call does nothing.
		if (Globals.IS_MAC) {
			SyncApp.getMainWindow().promptForOsPermissionsRepair();
		}
	}

	public void serverIpAddressMatchConfirmation(String oldMatchingMacIP, String newIP) {
		SyncApp.getMainWindow().promptForServerCombine(oldMatchingMacIP, newIP);

	}

	public String getCurrentServerID() {
		return currentServerID;
	}

	public void setCurrentServerID(String currentServerID) {
		this.currentServerID = currentServerID;
	}

}
