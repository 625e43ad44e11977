/*
 * Holds one discovered sync device: the identity and capability details it reports, plus the sync
 * settings kept for it. Each sync setting exists twice, an active value and a pending new* value.
 * Edits go to the pending side, saveSettings copies pending to active, revertSettings copies
 * active back to pending, and both clear the dirty flag. Lists are written to and read from flat
 * strings: folders are joined by an @@NPPN@@ marker, playlists and formats by "|", and the string
 * setters refill the existing list in place. updateValues takes over the changeable discovery
 * fields from another instance, and isSameServer tells two instances apart by UDN.
 */
package com.welnonix.syncapp.support;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class Server {
	public enum ITUNES_SYNC_TYPE {
		ALL,
		ALL_PLAYLISTS,
		NONE,
		SELECTED_PLAYLISTS 
	}
	public enum SERVER_REPLACEMENT_MODE {
		SCHRODINGER,
		NEVER,
		NOT_NOW,
		YES
	}

	/**
	 * Set to true by addNewOtherLocation and removeOtherLocation; saveSettings and revertSettings
	 * reset it to false.
	 */
	private boolean areSettingsDirty = false;
	/**
	 * 0 means no port was set, and getCtrlPort then reports 5004.
	 */
	private int ctrlPort = 0;
	private String deviceDescription = ""; 
	private String deviceType = "";
	private String dnsName = "";
	private String friendlyName = "";
	private String ipAddress = "";
	private String manufacturer = "";
	private String manufacturerURL = "";
	private String modelDescription = "";
	private String modelName = "";
	private String modelNumber = ""; // this seems to be a composite value:  first piece is the firmware version
	private String modelURL = "";
	/**
	 * Active folder list and its pending twin; addNewOtherLocation and removeOtherLocation only
	 * touch the pending list until saveSettings runs.
	 */
	private LinkedList<String> otherFoldersToSync = new LinkedList<>();
	private LinkedList<String> newOtherFoldersToSync = new LinkedList<>();
	private String partner = "";
	private ArrayList<String> playlistsToSync = new ArrayList<>();
	private ArrayList<String> newPlaylistsToSync = new ArrayList<>();
	private String pnrEnum = "";
	private String product = "";
	private String serialNumber = "";
	private boolean shouldSync = false;
	private boolean newShouldSync = false;
	private long storage = 0;
	private long storageFree = 0;
	/**
	 * setSupportedFormats stores these lowercase and without dots, e.g. "flac", and
	 * isFormatSupported relies on that form.
	 */
	private ArrayList<String> supportedFormats = new ArrayList<>();
	private ArrayList<String> supportedPlaylists = new ArrayList<>();
	private ITUNES_SYNC_TYPE syncType = ITUNES_SYNC_TYPE.NONE;
	private ITUNES_SYNC_TYPE newSyncType = ITUNES_SYNC_TYPE.NONE;
	private boolean syncCheckedMusicOnly = false;
	private boolean newSyncCheckedMusicOnly = false;
	private String UDN = ""; // unique device name (Unique Serial Number)
	private String OldUDN = ""; // The old UDN
	private String UPC = "";
	private String URLBase = "";
	/**
	 * Unlike ctrlPort this starts at 5005, and getWebPort also reports 5005 when it is 0.
	 */
	private int webPort = 5005;
	private SERVER_REPLACEMENT_MODE neverReplace = SERVER_REPLACEMENT_MODE.SCHRODINGER;
	
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * The copy gets its own folder and playlist lists, so editing one server leaves the other as it
	 * is. Formats and playlist types go through their string form and are rebuilt into the copy's
	 * own lists.
	 */
	public Server copy() {
		// OldUDN and the dirty flag are not carried over, so the copy starts with an empty OldUDN
		// and no pending changes flagged.
		Server localServer = new Server();
		
		localServer.setCtrlPort(ctrlPort);
		localServer.setDeviceDescription(deviceDescription);
		localServer.setDeviceType(deviceType);
		localServer.setDnsName(dnsName);
		localServer.setFriendlyName(friendlyName);
		localServer.setIpAddress(ipAddress);
		localServer.setManufacturer(manufacturer);
		localServer.setManufacturerURL(manufacturerURL);
		localServer.setModelDescription(modelDescription);
		localServer.setModelName(modelName);
		localServer.setModelNumber(modelNumber); 
		localServer.setModelURL(modelURL);
		localServer.setPartner(partner);
		localServer.setPnrEnum(pnrEnum);
		localServer.setProduct(product);
		localServer.setSerialNumber(serialNumber);
		localServer.setStorage(storage);
		localServer.setStorageFree(storageFree);
		
		localServer.setSyncType(syncType);
		localServer.setNewSyncType(newSyncType);
		localServer.setSyncCheckedMusicOnly(syncCheckedMusicOnly);
		localServer.setNewSyncCheckedMusicOnly(newSyncCheckedMusicOnly);
		
		localServer.setUDN(UDN);
		localServer.setUPC(UPC);
		localServer.setURLBase(URLBase);
		localServer.setWebPort(webPort);
		
		// Fresh lists are needed because the list setters keep the very reference they are given.
		localServer.setOtherFoldersToSync(new LinkedList<>(this.getOtherFoldersToSync()));
		localServer.setNewOtherFoldersToSync(new LinkedList<>(this.getNewOtherFoldersToSync()));
		localServer.setPlaylistsToSync(new ArrayList<>(this.getPlaylistsToSync()));
		localServer.setNewPlaylistsToSync(new ArrayList<>(this.getNewPlaylistsToSync()));
		// Round trip through the string form, e.g. [mp3, flac] becomes "mp3|flac" and is split
		// back into the copy's own list.
		localServer.setSupportedFormats(this.getSupportedFormatsAsString());
		localServer.setSupportedPlaylists(this.getSupportedPlaylistsAsString());
		localServer.setShouldSync(shouldSync);
		localServer.setNewShouldSync(newShouldSync);
		localServer.setNeverReplace(neverReplace);
		
		return localServer;
	}

	public Server() {
		
	}
	
	public Server(String ipAddress) {
		this(ipAddress,"");
	}
	
	public Server(String ipAddress, String dnsName) {
		this.ipAddress = ipAddress;
		this.dnsName = dnsName;
	}
	
	/**
	 * The if guards only skip assigning a value that is already equal; the outcome is the same as
	 * copying unconditionally.
	 */
	public void saveSettings() {
		logger.info("Saving settings for " + this.getIpAddress() + " (" + this.getUDN() + ")");
		
		if (shouldSync != newShouldSync) {
			shouldSync = newShouldSync;
		}
		
		if (syncType != newSyncType) {
			syncType = newSyncType;
		}
		
		if (syncCheckedMusicOnly != newSyncCheckedMusicOnly) {
			syncCheckedMusicOnly = newSyncCheckedMusicOnly;
		}
		
		// Lists are compared by their joined strings ignoring case, so a change only in letter
		// case is not committed. On a change the active list is rebuilt from the pending string,
		// e.g. [A, B] gives "A|B|", split drops the trailing empty piece, and the two lists stay
		// separate objects.
		if (!getPlaylistsToSyncAsString().equalsIgnoreCase(getNewPlaylistsToSyncAsString())) {
			setPlaylistsToSync(this.getNewPlaylistsToSyncAsString());
		}
		
		if (!getOtherFoldersToSyncAsString().equalsIgnoreCase(getNewOtherFoldersToSyncAsString())) {
			setOtherFoldersToSync(getNewOtherFoldersToSyncAsString());
		}

		areSettingsDirty = false;
	}
	
	/**
	 * The lists go through their string form, so pending and active keep separate list objects
	 * after the revert.
	 */
	public void revertSettings() {
		logger.info("Reverting settings for " + this.getIpAddress() + " (" + this.getUDN() + ")");
		newShouldSync = shouldSync;
		newSyncType = syncType;
		newSyncCheckedMusicOnly = syncCheckedMusicOnly;
		
		setNewPlaylistsToSync(getPlaylistsToSyncAsString());
		setNewOtherFoldersToSync(getOtherFoldersToSyncAsString());
		
		areSettingsDirty = false;
	}
	
	/**
	 * Resets only the sync flag, the sync type and both playlist lists; folders, the checked-music
	 * flag and the dirty flag stay as they are. Splitting "" on "|" gives one empty piece, so each
	 * playlist list ends up with a single empty entry.
	 */
	public void setDefaults() {
		logger.info("Setting default settings for " + this.getIpAddress() + " (" + this.getUDN() + ")");
		
		shouldSync = false;
		newShouldSync = shouldSync;
		syncType = ITUNES_SYNC_TYPE.NONE;
		newSyncType = syncType;
		
		setPlaylistsToSync("");
		this.setNewPlaylistsToSync("");
	}
	
	public boolean areSettingsDirty() {
		return areSettingsDirty;
	}
	
	/**
	 * Adds a folder to the pending list so that no folder is kept together with one of its
	 * subfolders. An exact duplicate string is ignored and leaves the dirty flag alone. Paths are
	 * compared as File path names and are not resolved on disk.
	 */
	public void addNewOtherLocation(String location) {
		if (newOtherFoldersToSync.size() == 0) {
			newOtherFoldersToSync.add(location);
			setSettingsDirty(true);
		} else if (!newOtherFoldersToSync.contains(location)) {
			Iterator<String> iterator = newOtherFoldersToSync.iterator();
			while (iterator.hasNext()) {
				String val = iterator.next();
				logger.info("Checking " + val + " against " + location);
				File currDir = new File(val);
				File newDir = new File(location);
				
				// Walk up from the new folder: if an existing entry is any of its ancestors, the
				// new one is already covered and nothing is added, e.g. /music covers /music/rock.
				File parentFile = newDir.getParentFile();
				while (parentFile != null) {
					if (currDir.equals(parentFile)) {
						logger.info(
								"New directory " + location + " is a subdirectory to existing directory " + val
								+ ", no need to add again");
						logger.debug(newOtherFoldersToSync);
						return;
					}
					parentFile = parentFile.getParentFile();
				}
				
				// Walk up from the existing entry: if the new folder is its ancestor, the entry is
				// dropped, e.g. adding /music removes /music/rock and /music/jazz before /music is
				// appended.
				parentFile = currDir.getParentFile();
				while (parentFile != null) {
					if (newDir.equals(parentFile)) {
						logger.info(
								"Existing directory " + val + " is a subdirectory to new directory " + location);
						iterator.remove();
						break;
					}
					parentFile = parentFile.getParentFile();
				}
			}

			newOtherFoldersToSync.add(location);
			setSettingsDirty(true);
		}
		
		logger.debug(newOtherFoldersToSync);
	}
	
	/**
	 * Marks the settings dirty even when the location was not in the pending list.
	 */
	public void removeOtherLocation(String location) {
		newOtherFoldersToSync.remove(location);
		setSettingsDirty(true);
	}
	
	public int getCtrlPort() {
		if (ctrlPort == 0) {
			return 5004;
		}
		
		return ctrlPort;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public String getDeviceType() {
		return deviceType;
	}
	
	public String getDnsName() {
		return dnsName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getManufacturerURL() {
		return manufacturerURL;
	}

	public String getModelDescription() {
		return modelDescription;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelNumber() {
		return modelNumber;
	}
	
	/**
	 * Reads the first space-separated piece of modelNumber, e.g. "1.2.3 X" gives
	 * Version.parseFromString("1.2.3"). A blank value, or one with no space, yields Version(0).
	 */
	public Version getFirmwareVersion() {
		if (modelNumber == null || modelNumber.trim().isEmpty()) {
			return new Version(0);
		}
		
		String[] parts = modelNumber.split(" ");
		if (parts.length < 2) {
			return new Version(0);
		}
		
		return Version.parseFromString(parts[0]);
	}

	public String getModelURL() {
		return modelURL;
	}

	public LinkedList<String> getNewOtherFoldersToSync() {
		return newOtherFoldersToSync;
	}

	public String getNewOtherFoldersToSyncAsString() {
		StringBuilder retVal = new StringBuilder();

		for (String selDir : newOtherFoldersToSync) {
			retVal.append(selDir + "@@NPPN@@");
		}

		return retVal.toString();
	}

	public ArrayList<String> getNewPlaylistsToSync() {
		return newPlaylistsToSync;
	}

	/**
	 * Each name is followed by "|", so the result ends in one; split drops that trailing empty
	 * piece when the string is parsed back.
	 */
	public String getNewPlaylistsToSyncAsString() {
		StringBuilder retVal = new StringBuilder();

		for (String playlist : newPlaylistsToSync) {
			retVal.append(playlist + "|");
		}

		return retVal.toString();
	}

	public ITUNES_SYNC_TYPE getNewSyncType() {
		return newSyncType;
	}

	public LinkedList<String> getOtherFoldersToSync() {
		return otherFoldersToSync;
	}

	/**
	 * Uses the same encoding as the pending variant; saveSettings and revertSettings compare these
	 * two strings.
	 */
	public String getOtherFoldersToSyncAsString() {
		StringBuilder retVal = new StringBuilder();

		for (String selDir : otherFoldersToSync) {
			retVal.append(selDir + "@@NPPN@@");
		}

		return retVal.toString();
	}

	public String getPartner() {
		return partner;
	}

	public ArrayList<String> getPlaylistsToSync() {
		return playlistsToSync;
	}

	public String getPlaylistsToSyncAsString() {
		StringBuilder retVal = new StringBuilder();

		for (String playlist : playlistsToSync) {
			retVal.append(playlist + "|");
		}

		return retVal.toString();
	}

	public String getPnrEnum() {
		return pnrEnum;
	}

	public String getProduct() {
		return product;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public long getStorage() {
		return storage;
	}

	public long getStorageFree() {
		return storageFree;
	}
	
	/**
	* Free space as a percent of total storage
	*/
	public String getStorageFreeAsPercent() {
		// Divides free by total as floats, multiplies by 100 and keeps two decimals, so 250 free
		// of 1000 gives "25.00". With storage 0 the division does not throw but yields NaN or
		// Infinity.
		return String.format("%.2f", ((1.0f * getStorageFree() / (1.0f * getStorage())) * 100));
	}

	public ArrayList<String> getSupportedFormats() {
		// Replaces a null field with an empty list, then hands out the live list, so changes a
		// caller makes affect this server.
		if (supportedFormats == null) {
			supportedFormats = new ArrayList<>();
		}
		
		return supportedFormats;
	}
	
	/**
	 * One parameter per format for an SQL IN list, for example "?,?" for mp3 and flac; the formats
	 * are bound to them in this order.
	 */
	public String getSupportedFormatsAsSQLString() {
		return String.join(",", Collections.nCopies(getSupportedFormats().size(), "?"));
	}

	public String getSupportedFormatsAsString() {
		// Joined with no trailing "|", unlike the playlist strings; setSupportedFormats parses
		// either form.
		return String.join("|", getSupportedFormats());
	}
	
	public ArrayList<String> getSupportedPlaylists() {
		return supportedPlaylists;
	}
	
	/**
	 * Ends in "|" like the other playlist strings; copy uses it to rebuild the list.
	 */
	public String getSupportedPlaylistsAsString() {
		StringBuilder retVal = new StringBuilder();
		
		for (String playlist : supportedPlaylists) {
			retVal.append(playlist + "|");
		}
		
		return retVal.toString();
	}
	
	public int getSupportFormatCount() {
		return supportedFormats.size();
	}
	
	public ITUNES_SYNC_TYPE getSyncType() {
		return syncType;
	}

	public String getOldUDN() {
		// Like getUDN and getUPC, this returns "" in place of a null field.
		if (OldUDN != null) {
			return OldUDN;
		}
		
		return "";
	}

	public String getUDN() {
		if (UDN != null) {
			return UDN;
		}
		
		return "";
	}

	public String getUPC() {
		if (UPC != null) {
			return UPC;
		}
		
		return "";
	}

	public String getURLBase() {
		return URLBase;
	}
	
	public int getWebPort() {
		if (webPort == 0) {
			return 5005;
		}
		
		return webPort;
	}
	
	public SERVER_REPLACEMENT_MODE neverReplace() {
		return neverReplace;
	}
	
	public boolean isFormatSupported(String value) {
		// Only the case is normalised, so "FLAC" matches a stored "flac" but ".flac" does not.
		return supportedFormats.contains(value.toLowerCase());
	}
	
	public boolean newShouldSync() {
		return newShouldSync;
	}
	
	public boolean isPlaylistFormatSupport(String value) {
		// The argument is not case-folded, while stored playlist types are lowercase, so "M3U"
		// does not match "m3u".
		return supportedPlaylists.contains(value);
	}
	
	public boolean isSameServer(Server otherServer) {
		// UDNs are stored without the "uuid:" prefix, so "uuid:ABC" and "abc" name the same
		// server.
		return UDN.equalsIgnoreCase(otherServer.getUDN());
	}
	
	public void setCtrlPort(int value) {
		this.ctrlPort = value;
	}
	
	public void setCtrlPort(String value) {
		// An unparseable or null string falls back to 5004, the same value getCtrlPort reports for
		// 0.
		try {
			setCtrlPort(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			setCtrlPort(5004);
		}
	}

	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;

	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setManufacturerURL(String manufacturerURL) {
		this.manufacturerURL = manufacturerURL;
	}

	public void setModelDescription(String modelDescription) {
		this.modelDescription = modelDescription;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setModelURL(String modelURL) {
		this.modelURL = modelURL;
	}

	/**
	 * Stores the given list itself, not a copy; the other list setters do the same.
	 */
	public void setNewOtherFoldersToSync(LinkedList<String> newOtherFoldersToSync) {
		this.newOtherFoldersToSync = newOtherFoldersToSync;
	}

	/**
	 * Clears the existing pending list in place and refills it, skipping empty pieces, so "" or a
	 * string of only markers gives an empty list.
	 */
	public void setNewOtherFoldersToSync(String newOtherFoldersToSync) {
		String[] dirsToSync = newOtherFoldersToSync.split("@@NPPN@@");
		this.newOtherFoldersToSync.clear();

		for (String dirToSync : dirsToSync) {
			if (dirToSync.length() > 0) {
				this.newOtherFoldersToSync.add(dirToSync);
			}
		}
	}

	public void setNewPlaylistsToSync(ArrayList<String> newPlaylistsToSync) {
		this.newPlaylistsToSync = newPlaylistsToSync;
	}

	/**
	 * Keeps empty pieces, unlike the folder setters, so "a||b" gives [a, "", b].
	 */
	public void setNewPlaylistsToSync(String newPlaylistsToSync) {
		logger.debug(newPlaylistsToSync);
		
		String[] playlistsToSync = newPlaylistsToSync.split("\\|");

		this.newPlaylistsToSync.clear();
		for (String playlist : playlistsToSync) {
			this.newPlaylistsToSync.add(playlist);
		}
	}
	
	public void setNewShouldSync(boolean newShouldSync) {
		this.newShouldSync = newShouldSync;
	}

	public void setNewSyncType(ITUNES_SYNC_TYPE newSyncType) {
		this.newSyncType = newSyncType;
	}

	public void setOtherFoldersToSync(LinkedList<String> otherFoldersToSync) {
		this.otherFoldersToSync = otherFoldersToSync;
	}

	public void setOtherFoldersToSync(String otherFoldersToSync) {
		String[] dirsToSync = otherFoldersToSync.split("@@NPPN@@");

		this.otherFoldersToSync.clear();

		for (String dirToSync : dirsToSync) {
			if (dirToSync.length() > 0) {
				this.otherFoldersToSync.add(dirToSync);
			}
		}
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}
	
	public void setPlaylistsToSync(ArrayList<String> playlistsToSync) {
		this.playlistsToSync = playlistsToSync;
	}

	public void setPlaylistsToSync(String playlistsToSync) {
		String[] playlists = playlistsToSync.split("\\|");

		this.playlistsToSync.clear();
		for (String playlist : playlists) {
			this.playlistsToSync.add(playlist);
		}
	}
	
	public void setPnrEnum(String pnrEnum) {
		this.pnrEnum = pnrEnum;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSettingsDirty(boolean isDirty) {
		this.areSettingsDirty = isDirty;
	}
	
	public void setShouldSync(boolean shouldSync) {
		this.shouldSync = shouldSync;
	}
	
	public void setStorage(long capacity) {
		this.storage = capacity;
	}
	
	public void setStorage(String capacity) {
		// Long.parseLong throws NumberFormatException on bad input; unlike the port setters, there
		// is no fallback.
		this.storage = Long.parseLong(capacity);
	}

	public void setStorageFree(long free) {
		this.storageFree = free;
	}
	
	public void setStorageFree(String free) {
		this.storageFree = Long.parseLong(free);
	}
	
	public void setSupportedFormats(String supportedFormats) {
		// For example ".MP3|flac" gives [mp3, flac].
		String[] formats = supportedFormats.split("\\|");

		this.supportedFormats.clear();
		for(String format : formats) {
			// the last part replaces all periods with empty strings so the extension .flac becomes simply 'flac'
			this.supportedFormats.add(format.replace(".", "").toLowerCase());
		}
	}
	
	public void setSupportedPlaylists(String supportedPlaylists) {
		String[] playlists = supportedPlaylists.split("\\|");
		
		this.supportedPlaylists.clear();
		for(String playlist : playlists) {
			// the last part replaces all periods with empty strings so the extension .m3u becomes simply 'm3u'
			this.supportedPlaylists.add(playlist.replace(".", "").toLowerCase());
		}
	}

	public void setSyncType(ITUNES_SYNC_TYPE syncType) {
		this.syncType = syncType;
	}
	
	public void setOldUDN(String value) {
		// String.replace removes every case-sensitive "uuid:" occurrence, and a null value throws.
		OldUDN = value.replace("uuid:", "");
	}
	
	public void setUDN(String UDN) {
		this.UDN = UDN.replace("uuid:", "");
	}

	public void setUPC(String UPC) {
		this.UPC = UPC;
	}

	public void setURLBase(String URLBase) {
		this.URLBase = URLBase;
	}
	
	public void setWebPort(int value) {
		this.webPort = value;
	}
	
	/**
	 * An unparseable value falls back to 80, not to the 5005 that getWebPort reports for 0.
	 */
	public void setWebPort(String value) {
		try {
			setWebPort(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			setWebPort(80);
		}
	}
	
	public void setNeverReplace(SERVER_REPLACEMENT_MODE newNeverReplace) {
		neverReplace = newNeverReplace;
	}
	
	public boolean shouldSync() {
		return shouldSync;
	}
	
	@Override
	public String toString() {
		return getDnsName().length() > 0 ? getDnsName() + " - " + getFriendlyName() + " (" + getIpAddress() + ")" : getFriendlyName() + " (" + getIpAddress() + ")";
	}

	/**
	 * Takes over seven discovery fields from updatedServer and returns true if any of them
	 * differed; sync settings, UDN and ports are left alone.
	 */
	public boolean updateValues(Server updatedServer) {
		boolean isUpdate = false;
		
		if (!getDnsName().equals(updatedServer.getDnsName())) {
			isUpdate = true;
			setDnsName(updatedServer.getDnsName());
		}
		
		if (!getFriendlyName().equals(updatedServer.getFriendlyName())) {
			isUpdate = true;
			setFriendlyName(updatedServer.getFriendlyName());
		}
		
		if (!getDeviceDescription().equals(updatedServer.getDeviceDescription())) {
			isUpdate = true;
			setDeviceDescription(updatedServer.getDeviceDescription());
		}
		
		if (getStorage() != updatedServer.getStorage()) {
			isUpdate = true;
			setStorage(updatedServer.getStorage());
		}
		
		if (getStorageFree() != updatedServer.getStorageFree()) {
			isUpdate = true;
			setStorageFree(updatedServer.getStorageFree());
		}
		
		if (!getIpAddress().equals(updatedServer.getIpAddress())) {
			isUpdate = true;
			setIpAddress(updatedServer.getIpAddress());
		}
		
		if (!getModelNumber().equals(updatedServer.getModelNumber())) {
			isUpdate = true;
			setModelNumber(updatedServer.getModelNumber());
		}
		
		return isUpdate;
	}

	public boolean isSyncCheckedMusicOnly() {
		return syncCheckedMusicOnly;
	}

	public void setSyncCheckedMusicOnly(boolean syncCheckedMusicOnly) {
		this.syncCheckedMusicOnly = syncCheckedMusicOnly;
	}

	public boolean isNewSyncCheckedMusicOnly() {
		return newSyncCheckedMusicOnly;
	}

	public void setNewSyncCheckedMusicOnly(boolean newSyncCheckedMusicOnly) {
		this.newSyncCheckedMusicOnly = newSyncCheckedMusicOnly;
	}
}
