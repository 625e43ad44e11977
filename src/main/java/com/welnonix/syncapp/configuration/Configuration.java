/*
 * Holds the app's preferences as one JSON object, shared through the lazily created instance from
 * getConfiguration(). load() must run before the getters and setters, since each of them
 * dereferences configurationFile, which stays null until load() fills it from Globals.PREFERENCES
 * or builds defaults and writes them out through save(). A new contributor ID is taken, in order,
 * from an old registry value on a Windows first run, from the contributor ID file, or from a
 * random UUID. Static helpers report the host name and a short machine description.
 */
package com.welnonix.syncapp.configuration;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.WinRegistry;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Configuration {
	/**
	 * IDENTITY naming makes each JSON key equal a ConfigurationFile field name, so renaming a
	 * field leaves that key unread in existing files.
	 */
	private Gson gson = null;
	private Logger logger = Logger.getLogger(this.getClass());
	private static Logger staticLogger = Logger.getLogger(Configuration.class);
	/**
	 * The constructor is public, so other instances can still be made, each with its own
	 * configurationFile.
	 */
	private static Configuration configuration = null;
	private ConfigurationFile configurationFile = null;
	
	public Configuration() {
		gson = new GsonBuilder()
				.setPrettyPrinting()
				.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
	}
	
	/**
	 * Synchronized so that two threads cannot both see null and create separate instances.
	 */
	public synchronized static Configuration getConfiguration() {
		if (Configuration.configuration == null) {
			Configuration.configuration = new Configuration();
		}
		return Configuration.configuration;
	}
	
	/**
	 * Reads the preferences file, or writes defaults when none exists. If the JSON cannot be
	 * parsed or is empty, the bad file is renamed to ".broken", replacing an earlier one, and
	 * load() runs again. The file is gone by then, so the retry takes the defaults branch and
	 * recursion stops after one level. On an
	 * IOException the logger records it and configurationFile keeps its earlier value.
	 */
	public void load() {
		File preferences = new File(Globals.PREFERENCES);
		String jsonString = "";
		if (preferences.exists()) {
			try {
				jsonString = new String(FileUtils
						.readFileToByteArray(preferences), "UTF-8");
				logger.info(jsonString);
				try {
					configurationFile = gson.fromJson(jsonString,
							ConfigurationFile.class);
					// Gson returns null rather than throwing for empty or blank input, so this
					// turns that case into the same recovery path as malformed JSON.
					if (configurationFile == null) {
						throw new JsonParseException("Empty preferences file");
					}
				} catch (JsonParseException e) {
					File brokenFile = new File(Globals.PREFERENCES+".broken");
					// The old .broken file is removed first because FileUtils.moveFile refuses an
					// existing destination.
					FileUtils.deleteQuietly(brokenFile);
					FileUtils.moveFile(preferences, brokenFile);
					this.load();
				}
			} catch (FileNotFoundException e) {
				logger.warn(Utilities.ExceptionLogger(e));
			} catch (IOException e) {
				logger.warn(Utilities.ExceptionLogger(e));
			}
		} else {
			configurationFile = new ConfigurationFile();
			configurationFile.setRunAtStartup(true);
			// This runs only when no preferences file exists, so an ID already saved is never
			// replaced.
			configurationFile.setContributorId(getOldContributorId());
			configurationFile.setUseAlternatePort(false);
			configurationFile.setUseCustomiTunesLocation(false);
			configurationFile.setiTunesLocation("C:\\Users\\sampleuser\\Downloads\\Ticket Files\\19154\\iTunes Music Library.xml");

			// This string only feeds the log line; save() serializes the object again.
			jsonString = gson.toJson(configurationFile);
			logger.info(jsonString);
			save();
		}
	}

	public synchronized void save() {
		// Nothing is written before load() has set configurationFile.
		if (configurationFile != null) {
			final File preferences = new File(Globals.PREFERENCES);
			try{
				if (preferences.exists()) {
					// One backup is kept: the previous preferences file becomes .bak, replacing
					// any older backup, which must be deleted first or moveFile would fail. If
					// writing then fails, no preferences file remains and the next load() writes
					// defaults.
					final File backupFile = new File(Globals.PREFERENCES + ".bak");
		    		//Cleanup any left behind backups
		    		FileUtils.deleteQuietly(backupFile);
					FileUtils.moveFile(preferences, backupFile);
				}
				
				// Only this constructor can throw here; PrintWriter reports later write errors
				// through checkError() instead of exceptions.
				final PrintWriter out = new PrintWriter(preferences);
		        out.print(gson.toJson(this.configurationFile));
		        out.close();
		    } catch(IOException e){
		    	logger.error(Utilities.ExceptionLogger(e));
		    }
		}
	}
	
	/**
	 * Like the next two methods, this needs load() to have run first.
	 */
	public UUID getContributorId() {
		return configurationFile.getContributorId();
	}
	
	public boolean getRunAtStartup() {
		return configurationFile.shouldRunAtStartup();
	}
	
	public void setRunAtStartup(boolean run) {
		configurationFile.setRunAtStartup(run);
	}
	
	private UUID getOldContributorId() {
		try {
			if (Globals.IS_WINDOWS && Globals.IS_FIRST_RUN) {
				logger.info("Windows and First Run, checking for old sync tool contributor ID");
				String id = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, "Software\\Autonomic Controls\\Media Sync Utility", "id");
				// An absent value still gets a delete call before falling through to the file
				// check.
				if (id == null) {
					WinRegistry.deleteValue(WinRegistry.HKEY_CURRENT_USER, "Software\\Autonomic Controls\\Media Sync Utility", "id");
				} else {
					// 36 is the length of a canonical UUID string such as
					// "123e4567-e89b-12d3-a456-426614174000". The value is deleted before parsing,
					// so a malformed 36-character value throws IllegalArgumentException, is logged
					// below and is not read again.
					if (id.length() == 36) {
						logger.info("Pulled old sync id: "+id);
						WinRegistry.deleteValue(WinRegistry.HKEY_CURRENT_USER, "Software\\Autonomic Controls\\Media Sync Utility", "id");
						return UUID.fromString(id);
					} 
				}
			}
		} catch (IllegalArgumentException e) {
			logger.error(Utilities.ExceptionLogger(e));
		} catch (IllegalAccessException e) {
			logger.error(Utilities.ExceptionLogger(e));
		} catch (InvocationTargetException e) {
			logger.error(Utilities.ExceptionLogger(e));
		} 
		
		//No usable registry ID: fall back to the contributor ID file or a new ID.
		try {
			logger.debug("Checking for contributor ID file");
			File f = new File(Globals.CONTRIBUTOR_ID_LOC);
			if (f.exists()) {
				logger.debug("Trying to read contributor ID file");
				BufferedReader in = new BufferedReader(new FileReader(f.getAbsoluteFile()));
				String lastId = in.readLine();
				in.close();
				// A file with no first line yields "", which UUID.fromString rejects; the catch
				// below then deletes the file and returns a random ID.
				UUID uuid = UUID.fromString(lastId == null ? "" : lastId);
				logger.info("Got contributor ID from file: "+uuid.toString());
				return uuid;
			} else {
				return UUID.randomUUID();
			}
		} catch (IOException e) {
			logger.error("Failed to parse contributor ID from file, creating new ID");
			FileUtils.deleteQuietly(new File(Globals.CONTRIBUTOR_ID_LOC));
			return UUID.randomUUID();
		} catch (IllegalArgumentException e) {
			logger.error("Failed to parse contributor ID from file, creating new ID");
			FileUtils.deleteQuietly(new File(Globals.CONTRIBUTOR_ID_LOC));
			return UUID.randomUUID();
		}
	}
	
	public static String getComputerName() {
		try {
			// Every ".local" in the name is removed, so "studio.local" becomes "studio".
			return InetAddress.getLocalHost().getHostName().replace(".local", "");
		} catch (UnknownHostException e) {
			return "UNKNOWN";
		}
	}
	
	public static String getComputerDescription() {
		// The server comment value wins when present; an absent value or any reflective failure
		// gives "Windows", and every non-Windows system gives "Mac".
		if (Globals.IS_WINDOWS) {
			try {
				final String srvComment = WinRegistry.readString(
						WinRegistry.HKEY_LOCAL_MACHINE, 
						"SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Parameters", 
						"srvcomment");
				if (srvComment != null) {
					return srvComment;
				} else {
					return "Windows";
				}
			} catch (IllegalArgumentException e) {
				staticLogger.error(Utilities.ExceptionLogger(e));
				return "Windows";
			} catch (IllegalAccessException e) {
				staticLogger.error(Utilities.ExceptionLogger(e));
				return "Windows";
			} catch (InvocationTargetException e) {
				staticLogger.error(Utilities.ExceptionLogger(e));
				return "Windows";
			}
		} else {
			return "Mac";
		}
		
	}
		
	/**
	 * Gson sets these fields directly, so keys absent from the file leave booleans false and
	 * references null.
	 */
	private class ConfigurationFile {
		private UUID contributorId;
		private boolean runAtStartup;
		private boolean useAlternatePort;
		private boolean useCustomiTunesLocation;
		private String iTunesLocation;
		
		public ConfigurationFile() {
		}

		public UUID getContributorId() {
			return contributorId;
		}

		public void setContributorId(UUID contributorId) {
			this.contributorId = contributorId;
		}

		public boolean shouldRunAtStartup() {
			return runAtStartup;
		}

		public void setRunAtStartup(boolean runAtStartup) {
			this.runAtStartup = runAtStartup;
		}

		public boolean shouldUseAlternatePort() {
			return useAlternatePort;
		}

		public void setUseAlternatePort(boolean useAlternatePort) {
			this.useAlternatePort = useAlternatePort;
		}

		public boolean isUseCustomiTunesLocation() {
			return useCustomiTunesLocation;
		}

		public void setUseCustomiTunesLocation(boolean useCustomiTunesLocation) {
			this.useCustomiTunesLocation = useCustomiTunesLocation;
		}

		public String getiTunesLocation() {
			return iTunesLocation;
		}

		public void setiTunesLocation(String iTunesLocation) {
			this.iTunesLocation = iTunesLocation;
		}
		
		
	}
}
