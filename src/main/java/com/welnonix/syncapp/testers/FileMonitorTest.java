/*
 * Watches a folder and logs each file and directory create, change and delete at info level. A
 * FileAlterationObserver snapshots the folder and reports differences to the anonymous listener,
 * and a FileAlterationMonitor polls it once a second on its own thread.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Utilities;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

public class FileMonitorTest implements Runnable {
	
	private Logger logger = Logger.getLogger(this.getClass()); 
	
	@Override
	public void run() {
		logger.warn("FILE MONITOR TEST RUNNING");
		
		File libraryFile = new File(Globals.ITUNESLIBRARY);
		File observedDirectory = libraryFile.getParentFile();
		// The watched folder is Desktop/Test under the home folder; the library's parent computed
		// above is replaced.
		observedDirectory = new File(Globals.HOME + Globals.SEPARATOR + "Desktop" + Globals.SEPARATOR + "Test");
		
		FileAlterationObserver observer = new FileAlterationObserver(observedDirectory);
		observer.addListener(new FileAlterationListener() {
			
			// The observer calls onStart and onStop around every poll, so leaving them empty
			// avoids a log line each second.
			@Override
			public void onStop(FileAlterationObserver stoppedObserver) {}
			
			@Override
			public void onStart(FileAlterationObserver startedObserver) {}
			
			@Override
			public void onFileDelete(File file) {
				logger.info("File Delete " + file.getAbsoluteFile());
			}
			
			@Override
			public void onFileCreate(File file) {
				logger.info("File Create " +  file.getAbsoluteFile());
			}
			
			@Override
			public void onFileChange(File file) {
				logger.info("File Change " +  file.getAbsoluteFile());
			}
			
			@Override
			public void onDirectoryDelete(File directory) {
				logger.info("Directory Delete " +  directory.getAbsoluteFile());
			}
			
			@Override
			public void onDirectoryCreate(File directory) {
				logger.info("Directory Create " +  directory.getAbsoluteFile());
			}
			
			@Override
			public void onDirectoryChange(File directory) {
				logger.info("Directory Change " +  directory.getAbsoluteFile());
			}
		});
		
		FileAlterationMonitor  monitor = new FileAlterationMonitor(1000);
		monitor.addObserver(observer);
		
		try {
			// start launches the polling thread and returns, so run finishes at once while polling
			// carries on; nothing in run stops it.
			monitor.start();
		} catch (Exception e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
		
		logger.warn("FILE MONITOR TEST YIELDING");
		Thread.yield();
	}

}
