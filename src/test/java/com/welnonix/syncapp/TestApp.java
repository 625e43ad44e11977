package com.welnonix.syncapp;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Starts the program as SyncApp.main does, in a fresh home folder. Each test class runs in its own
 * JVM (see the pom), since Globals derives its paths from the home folder once.
 */
public class TestApp {

	public static File start() throws Exception {
		File home = Files.createTempDirectory("lumenfield-home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		SyncApp.main(new String[0]);
		waitFor(() -> SyncApp.getUpdateManager() != null && new File(Globals.SERVER_DATABASE).exists(), 20000);
		Thread.sleep(1000);
		return home;
	}

	public static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(100);
		}
	}

	/** Lets the event thread run what was handed to it so far. */
	public static void flushEventThread() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
	}
}
