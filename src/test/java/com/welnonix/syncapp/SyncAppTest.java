/*
 * Runs the program with a plain file as its home folder, so it cannot make a data folder. It then
 * answers the resulting dialogs until the program exits, and checks the outcome.
 */
package com.welnonix.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.security.Permission;

import org.junit.Test;

public class SyncAppTest {

	@Test
	public void withoutAUsableDataFolderTheUserCanOnlyRetryOrLeave() throws Exception {
		// A file as the home folder: no data folder can be made under it.
		File home = File.createTempFile("not-a-folder", "");
		System.setProperty("user.home", home.getAbsolutePath());
		int[] exit = { -1 };
		// Turns System.exit into an exception that records its status. Every other permission is
		// allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		Thread start = new Thread(() -> SyncApp.main(new String[0]));
		// A daemon thread, so a start that blocks cannot keep the test JVM alive.
		start.setDaemon(true);
		start.start();

		try {
			TestApp.click("Fix it");
			TestApp.click("More Info");
			TestApp.waitFor(() -> exit[0] != -1, 10000);
		} finally {
			// Removed whatever happens, so the JVM can exit normally afterwards.
			System.setSecurityManager(null);
		}
		// The user only clicked Fix it, then More Info, and the program must end with status 1, no
		// data folder and no main window.
		assertEquals(1, exit[0]);
		assertFalse(Globals.HAS_DATA_FOLDER);
		assertNull(SyncApp.getMainWindow());
	}
}
