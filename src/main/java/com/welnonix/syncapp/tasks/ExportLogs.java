/*
 * Zips the application logs and reveals the zip in the file browser, skipping the run entirely if
 * another export is already in progress.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.support.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ExportLogs implements Runnable {

	/**
	 * Set and cleared atomically, so only one of two threads starting at once passes the check.
	 */
	private static final AtomicBoolean executing = new AtomicBoolean(false);
	
	private Logger logger = Logger.getLogger(this.getClass());
	
	@Override
	public void run() {
		// A thread that loses the race returns at once without logging; the finally clears the
		// flag even when the export throws.
		if (executing.compareAndSet(false, true)) {
			logger.info("Exporting logs to desktop");
			try {				
				File zipLogsFile = Utilities.exportLogZip(false);
				if (zipLogsFile != null && zipLogsFile.exists())
					Utilities.revealInFileExplorer(zipLogsFile);
			} catch (IOException e) {
				logger.error("Error while exporting logs " + Utilities.ExceptionLogger(e));
			} finally {
				executing.set(false);
			}
		}
	}
}
