/*
 * Drives the Swing main window of a running app, making each change on the event thread with
 * invokeAndWait and reading results after flushing that thread. It checks that selecting a server
 * in the list decides whose status updates reach the window. It checks that Apply saves settings
 * and builds a synchronizer, while Revert restores unsaved edits. It also checks that log export
 * produces a zip, and that the About dialog lists the version and libraries.
 */
package com.welnonix.syncapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.support.Server;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainWindowTest {
	private static MainWindow window;

	@BeforeClass
	public static void startApp() throws Exception {
		TestApp.start();
		window = SyncApp.getMainWindow();
	}

	@Test
	public void selectionRoutesOnlyTheShownServersUpdatesToTheWindow() throws Exception {
		Server shown = TestApp.listServer("aaaa-shown");
		Server other = TestApp.listServer("bbbb-other");
		SwingUtilities.invokeAndWait(() -> window.serverList.setSelectedValue(shown, true));

		// Selecting a server sets it as current in both the feedback manager and the sync manager.
		assertEquals("aaaa-shown", SyncApp.getFeedbackManager().getCurrentServerID());
		assertEquals("aaaa-shown", SyncApp.getSyncManager().getCurrentServerID());
		SyncApp.getFeedbackManager().sendUpdateToUI(shown, "Scanning shown");
		SyncApp.getFeedbackManager().sendUpdateToUI(other, "Scanning other");
		TestApp.flushEventThread();
		// Only the shown server's update reaches the label; the other's is kept and shown later.
		assertEquals("Scanning shown", window.serverStatusLabel.getText());

		// Selecting the other server replays its latest update.
		SwingUtilities.invokeAndWait(() -> window.serverList.setSelectedValue(other, true));
		TestApp.flushEventThread();
		assertEquals("Scanning other", window.serverStatusLabel.getText());
	}

	@Test
	public void applyPersistsAndBuildsASynchronizerAndRevertRestores() throws Exception {
		Server server = TestApp.listServer("cccc-apply");
		SwingUtilities.invokeAndWait(() -> {
			window.serverList.setSelectedValue(server, true);
			// One click turns sync on, which marks the settings dirty and enables Apply.
			window.shouldSyncBox.doClick();
		});
		assertTrue(server.areSettingsDirty());
		assertTrue(window.applyButton.isEnabled());
		SwingUtilities.invokeAndWait(() -> window.applyButton.doClick());
		TestApp.waitFor(() -> SyncApp.getSyncManager().serverHasSyncer("cccc-apply"), 10000);
		// Read back from the database, so the setting was saved rather than only held on the
		// object.
		assertTrue(SyncApp.getSyncManager().getServerSQLManager().getServerFromDB("cccc-apply").shouldSync());

		// An unsaved edit is undone by Revert.
		SwingUtilities.invokeAndWait(() -> window.shouldSyncBox.doClick());
		assertFalse(server.newShouldSync());
		SwingUtilities.invokeAndWait(() -> window.revertButton.doClick());
		assertTrue(server.newShouldSync());
		assertTrue(window.shouldSyncBox.isSelected());
		assertFalse(window.applyButton.isEnabled());
		assertTrue(window.stopContributingButton.isEnabled());
	}

	@Test
	public void exportedLogsHoldTheDataFoldersLogFiles() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.exportLogsButton.doClick());
		java.io.File zip = new java.io.File(com.welnonix.syncapp.support.LogZipper.OUTPUT_ZIP_FILE);
		TestApp.waitFor(zip::exists, 10000);
		// Lets the zip finish being written after the file first appears, before it is opened.
		Thread.sleep(500);
		try (java.util.zip.ZipFile entries = new java.util.zip.ZipFile(zip)) {
			assertTrue(entries.getEntry("LogFiles/lumenfieldsync.log") != null);
		}
	}

	@Test
	public void aboutShowsTheVersionAndTheLibraries() throws Exception {
		// invokeLater, because the modal About dialog would block an invokeAndWait until it
		// closes.
		SwingUtilities.invokeLater(() -> window.aboutButton.doClick());
		TestApp.waitFor(() -> TestApp.shownButton("OK") != null, 10000);
		JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, TestApp.shownButton("OK"));
		String html = ((JEditorPane) ((JScrollPane) pane.getMessage()).getViewport().getView()).getText();
		assertTrue(html.contains("Version " + Globals.APP_VERSION));
		assertTrue(html.contains("JmDNS"));
		TestApp.click("OK");
		TestApp.waitFor(() -> TestApp.shownButton("OK") == null, 10000);
	}
}
