/*
 * Attaches two appenders to the root logger, one to the console at every level and one to a
 * size-rolled log file, then logs a start marker and runs MusicParser.parse once. The appenders
 * are attached before parse is called, so everything it logs reaches both outputs.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.itunesinterop.MusicParser;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class MusicParserTester {
	private static Logger logger = Logger.getLogger(MusicParserTester.class);
	
	public static void main(String[] args) {
		// log to console (default behavior)
		ConsoleAppender console = new ConsoleAppender(); 
		PatternLayout layout = new PatternLayout(Globals.LOG_PATTERN);
		console.setLayout(layout); 
		console.setEncoding("UTF-8"); 
		console.setThreshold(Level.ALL);
		console.activateOptions();
		
		//add appender to root logger
		Logger.getRootLogger().addAppender(console);
		
		// do file logging
		RollingFileAppender rollingFile = new RollingFileAppender();
		rollingFile.setName("RollingFileLogger");
		rollingFile.setFile("/Users/devuser/Desktop/itunes-cli/parsetest.log");
		rollingFile.setLayout(new PatternLayout(Globals.LOG_PATTERN));
		rollingFile.setEncoding("UTF-8");
		// Globals.DEBUG is read at this moment and nothing here sets it, so its default decides
		// whether levels below INFO reach the file.
		rollingFile.setThreshold(Globals.DEBUG ? Level.ALL : Level.INFO);
		// When the file passes 2048 KB it is rolled over, keeping at most 20 numbered backups.
		// setAppend(true) continues an existing file instead of truncating it.
		rollingFile.setMaxFileSize("2048KB");
		rollingFile.setMaxBackupIndex(20);
		rollingFile.setAppend(true);
		rollingFile.activateOptions();
		
		//add appender to root logger
		Logger.getRootLogger().addAppender(rollingFile);
		
	
		logger.info("---APP START---");
		
		MusicParser mp = new MusicParser();
		mp.parse();
		
	}
}
