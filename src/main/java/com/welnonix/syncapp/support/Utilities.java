package com.welnonix.syncapp.support;

import com.welnonix.syncapp.Branding;
import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.dd.plist.NSData;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Class contains useful utility functions
 */
public class Utilities {
	private static Logger logger = Logger.getLogger(Utilities.class);

	/**
	 * Converts a UTF-16 based NSData object into a Java string
	 * 
	 * @param data
	 * @return converted data
	 */
	public static String base64NSDataToString(NSData data) {
		byte[] bytes = Base64.decodeBase64(data.getBase64EncodedData());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 2) {
			// Bytes are paired little-endian into one UTF-16 code unit each. An odd byte count
			// makes the last bytes[i + 1] overrun and throw.
			sb.append(Character.toChars((bytes[i] & 0xff) | (bytes[i + 1] & 0xff) << 8));
		}
		return sb.toString();
	}
	
	/**
	 * Configures logging to the log file, and also to the console if
	 * debugging is enabled
	 */
	public static void configureLogging() {
		// These properties only reach commons-logging users such as the HTTP client. They take
		// effect only if set before that library makes its first logger.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");

		// The console appender is added only in debug mode, so release builds log to the file
		// alone.
		if(Globals.DEBUG) {
			ConsoleAppender console = new ConsoleAppender();
			console.setLayout(new PatternLayout(Globals.LOG_PATTERN));
			console.setEncoding("UTF-8");
			console.setThreshold(Level.ALL);
			console.activateOptions();
	
			Logger.getRootLogger().addAppender(console);
		}
		
		RollingFileAppender appender = new RollingFileAppender();
		appender.setName("RollingFileLogger");
		appender.setFile(Globals.LOG_LOC + Globals.SEPARATOR + Branding.LOG_FILE_NAME);
		appender.setLayout(new PatternLayout(Globals.LOG_PATTERN));
		appender.setEncoding("UTF-8");
		appender.setThreshold(Globals.DEBUG ? Level.ALL : Level.INFO);
		// Rolling at 2048KB with 20 backups caps the log at about 21 files, the live one plus
		// its .1 to .20.
		appender.setMaxFileSize("2048KB");
		appender.setMaxBackupIndex(20);
		appender.setAppend(true);
		appender.activateOptions();
		
		Logger.getRootLogger().addAppender(appender);
	}
	
	/**
	 * Formats an exception's message and stack trace for logging
	 * Will return stack trace if debugging is enabled
	 * 
	 * @param ex
	 * @return formatted string
	 */
	public static String ExceptionLogger(Throwable ex) {
		// In debug mode the whole stack trace is logged, otherwise only the exception's message.
		return Globals.DEBUG ? ExceptionUtils.getStackTrace(ex) : ExceptionUtils.getMessage(ex);
	}
	
	public static String getComputerDescription() {
		if (Globals.IS_WINDOWS) {
			try {
				String retVal = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						                         "SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Parameters", 
						                         "srvcomment");
				if (retVal != null) {
					return retVal;
				}
			} catch (IllegalArgumentException ge) {
				logger.error(ExceptionLogger(ge));
			} catch (IllegalAccessException ge) {
				logger.error(ExceptionLogger(ge));
			} catch (InvocationTargetException ge) {
				logger.error(ExceptionLogger(ge));
			}
			// A failed or empty registry read falls through to "Windows", so callers always get a
			// non-null description.
			return "Windows";
		} else {
			return "Mac";
		}
	}
	
	public static String getComputerName() {
		try {
			// For a host named "studio.local" this returns "studio". The replace drops every
			// ".local" in the name, not only a trailing one.
			return InetAddress.getLocalHost().getHostName().replace(".local","");
		} catch (UnknownHostException e) {
			return "UNKNOWN";
		}
		
	}
	
	/**
	 * Generates or loads new UUID from ID file
	 * 
	 * @return UUID
	 */
	public static UUID getContributorGuid() {
		
		try {

			// On a Windows first run, a 36-character id from the older tool is moved into the ID
			// file before the file check below. That file then exists and is read back rather than
			// replaced by a new random UUID.
			if(Globals.IS_WINDOWS && Globals.IS_FIRST_RUN) {
				logger.info("Windows and First Run, checking for old sync tool contributor ID");
				String id = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, "Software\\Autonomic Controls\\Media Sync Utility", "id");
				
				if(id == null) {
					// The delete runs even when the read gave null.
					WinRegistry.deleteValue(WinRegistry.HKEY_CURRENT_USER, "Software\\Autonomic Controls\\Media Sync Utility", "id");
				} else {
					// 36 is the length of a UUID's text form, for example 8-4-4-4-12 hex digits
					// plus four dashes. Values of any other length are left in the registry.
					if(id.length() == 36) {
						logger.info("Pulled old sync id: " + id);
						
						File file = new File(Globals.CONTRIBUTOR_ID_LOC);
						PrintWriter writer = new PrintWriter(file.getAbsoluteFile());
						writer.print(id);
						writer.close();
					
						WinRegistry.deleteValue(WinRegistry.HKEY_CURRENT_USER, "Software\\Autonomic Controls\\Media Sync Utility", "id");
					}
				}
			}
			
		} catch (IllegalArgumentException e) {
			logger.error(ExceptionLogger(e));
		} catch (IllegalAccessException e) {
			logger.error(ExceptionLogger(e));
		} catch (InvocationTargetException e) {
			logger.error(ExceptionLogger(e));
		} catch (FileNotFoundException e) {
			logger.error(ExceptionLogger(e));
		}
		
		try {
			logger.debug("Checking for contributor ID file");
			
			File file = new File(Globals.CONTRIBUTOR_ID_LOC);
			if (!file.exists()) {
				logger.debug("Trying to create contributor ID file");

				file.createNewFile();
				UUID id = UUID.randomUUID();
				
				PrintWriter writer = new PrintWriter(file.getAbsoluteFile());
				writer.print(id.toString());
				writer.close();
			
				logger.info("Created contributor ID and wrote to file: " + id.toString());

				return id;
			} else {

				logger.debug("Trying to read contributor ID file");

				
				FileReader fileReader = new FileReader(file.getAbsoluteFile());
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				
				String id = bufferedReader.readLine();
				bufferedReader.close();

				// A missing first line (null) or a malformed one throws IllegalArgumentException,
				// which goes to the handler below.
				UUID newId = UUID.fromString(id == null ? "" : id);

				logger.info("Got contributor ID from file: " + newId.toString());

				return newId;
			}
		} catch (IOException e) {
			logger.error("Failed to parse contributor ID from file, creating new ID");

			// Once the bad file is deleted, the call again creates and saves a new ID; if it
			// can't be deleted, the new ID is only this run's.
			return FileUtils.deleteQuietly(new File(Globals.CONTRIBUTOR_ID_LOC)) ? getContributorGuid() : UUID.randomUUID();
		} catch (IllegalArgumentException e) {
			logger.error("Failed to parse contributor ID from file, creating new ID");

			return FileUtils.deleteQuietly(new File(Globals.CONTRIBUTOR_ID_LOC)) ? getContributorGuid() : UUID.randomUUID();
		}
	}
	
	public static HttpClientBuilder getDefaultHttpClientBuilder() {
		// The connection manager is shared, so closing a client built here does not shut down the
		// app-wide pool.
		return HttpClients.custom()
		  		.setConnectionManager(SyncApp.getPoolingHttpManager())
		  		.setDefaultRequestConfig(getDefaultHttpRequestConfigBuilder().build())
		  		.setConnectionManagerShared(true);
	}
	
	/**
	 * Default configuration for HTTP requests.
	 * 
	 * @return default request configuration
	 */
	public static RequestConfig.Builder getDefaultHttpRequestConfigBuilder() {
		// Timeouts are in milliseconds: 30 s to connect or between packets, 120 s to lease a
		// pooled connection.
		return RequestConfig.custom()
		  		.setSocketTimeout(30000)
		  		.setConnectTimeout(30000)
		  		.setConnectionRequestTimeout(120000)
		  		.setContentCompressionEnabled(true);
	}
	
	/**
	 * Reads registry keys for Windows and fills in global variables with them.
	 */
	public static void getInstallInfoForWindows() {
		try {
			Globals.INSTALL_FULL_PATH = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
														       "SOFTWARE\\" + (Globals.IS_64_BIT_WINDOWS ? "Wow6432Node\\" : "") + "Autonomic Controls\\Media Synchronization Tool",
														       "InstallPath");
			Globals.INSTALL_ROOT = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
											   		      "SOFTWARE\\" + (Globals.IS_64_BIT_WINDOWS ? "Wow6432Node\\" : "") + "Autonomic Controls\\Media Synchronization Tool",
											   		      "InstallDir");
		} catch (IllegalArgumentException e) {
			logger.error(ExceptionLogger(e));
		} catch (IllegalAccessException e) {
			logger.error(ExceptionLogger(e));
		} catch (InvocationTargetException e) {
			logger.error(ExceptionLogger(e));
		}
	}
	
	/**
	 * Checks to see if we are ready to use iTunes functions.
	 * @return true if we can proceed with iTunes sync options
	 */
	public static boolean isiTunesReady() {
		return SyncApp.getiTunesManager().getSyncersCanSync() && !Globals.ITUNES_NOT_INSTALLED && Globals.ITUNES_LIBRARY_FOUND;
	}
	
	/**
	 * Removes non-compatible characters from a string for XML transmission
	 * @param in
	 * @return clean string
	 */
    public static String stripNonValidXMLCharacters(String in) {
        StringBuffer out = new StringBuffer();
        char current; 
                
        if (in == null || ("".equals(in))) return ""; 
        for (int i = 0; i < in.length(); i++) {
            current = in.charAt(i); 
            // Only the characters allowed by XML 1.0 are kept. The check is per char, so the
            // 0x10000 to 0x10FFFF branch can never match, and surrogate halves (0xD800 to 0xDFFF)
            // are dropped. Any character above 0xFFFF is therefore removed.
            if ((current == 0x9) ||
                (current == 0xA) ||
                (current == 0xD) ||
                ((current >= 0x20) && (current <= 0xD7FF)) ||
                ((current >= 0xE000) && (current <= 0xFFFD)) ||
                ((current >= 0x10000) && (current <= 0x10FFFF))) {
                out.append(current);
            }
        }
        return out.toString();
    }
    
    /**
     * Builds a UUID out of the MD5 hash of a string
     * 
     * @param hashedUuid
     * @return UUID
     */
	public static UUID uuidBuilder(String hashedUuid) {
		StringBuilder compound = new StringBuilder();
		String part = DigestUtils.md5Hex(hashedUuid);
		for (int i = 0; i < part.length(); i++) {
			// A dash goes before hex indices 7, 11, 15 and 19, turning 32 hex digits into the
			// 8-4-4-4-12 UUID layout. The same input always gives the same UUID.
			if (((i+1)%4==0 && i < 21 && i > 3)) {
				compound.append("-");
			}
			compound.append(part.charAt(i));
		}

		return UUID.fromString(compound.toString());
	}

	/**
	 * Same as uuidBuilder: the same text always gives the same UUID.
	 */
	public static UUID md5OfString(String value) {
		return uuidBuilder(value);
	}

	/**
	 * Reads a UUID in its dashed form or as 32 bare hex digits.
	 */
	public static UUID StringToUUID(String value) {
		String trimmed = value.trim();
		if (trimmed.length() == 32) {
			trimmed = trimmed.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
		}
		return UUID.fromString(trimmed);
	}

	public static boolean guidIsEmpty(UUID id) {
		return id == null || (id.getMostSignificantBits() == 0 && id.getLeastSignificantBits() == 0);
	}

	/**
	 * Decodes base64 text holding a UTF-16LE string, as base64NSDataToString does for NSData.
	 */
	public static String decodeBase64String(String encoded) {
		return new String(Base64.decodeBase64(encoded), StandardCharsets.UTF_16LE);
	}

	/**
	 * True for a path starting with a slash, two backslashes or a drive letter ("C:\\"), whatever the OS.
	 */
	public static boolean pathIsAbsolute(String path) {
		return path.startsWith("/") || path.startsWith("\\\\") || path.matches("^[a-zA-Z]:\\\\.*");
	}

	public static boolean runningInJar() {
		return "jar".equals(Utilities.class.getResource("Utilities.class").getProtocol());
	}

	/**
	 * Console output for the start, before the DEBUG flag and the log file are known. It falls
	 * silent once configureLogging has added the file appender.
	 */
	public static void configureConsoleLogging() {
		ConsoleAppender console = new ConsoleAppender(new PatternLayout(Globals.LOG_PATTERN));
		console.setThreshold(Level.INFO);
		console.addFilter(new Filter() {
			@Override
			public int decide(LoggingEvent event) {
				return Logger.getRootLogger().getAppender("RollingFileLogger") == null ? NEUTRAL : DENY;
			}
		});
		Logger.getRootLogger().addAppender(console);
	}

	/**
	 * Reads the OS appearance setting on macOS and Windows; false elsewhere or on any failure.
	 */
	public static boolean IsOsDarkMode() {
		try {
			if (Globals.IS_MAC) {
				Process process = Runtime.getRuntime().exec(new String[] { "defaults", "read", "-g", "AppleInterfaceStyle" });
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line = reader.readLine();
					return line != null && line.trim().equalsIgnoreCase("Dark");
				}
			}
			if (Globals.IS_WINDOWS) {
				return Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "AppsUseLightTheme") == 0;
			}
		} catch (Throwable e) {
			logger.warn("Could not read the OS theme: " + e);
		}
		return false;
	}

	/**
	 * Logs why the app exits, then exits with the given code.
	 */
	public static void appExit(String reason, int code) {
		logger.info(String.format("APP EXIT:%s:%d", reason, code));
		System.exit(code);
	}

	/**
	 * Zips the log folder, or the whole data folder when asked, into LogZipper.OUTPUT_ZIP_FILE.
	 *
	 * @return the zip file
	 */
	public static File exportLogZip(boolean wholeDataFolder) throws IOException {
		LogZipper zipper = new LogZipper();
		zipper.generateFileList(new File(wholeDataFolder ? Globals.DATA_FOLDER : Globals.LOG_LOC));
		zipper.zipIt(LogZipper.OUTPUT_ZIP_FILE);
		return new File(LogZipper.OUTPUT_ZIP_FILE);
	}

	/**
	 * Shows the file in Finder or Explorer; elsewhere opens its folder.
	 */
	public static void revealInFileExplorer(File file) throws IOException {
		if (Globals.IS_MAC) {
			Runtime.getRuntime().exec(new String[] { "open", "-R", file.getAbsolutePath() });
		} else if (Globals.IS_WINDOWS) {
			Runtime.getRuntime().exec(new String[] { "explorer.exe", "/select," + file.getAbsolutePath() });
		} else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file.getAbsoluteFile().getParentFile());
		}
	}
	
}
