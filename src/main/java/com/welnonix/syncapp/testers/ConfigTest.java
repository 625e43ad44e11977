/*
 * Manual check of the configuration store: sends all log output to the console, then loads
 * settings, enables run-at-startup, saves them and loads them again.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.configuration.Configuration;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ConfigTest
{

	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
	private static Logger logger = Logger.getLogger(ConfigTest.class);

	public static void main(String[] args)
	{
		ConsoleAppender consoleAppender = new ConsoleAppender();
		consoleAppender.setLayout(new PatternLayout(LOG_PATTERN));
		consoleAppender.setEncoding("UTF-8");
		consoleAppender.setThreshold(Level.ALL);
		consoleAppender.activateOptions();
		Logger.getRootLogger().addAppender (consoleAppender);
		
		Configuration c = Configuration.getConfiguration();
		c.load();
		c.setRunAtStartup(true);
		c.save();
		// Loading again after save reads the stored settings back, exercising the full round trip.
		c.load();
	}
	
}
