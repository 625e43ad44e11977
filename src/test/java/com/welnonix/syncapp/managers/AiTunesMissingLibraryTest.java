/*
 * Points the app at a library path that does not exist and checks that the main window's status
 * warns about it only while the shown server syncs iTunes content. applyShown selects the server
 * in the window on the event thread, sets it to sync with the given type, commits it and waits
 * until its synchronizer exists.
 */
package com.welnonix.syncapp.managers;

import static org.junit.Assert.assertFalse;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.support.Server;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class AiTunesMissingLibraryTest {

	/** Listed, shown in the window, set to sync with this iTunes sync type and applied. */
	private static void applyShown(String udn, Server.ITUNES_SYNC_TYPE syncType) throws Exception {
		Server server = TestApp.listServer(udn);
		SwingUtilities.invokeAndWait(() -> SyncApp.getMainWindow().serverList.setSelectedValue(server, true));
		server.setNewShouldSync(true);
		server.setNewSyncType(syncType);
		SyncApp.getSyncManager().commitServer(server);
		TestApp.waitFor(() -> SyncApp.getSyncManager().serverHasSyncer(udn), 10000);
	}

	@Test
	public void aMissingLibraryIsWarnedOfOnlyForAServerThatSyncsiTunes() throws Exception {
		TestApp.home();
		new File(Globals.DATA_FOLDER).mkdirs();
		Files.write(new File(Globals.ITUNES_LOCATION_OVERRIDE).toPath(), "/nowhere/iTunes Music Library.xml".getBytes());
		TestApp.start();
		applyShown("aaaa-itunes", Server.ITUNES_SYNC_TYPE.ALL);
		TestApp.waitFor(() -> SyncApp.getMainWindow().serverStatusLabel.getText().contains("ensure iTunes is sharing its library"), 10000);

		applyShown("bbbb-folders", Server.ITUNES_SYNC_TYPE.NONE);
		// The pause and the flush give any late warning time to reach the label before it is read;
		// the label now follows bbbb-folders, whose sync type is NONE.
		Thread.sleep(2000);
		TestApp.flushEventThread();
		assertFalse(SyncApp.getMainWindow().serverStatusLabel.getText().contains("ensure iTunes"));
	}
}
