/*
 * Runs every entry of a fixed test folder through AiffFactory.process and, for each one that
 * yields a track, builds its GUID and logs the track at warn level.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.support.aiff.AiffFactory;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class AiffParser {
	
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
	private static String testDir = "/Volumes/Music/Test Media/AIFF/";
	private static Logger logger = Logger.getLogger(AiffParser.class); 
	
	public static void main (String[] args) {
		//Configure Logger
		ConsoleAppender appender = new ConsoleAppender();
		PatternLayout patternLayout = new PatternLayout(LOG_PATTERN);
		appender.setLayout(patternLayout);
		appender.setEncoding("UTF-8");
		appender.setThreshold(Level.ALL);
		appender.activateOptions();
		Logger.getRootLogger().addAppender(appender);

		logger.debug("AFP:START");
		
		// File.list returns null when the folder is missing, which makes the loop below throw; the
		// names come back without the folder prefix.
		String[] files = new File(testDir).list();
		
		for (String file : files) {
			// testDir ends with a slash, so plain concatenation gives the full path.
			AFolderMonitorTrack track = AiffFactory.process(testDir + file);
			if (track != null) {
				track.buildGuid();
				logger.warn(track);
			}
		}
		
		
		logger.debug("AFP:FINISH");
	}
	
}
