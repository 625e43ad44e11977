/*
 * Sends every log level to the console as UTF-8, then runs AiTunesLibraryFinder once on the main
 * thread.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.tasks.AiTunesLibraryFinder;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class AiTunesLibraryFinderTester {

    /**
     * Timestamp, thread name padded to 10, level padded to 5 in brackets, last part of the logger
     * name padded to 40, then the message.
     */
    private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";

    public static void main (String[] args) {
        ConsoleAppender appender = new ConsoleAppender();
        PatternLayout patternLayout = new PatternLayout(LOG_PATTERN);
        appender.setLayout(patternLayout);
        appender.setEncoding("UTF-8");
        appender.setThreshold(Level.ALL);
        appender.activateOptions();
        Logger.getRootLogger().addAppender(appender);

        AiTunesLibraryFinder tester = new AiTunesLibraryFinder();
        tester.run();
    }
}
