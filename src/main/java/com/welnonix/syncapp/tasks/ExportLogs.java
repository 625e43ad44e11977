package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.support.Utilities;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Exports the log zip and reveals it in the file explorer, skipping the call if an export is
 * already running.
 */
public class ExportLogs implements Runnable {

	/**
	 * A plain static flag with no synchronization, so two threads may still both pass the check.
	 */
	private static boolean executing = false;
	
	private Logger logger = Logger.getLogger(this.getClass());
	
	@Override
	public void run() {
		if (!executing) {
			executing = true;
			logger.info("Exporting logs to desktop");
			try {				
				File zipLogsFile = Utilities.exportLogZip(false);
				if (zipLogsFile != null && zipLogsFile.exists())
					Utilities.revealInFileExplorer(zipLogsFile);
			} catch (IOException e) {
				logger.error("Error while exporting logs " + Utilities.ExceptionLogger(e));
			} finally {
				executing = false;
			}
		}
	}
}
