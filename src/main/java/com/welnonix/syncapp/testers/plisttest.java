package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.support.Utilities;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
* This class implements a simple test of the com.dd.plist library
*
*/
public class plisttest {

	/**
	 * Log format string
	 */
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";

	/**
     * Property list file to parse
     */
    private static File testFile = new File("/Users/exampleuser/Dropbox/Example/Development/SyncV2/trunk/Test_Materials/Another giant library.xml");
	
	/**
	 * Application logger 
	 */
	private static Logger logger = Logger.getLogger(plisttest.class);
	
	/**
	 * Main method
	 * 
	 * @param args	commmandline arguments
	 */
	public static void main(String[] args) {
		
		// Create and add a console appender
		ConsoleAppender appender = new ConsoleAppender();
		// Without a layout the appender has nothing to format events with, so it is set before
		// activateOptions applies the settings.
		appender.setLayout(new PatternLayout(LOG_PATTERN));
		appender.setEncoding("UTF-8");
		appender.setThreshold(Level.ALL);
		appender.activateOptions();
		// Attaching to the root logger sends output from every class's logger to the console, not
		// just this class's.
		Logger.getRootLogger().addAppender(appender);
		
		try {
			// The cast assumes the file's root element is a dictionary; any other root, a missing
			// file or a parse failure lands in the catch below.
			NSDictionary dictionary = (NSDictionary) PropertyListParser.parse(testFile);
			
		} catch (Exception e) {
			logger.error(String.format("AILF:NEW:%s", Utilities.ExceptionLogger(e)));
		}
		
	}

}
