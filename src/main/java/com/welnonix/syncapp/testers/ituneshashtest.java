/*
 * Runs the CLI tool with a "hash" argument and reads its output line by line. For each line of the
 * form "ith:<value>" whose value is not "err", the value is converted to a UUID and kept in
 * lastHash if it differs. When the output ends, the elapsed milliseconds are logged.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.itunesinterop.AiTunes;
import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ituneshashtest {

	private static Logger logger = Logger.getLogger(ituneshashtest.class);
	
	/**
	 * Seeded with a random UUID rather than null, so compareTo has a value to compare against on
	 * the first hash.
	 */
	private static UUID lastHash = UUID.randomUUID();
	
	public static void main(String[] args) {
		try {
			// run iTunes CLI tool to hash the library
			String[] command = new String[]{AiTunes.getiTunesCLIPath(), "hash"};
			long start = System.currentTimeMillis();
			Process process = Runtime.getRuntime().exec(command);
			
			BufferedReader stdInput = new BufferedReader(new 
	                InputStreamReader(process.getInputStream()));
			
			String line = null; 
			while ((line = stdInput.readLine()) != null) {
				// Splitting "ith:abc" gives ["ith", "abc"]. A value containing another colon
				// yields more than two parts and is ignored by the length check, and "ith:ERR" is
				// skipped because the comparison ignores case.
				String[] outputParts = line.split(":");
				
				switch (outputParts[0]) {
					case "ith":
						if (outputParts.length == 2) {
							final String itunesHash = outputParts[1];
							if (!"err".equalsIgnoreCase(itunesHash)) {
								logger.debug(String.format("hash is %s", itunesHash));
								
								UUID itunesHashUuid = Utilities.StringToUUID(itunesHash);
								// A nonzero compareTo means the hash changed. The stored value is
								// only kept in the static field, and main ends after one run.
								if (itunesHashUuid.compareTo(lastHash) != 0) {
									lastHash = itunesHashUuid;
								}
							}
						}
						break;
				default:
					break;
				}
			}
			
			long finish = System.currentTimeMillis();
			long timeElapsed = finish - start;
			
			logger.info("Took " + timeElapsed + "ms run hash itunes library");
			
		} catch (IOException ex) {
			logger.error(Utilities.ExceptionLogger(ex));
		}
	}
}
