/*
 * Manual check of the permission-fixing task: clears the data-folder flags, logs to the console,
 * and runs the task on one path.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.tasks.FixPermissions;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class FixPermissionsTest {

	private Logger logger = Logger.getLogger(getClass());
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";

	public static void main(String args[])
	{
		
		// Cleared first so the task sees a missing, unreadable and unwritable data folder.
		Globals.HAS_DATA_FOLDER = false;
		Globals.CAN_READ_DATA_FOLDER = false;
		Globals.CAN_WRITE_DATA_FOLDER = false;
		ConsoleAppender consoleAppender = new ConsoleAppender();
		consoleAppender.setLayout(new PatternLayout(LOG_PATTERN));
		consoleAppender.setEncoding("UTF-8");
		consoleAppender.setThreshold(Level.ALL);
		consoleAppender.activateOptions();
		Logger.getRootLogger().addAppender (consoleAppender);
		
		// main returns at once; this non-daemon thread keeps the JVM alive until the task
		// finishes.
		new Thread(new FixPermissions("/files/test")).start();
	}
}
