/*
 * Toggles debug launch settings in a plist file. Inside the JavaX dictionary it removes the
 * Arguments and JVMArguments keys if either is present, or else adds both with the value "debug".
 * It then writes the whole plist back over the file as XML. Running it twice returns to the
 * starting state, except that a dictionary holding only one of the keys ends up with neither.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.support.Utilities;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class debugtester {
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
	
	private static File testFile = new File("/Users/devuser/Desktop/temp/Info.plist"); 
	
	private static Logger logger = Logger.getLogger(debugtester.class);
	
	public static void main(String[] args) {
		// log to console by default
		ConsoleAppender console = new ConsoleAppender(); 
		PatternLayout layout = new PatternLayout(LOG_PATTERN);
		console.setLayout(layout); 
		console.setEncoding("UTF-8"); 
		console.setThreshold(Level.ALL);
		console.activateOptions();
		
		//add appender to root logger
		Logger.getRootLogger().addAppender(console);
		
		try {
			NSDictionary parsedPlist = (NSDictionary) PropertyListParser.parse(testFile);
			String javaKey = "JavaX"; 
			
			// Without a JavaX entry, nothing is changed and the file is not rewritten.
			if (parsedPlist != null && parsedPlist.containsKey(javaKey))
			{
				NSDictionary javaDict = (NSDictionary)parsedPlist.get(javaKey);
				boolean changed = false;
				String argKey = "Arguments";
				String jvmKey = "JVMArguments";
				String localDebugString = "debug";
				
				if (javaDict != null)
				{
					
					// toggle: remove existing debug arguments, or add them if absent
					if (javaDict.containsKey(argKey) || javaDict.containsKey(jvmKey)) {
						changed = true;
					}
					javaDict.remove(argKey);
					javaDict.remove(jvmKey);
					
					if (!changed) {
						javaDict.put(argKey, localDebugString);
						javaDict.put(jvmKey, localDebugString);
					}
				}
				
				try {
					// The result is always XML even if the file was binary. TRUNCATE_EXISTING with
					// CREATE overwrites the file in place, and getBytes encodes with the default
					// charset.
					Files.write(testFile.toPath(), parsedPlist.toXMLPropertyList().getBytes(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
				} catch (Exception iex) {
					logger.warn(iex);
				}
			}
		}catch(Exception ex) {
			logger.error(String.format("AILF:NEW:%s", Utilities.ExceptionLogger(ex)));
		}
	}
}
