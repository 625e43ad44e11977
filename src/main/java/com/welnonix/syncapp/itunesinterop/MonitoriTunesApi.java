/*
 * Watches the iTunes library for changes by running a command-line helper every 15 seconds and
 * comparing the hash it prints with the last one seen. monitoriTunes schedules MonitoriTunesWorker
 * on the app's thread pool and keeps the ScheduledFuture in libraryPolling, through which polling
 * can be cancelled. When the hash differs, the worker calls iTunesLibraryChanged with true if
 * Utilities.guidIsEmpty holds for lastHash, and with null otherwise, then records the new hash.
 */
package com.welnonix.syncapp.itunesinterop;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MonitoriTunesApi implements IMonitoriTunes {
	
    private IHandleiTunesChanges changeHandler = null;
    /**
     * Hash from the last run that saw a change; it is read and written only by the worker.
     */
    private UUID lastHash = Utilities.StringToUUID("00000000-0000-0000-0000-000000000000");
    public ScheduledFuture<?> libraryPolling = null;
    
    public MonitoriTunesApi(IHandleiTunesChanges library) {
        changeHandler = library;
    }
    
	@Override
	public void monitoriTunes() {
		// The first run starts at once and each later run starts 15 seconds after the previous one
		// ends, so the runs don't overlap.
		libraryPolling = SyncApp.getThreadPool().scheduleWithFixedDelay(new MonitoriTunesWorker(), 0, 15, TimeUnit.SECONDS);
	}

    @Override
    public void initialScan() {
    	
    }
    
    private class MonitoriTunesWorker implements Runnable {

     	private Logger logger = Logger.getLogger(getClass());
    	
        @Override
        public void run() {
            try {
                // start process
                String[] cmd = {AiTunes.getiTunesCLIPath(), "hash"};
                long startTime = System.currentTimeMillis();
                Process pid = Runtime.getRuntime().exec(cmd);
                // get the output
                BufferedReader in = new BufferedReader(new InputStreamReader(pid.getInputStream()));
                // read the output line by line
                String output;
                while ((output = in.readLine()) != null) {
                    String[] tokens = output.split(":");
                    // Only lines that split on ":" into exactly two parts count, such as
                    // "ith:<hash>"; other tags are ignored.
                    if (tokens.length == 2) {
                        if (tokens[0] != null) {
                        	switch (tokens[0]) {
                        		case "ith":
                        			String hashString = tokens[1];
                        			// An err report leaves lastHash as it is, so the next good
                        			// hash is still compared with the last one seen.
                        			if (!"err".equalsIgnoreCase(hashString)) {
                        				UUID newHash = Utilities.StringToUUID(hashString);
                        				if (newHash.compareTo(lastHash) != 0) {
                        					// there was a change in the library
                        					if (Utilities.guidIsEmpty(lastHash)) {
                        						// it is the first time this is running, so this is probably when the app started up
                        						changeHandler.iTunesLibraryChanged(true);
                        					} else {
                                				changeHandler.iTunesLibraryChanged(null);
                        					}
                        					lastHash = newHash;
                        				}
                        			}
                        			break;          			
                        	}
                        }
                    }
                }   
                // Output is read to the end before waitFor, so the helper can't block on a full
                // pipe while this thread waits for it.
                in.close();
                pid.waitFor();
                long endTime = System.currentTimeMillis();
                logger.info("Took " + (endTime - startTime) + " ms to hash itunes library");
            } catch (Exception ex) {
                // Any failure, a malformed hash too, ends only this run: an exception let out
                // would cancel all later runs of scheduleWithFixedDelay.
                logger.error(Utilities.ExceptionLogger(ex));
            }
        }    
    }
}
