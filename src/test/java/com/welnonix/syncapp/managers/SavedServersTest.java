/*
 * Writes a server straight into the database before the app starts, then checks that start-up
 * restores it. The restored server must be selected in the window, current in the feedback
 * manager, given a synchronizer, and shown with its saved sync settings and folder.
 */
package com.welnonix.syncapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.support.Server;

import org.junit.Test;

public class SavedServersTest {

	@Test
	public void aSavedServerIsRestoredSelectedAndSynchronizedAtStart() throws Exception {
		TestApp.home();
		new java.io.File(com.welnonix.syncapp.Globals.DATA_FOLDER).mkdirs();
		ServerSQLManager database = new ServerSQLManager();
		database.open();
		database.initialize();
		Server saved = new Server("127.0.0.1", "");
		saved.setUDN("5a7ed000-0000-4000-8000-000000000002");
		saved.setWebPort(9);
		saved.setNewShouldSync(true);
		saved.setNewSyncType(Server.ITUNES_SYNC_TYPE.ALL_PLAYLISTS);
		saved.addNewOtherLocation("/tmp");
		saved.saveSettings();
		database.addServerToDb(saved);
		database.close();
		// An empty contributor ID file (an interrupted write) must not stop the start.
		new java.io.File(com.welnonix.syncapp.Globals.CONTRIBUTOR_ID_LOC).createNewFile();

		TestApp.start();
		MainWindow window = SyncApp.getMainWindow();
		// currentServer is set some time after start, so it is polled for.
		TestApp.waitFor(() -> window.currentServer != null, 10000);
		// Flushed so the controls filled in on the event thread are read only after they were set.
		TestApp.flushEventThread();
		assertEquals(saved.getUDN(), window.currentServer.getUDN());
		assertEquals(saved.getUDN(), SyncApp.getFeedbackManager().getCurrentServerID());
		assertTrue(SyncApp.getSyncManager().serverHasSyncer(saved.getUDN()));
		assertTrue(window.shouldSyncBox.isSelected());
		assertEquals(Server.ITUNES_SYNC_TYPE.ALL_PLAYLISTS, window.syncTypeBox.getSelectedItem());
		assertEquals("/tmp", window.folderListModel.get(0));
	}
}
