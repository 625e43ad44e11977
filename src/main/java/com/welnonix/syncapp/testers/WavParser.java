/*
 * Lists a fixed test directory and skips AppleDouble "._" files, .DS_Store and any name not ending
 * in ".wav". Each remaining file is parsed with WavFactory, and when that yields a track its GUID
 * is built and the track is logged.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.support.wave.WavFactory;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class WavParser {
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
    private static String testDir = "/home/devuser/Dropbox/ExampleCorp/Development/WavFixer/test_content/compare/";
    
    private static Logger logger = Logger.getLogger(WavParser.class);
    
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
        
        File dir = new File(testDir);
        // File.list returns null when the path is not a readable directory, which makes this loop
        // throw.
        for(String file : dir.list()) {
        	
        	// guard
        	if (file.startsWith("._"))
        	{
            	continue;
            }
        	if (file.equalsIgnoreCase(".DS_Store"))
        	{
        		continue;
        	}
        	// This suffix test is case-sensitive, so "A.WAV" is skipped, while the .DS_Store test
        	// above ignores case.
        	if (!file.endsWith(".wav")) {
        		continue;
        	}
        	
        	// testDir ends with a slash, so plain concatenation forms the full path.
        	AFolderMonitorTrack track = WavFactory.process(testDir + file);
        	
        	// Files for which process returns null are skipped without any log line.
        	if (track != null) {
        		track.buildGuid();
        		
        		logger.warn(track);
        	}
        }
	}
	
	
}
