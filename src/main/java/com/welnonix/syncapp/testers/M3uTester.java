/*
 * Sets the global debug flag from the arguments and attaches a console appender to the root
 * logger. It then parses each of a fixed list of M3U playlist paths with M3uFactory and logs the
 * track count of each result.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.m3u.M3uFactory;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class M3uTester {
	
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
	
	private static String[] testFiles = {
			"/Users/devuser/Dropbox/Music/Programming Music/Cyber Coding/vlctest.m3u",
			"/Users/devuser/Dropbox/Music/Programming Music/Cyber Coding/Cyber Coding - vlctest.m3u",
			"/Users/devuser/Dropbox/Music/Programming Music/Cyber Coding/Cyber Coding.m3u"			
	};
	
	private static Logger logger = Logger.getLogger(M3uTester.class);
    
	public static void main(String[] args) 
	{
		for(String param : args) 
		{
			// Any argument equal to "debug", in any case, sets Globals.DEBUG; this happens before
			// any playlist is processed.
			if (param.equalsIgnoreCase("debug"))
			{
				Globals.DEBUG = true;
			}
		}
		
		// log to console by default
		ConsoleAppender console = new ConsoleAppender(); 
		PatternLayout layout = new PatternLayout(LOG_PATTERN);
		console.setLayout(layout); 
		console.setEncoding("UTF-8"); 
		console.setThreshold(Level.ALL);
		// activateOptions applies the layout, encoding and threshold; adding the appender to the
		// root logger makes every class's logger print to the console.
		console.activateOptions();
		
		//add appender to root logger
		Logger.getRootLogger().addAppender(console);
		
		
		for(String playlist : testFiles) 
		{
			AFolderMonitorPlaylist item = M3uFactory.process(playlist);
			// The count is logged straight from the returned playlist, with no null check.
			logger.info(item.getTrackCount());
		}
	}
}
