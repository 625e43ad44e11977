/*
 * Decides how the app talks to the iTunes library on this machine, and finds the helper binaries
 * it needs. ConfigureInteropMode picks API or XML mode from the OS, the Swift version and a force
 * flag. getParser and getMonitoringSuite then build the matching implementation from that shared
 * static mode, so ConfigureInteropMode should run before them. On macOS, getiTunesCLIPath searches
 * CliLocations for the itunes-cli binary with the highest version, and each candidate must first
 * pass the signature checks in getVersionForiTunesCliPath. getiTunesVersion then asks the chosen
 * binary for the iTunes version, and results are cached in static fields or Globals.
 */
package com.welnonix.syncapp.itunesinterop;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.AiTunesManager;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class AiTunes {

	private static Logger logger = Logger.getLogger(AiTunes.class);
	/**
	 * Team identifier that codesign must report for an itunes-cli candidate to be accepted by
	 * getVersionForiTunesCliPath.
	 */
	private static final String VALID_SIGNATURE_TEAM_ID  = "T7KMC8G6C5";
	
	public static Object iTunesCliVersionLock = new Object();
	public static Version iTunesCliVersion = new Version(0,0,0,0);
	public static Version LatestiTunesCliVersion = new Version(0,0,0,0);
	
	/**
	 * Starts as API and changes only in ConfigureInteropMode, so calls made before that get the
	 * API implementations.
	 */
	private static iTunesInteropMode InteropMode = iTunesInteropMode.API;
	// "${DATAFOLDER}" is substituted with Globals.DATA_FOLDER when the locations are searched
	public static ArrayList<String> CliLocations = new ArrayList<>(Arrays.asList("/usr/local/bin/",
			"${DATAFOLDER}",
			"./"));
	
	private static Version swiftVersion = null;
	private static String itunesCLIPath = null;
	
	public enum iTunesInteropMode {
		XML,
		API
	}
	
	public static boolean isiTunesReady() {
		return (SyncApp.getiTunesManager().getSyncersCanSync() &&
				!Globals.ITUNES_NOT_INSTALLED &&
				Globals.ITUNES_LIBRARY_FOUND);
	}
	
	public static boolean isiTunesAPIInteropRequiredForOS() {
		// The comparison is strict, so on exactly the minimum OS version this is false while
		// isiTunesAPIInteropSupported, which uses <=, is true.
		return !Globals.IS_WINDOWS && Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED.compareTo(Globals.OS_VERSION) < 0;
	}
	
	/**
	 * Not the exact negation of isiTunesAPIInteropSupported: this also checks the Swift version.
	 */
	public static boolean isiTunesAPIInteropNotSupported() {
		// Because the Swift check comes last, short-circuiting means swift --version is only
		// spawned on a non-Windows OS at or above the supported minimum.
		return Globals.IS_WINDOWS ||
			   Globals.MIN_MAC_OS_ITUNES_API_INTEROP_SUPPORTED.compareTo(Globals.OS_VERSION) > 0 || 
					!isSwiftVersionFiveOrHigher();
	}
	
	public static boolean isiTunesAPIInteropSupported() {
		return !Globals.IS_WINDOWS && Globals.MIN_MAC_OS_ITUNES_API_INTEROP_SUPPORTED.compareTo(Globals.OS_VERSION) <= 0;
	}
	
	public static boolean swiftExists() {
		File file = new File("/usr/bin/swift");
		return Globals.IS_MAC && file.exists();
	}
	
	public static boolean isSwiftVersionFiveOrHigher() {
		if (Globals.IS_MAC) {
			Version v = getSwiftVersion();
			if (v != null) {
				return v.compareTo(Globals.MIN_SWIFT_VERSION_REQUIRED) >= 0;
			}
		}
		
		return false;
	}
	
	public static Version getSwiftVersion() {
		// If the swift binary isn't present, we can't determine the version
		if (!swiftExists())
			return new Version(0,0,0,0);
		
		// Only the first call on macOS with swift present spawns the process, and its result,
		// parsed or the fallback below, stays in swiftVersion; a missing binary returns early
		// without caching.
		if (Globals.IS_MAC && swiftVersion == null) {
			Process process = null;
			String[] commands = {
				"/usr/bin/swift",
				"--version"
			};
			
			try {
				process = Runtime.getRuntime().exec(commands);
				String line;
				StringBuilder sb = new StringBuilder();
				
				try (InputStreamReader isr = new InputStreamReader(process.getInputStream());
	                 BufferedReader resultReader = new BufferedReader(isr)) {
					 while ((line = resultReader.readLine()) != null) {
						 sb.append(line + "\r\n");
						 // A line such as "Apple Swift version 5.1.3 (...)" splits on spaces into
						 // Apple, Swift, version, 5.1.3, so tokens[3] is the version.
						 if (line.startsWith("Apple Swift version")) {
							 String[] tokens = line.split(" ");
							 
							 if (tokens.length >= 4) {
								 swiftVersion = Version.parseFromString(tokens[3]);
								 return swiftVersion;
							 }
						 }
					}
				} catch (Exception e) {
					logger.warn(String.format("Failure determining swift binary version: %s", Utilities.ExceptionLogger(e)));
					// sb holds every line read so far, so the raw output is logged alongside the
					// error.
					logger.warn(sb.toString());
				}
			} catch (Exception e) {
				logger.warn(String.format("Failure running swift --version: %s", Utilities.ExceptionLogger(e)));
			} finally {
				if (process != null) {
					// Destroying the process also ends it when the loop returned early without
					// reading all output.
					process.destroy();
				}
			}
		}
		
		if (swiftVersion == null) {
			swiftVersion = new Version(0, 0, 0, 0);
		}
		
		return swiftVersion;
	}
	
	public static IParseiTunes getParser(AiTunesManager manager) {
		if (InteropMode == iTunesInteropMode.XML) {
			return new AiTunesParser(manager);
		} else {
			return new MusicParser(manager);
		}
	}
	
	public static IMonitoriTunes getMonitoringSuite(IHandleiTunesChanges changesHandler) {
		if (InteropMode == iTunesInteropMode.XML) {
			return new MonitoriTunesXml(changesHandler);
		} else {
			return new MonitoriTunesApi(changesHandler);
		}
	}
	
	public static void ConfigureInteropMode() {
		// For example, a supported macOS, Swift at or above the required minimum and
		// FORCE_ITUNES_XML false give API; Windows, an older OS, missing swift or the force flag
		// give XML.
		if (!isiTunesAPIInteropNotSupported() && !Globals.FORCE_ITUNES_XML){
			InteropMode = iTunesInteropMode.API;
		} else {
			InteropMode = iTunesInteropMode.XML;
		}
	}
	
	public static iTunesInteropMode getInteropMode() {
		return InteropMode;
	}
	
	public static String getiTunesCLIPath() {
		// Searches only on macOS while no path is cached; on other OSes, or when no candidate
		// qualifies, null is returned.
		if (Globals.IS_MAC && itunesCLIPath == null) {
			
			try {
				String CliPath = "";
				Version largestVersion = new Version(0,0,0,0);
			
				if (Globals.DEBUG) {
					CliLocations.add("./build/");
				}
				
				for (String loc: CliLocations) {
					loc = loc.replace("${DATAFOLDER}", Globals.DATA_FOLDER);
					
					// If /usr/local/bin/itunes-cli reports 1.2 and the data-folder copy reports
					// 1.3, the data-folder copy is chosen.
					String path = Paths.get(loc, "itunes-cli").toString();
					Version presentVersion = getVersionForiTunesCliPath(path);
			
					// Strictly greater, so on equal versions the earlier location in the list
					// wins; if none qualifies, CliPath stays "" and nothing is cached, so the
					// next call searches again.
					if (presentVersion.compareTo(largestVersion) > 0) {
						CliPath = path;
						largestVersion = presentVersion;
					}
				}
				
				// Relative entries such as "./" are resolved against the working directory here,
				// so the cached value is an absolute path.
				if (CliPath.length() > 0) itunesCLIPath = Paths.get(CliPath).toFile().getAbsolutePath();
				logger.info("itunes-cli Path: " + itunesCLIPath);
				logger.info("itunes-cli Version: " + largestVersion);
			} catch (Exception e) {
				logger.error(String.format("Failure finding iTunes CLI: %s", Utilities.ExceptionLogger(e)));
			}
		}
		
		return itunesCLIPath;
	}
	
	public static Version getiTunesVersion() {
		// Runs the CLI only while ITUNESVERSION is empty; once a version is parsed it is reused
		// without running the binary again.
		if (Globals.IS_MAC && Globals.ITUNESVERSION.isEmpty()) {
			String[] command = {
				getiTunesCLIPath(),
				"itunesVersion"
			};
			
			Process process = null;
			InputStreamReader isr = null;
			BufferedReader reader = null;
			try {
				process = Runtime.getRuntime().exec(command);
				isr = new InputStreamReader(process.getInputStream());
	            reader = new BufferedReader(isr);
	            
	            String line;
	            while ((line = reader.readLine()) != null) {
	            	String tokens[] = line.split(":");
	            	
	            	// Output lines are key:value; "itv:12.9" gives key itv and value 12.9, and
	            	// lines with more or fewer colons are skipped. A value of err leaves the
	            	// global empty, so a later call retries.
	            	if (tokens.length == 2 && tokens[0] != null) {
		            	String key = tokens[0];
		            	String value = tokens[1];
		            	
		            	switch (key) {
						case "itv":
							if (!"err".equalsIgnoreCase(value)) {
								Globals.ITUNESVERSION = Version.parseFromString(value);
							}
							break;
						}
	            	}
	            }
			} catch(Exception e) {
				// Failures are only logged, and whatever ITUNESVERSION already holds is returned.
				logger.warn(String.format("Failure determining iTunes version: %s", Utilities.ExceptionLogger(e)));
			} finally {
				if (process != null) {
					process.destroy();
				}
				
				if (isr != null) {
					try {
						isr.close();
					} catch (Exception e) {
						
					}
				}
				
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						
					}
				}
			}
		}
		
		return Globals.ITUNESVERSION;
	}

	/**
	 * Reports the itunes-cli version at path only after three stages in order: the signature's
	 * team identifier, codesign verification, then the binary's own version output; any failed
	 * stage or error yields 0.0.0.0.
	 */
	public static Version getVersionForiTunesCliPath(String path) {
		// Default to 0,0,0,0
		Version version = new Version(0,0,0,0);
		
		if (path == null || path.trim().isEmpty()){
			return version;
		}
		
		if (Globals.IS_MAC) {
			Process process = null;
			InputStreamReader isr = null;
			BufferedReader reader = null;
			
			try {
				if (!Paths.get(path).toFile().exists()) {
					return version;
				}
				
				/* CHECK VALID TEAM ID */
				process = new ProcessBuilder()
				   .command("/usr/bin/codesign", "-dv", "--verbose=4", path)
				   .redirectErrorStream(true)
				   .start();
				// redirectErrorStream merges codesign's error output into this stream, so its
				// TeamIdentifier=value line is read here.
				isr = new InputStreamReader(process.getInputStream());
	            reader = new BufferedReader(isr);
			
	            boolean validTeam = false;
	            
	            String line;
	            
	            while ((line = reader.readLine()) != null) {
	            	String tokens[] = line.split("=");
	            	// Only lines with exactly one '=' count, and the last TeamIdentifier line seen
	            	// decides validTeam; with none, the candidate is rejected.
	            	if (tokens.length != 2) {
	            		continue;
	            	}
	            	
	            	String key = tokens[0];
	            	String value = tokens[1];
	            	switch (key) {
					case "TeamIdentifier":
						validTeam = VALID_SIGNATURE_TEAM_ID.equals(value.trim());
						break;
					}
	            }
	            
	            try {
	            	reader.close();
	            	isr.close();
		            process.destroy();
	            } catch (Exception e) {
	            }
	            
	            if (!validTeam) {
	            	logger.warn(String.format("AiTunes:GVFICP:INVALIDTEAM:%s", path));
	            	return version = new Version(0,0,0,0);
	            }
	            
	            /* CHECK FOR VALID SIGNATURE */
	            process = new ProcessBuilder()
		 			   .command("codesign", "--verify", "--verbose", path)
		 			   .redirectErrorStream(true)
		 			   .start();
	            
	            isr = new InputStreamReader(process.getInputStream());
	 			reader = new BufferedReader(isr);
	 			
	 			boolean validSignature = false;
	 			boolean correctToken = false;
	 			
	 			while ((line = reader.readLine()) != null) {
	            	String tokens[] = line.split(": ");
	            	// Verification lines look like "<path>: valid on disk" and "<path>: satisfies
	            	// its Designated Requirement"; lines naming other paths, or with extra ": "
	            	// separators, are ignored.
	            	if (tokens.length != 2 || !path.equals(tokens[0])) {
	            		continue;
	            	}
	            	
	            	String value = tokens[1];
	            	switch (value) {
					case "valid on disk":
						validSignature = true;
						break;
					case "satisfies its Designated Requirement":
						correctToken = true;
						break;
					}
	            }
	            
	 			try {
	            	reader.close();
	            	isr.close();
		            process.destroy();
	            } catch (Exception e) {
	            }
	            
	 			// Both messages must appear for this path; either one alone still rejects the
	 			// candidate.
	 			if (!validSignature || !correctToken) {
	 				logger.warn(String.format("AiTunes:GVFICP:BADSIG:%s", path));
	            	return version = new Version(0,0,0,0);
	 			}
	 			
	            /* RUN VERSION CHECK */
				process = new ProcessBuilder()
				   .command(path, "version")
				   .redirectErrorStream(true)
				   .start();
			
				// The candidate itself is executed only after both signature checks have passed.
				isr = new InputStreamReader(process.getInputStream());
				reader = new BufferedReader(isr);
	
				while ((line = reader.readLine()) != null) {
					String tokens[] = line.split(":");
					
					// "itunes-cli:version:2.1" splits into three tokens and sets version to 2.1; a
					// value containing another colon gives four tokens and is skipped.
					if (tokens.length == 3 && tokens[0] != null) {
						String key = tokens[0];
						String keyName = tokens[1];
						String keyValue = tokens[2];
						
						switch (key) {
						case "itunes-cli":
							if ("version".equalsIgnoreCase(keyName)) {
								version = Version.parseFromString(keyValue);
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				logger.warn(String.format("Failure determining iTunes CLI version: %s", Utilities.ExceptionLogger(e)));
			} finally {
				// Closes what the last stage opened; the earlier stages' readers were closed
				// inline before being replaced.
				if (process != null) {
					process.destroy();
				}
				
				if (isr != null) {
					try {
						isr.close();
					} catch (Exception e) {
						
					}
				}
				
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						
					}
				}
			}
		}
		
		return version;
	}
}
