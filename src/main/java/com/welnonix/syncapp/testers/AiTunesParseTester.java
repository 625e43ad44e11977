/*
 * Deletes the test database file, then opens it and builds the library tables when testingTheDB is
 * set. It parses a library XML file into it through the shared SQLManager, then flushes the
 * pending batch and ends the transaction.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.itunesinterop.AiTunesParser;
import com.welnonix.syncapp.managers.SQLManager;

import java.io.File;
import java.sql.SQLException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class AiTunesParseTester {
	
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
	private static File testFile = new File("/Users/tester/Dropbox/Work/Ticket Files/syncv2noplaylists/iTunes Music Library.xml");
	private static File testDB = new File("/Users/tester/Development/itunes-test.db3");
	private static Logger logger = Logger.getLogger(AiTunesParseTester.class);
	private static boolean testingTheDB = true;
	/**
	 * Static so that getSQLManager hands other code the same instance the parser writes through.
	 */
	private static SQLManager sqlManager = new SQLManager(true, false, true);
	
	public static void main (String[] args) {
		ConsoleAppender appender = new ConsoleAppender();
		PatternLayout patternLayout = new PatternLayout(LOG_PATTERN);
		appender.setLayout(patternLayout);
		appender.setEncoding("UTF-8");
		appender.setThreshold(Level.ALL);
		appender.activateOptions();
		Logger.getRootLogger().addAppender(appender);
		
		// Deleting first makes each run start from an empty database; a missing file is simply
		// ignored.
		testDB.delete();

		if (testingTheDB) {
			sqlManager.openiTunesForTesting(testDB.getAbsolutePath());
			sqlManager.buildiTunesTables();
		}

		AiTunesParser tester = new AiTunesParser(true, testFile, sqlManager);
		tester.parse();

		// The batch runs before the transaction ends, so queued rows are flushed before it closes;
		// a SQLException is only printed.
		try {
			sqlManager.runBatch(false, true);
			sqlManager.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	public static SQLManager getSQLManager () {
		return sqlManager;
	}
}
