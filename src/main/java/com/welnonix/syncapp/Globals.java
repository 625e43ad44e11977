/*
 * Process-wide static state shared by the whole app. It holds feature toggles, timing values, and
 * system facts read once from JVM properties and the environment. It also holds file locations
 * built from the user's home folder, plus runtime flags and identifiers that start-up code fills
 * in later. Fields are initialized top to bottom when the class is first used. A path built from
 * another field therefore keeps the value that field had at that moment, even if the field is
 * reassigned later.
 */
package com.welnonix.syncapp;

import com.welnonix.syncapp.observables.Event;
import com.welnonix.syncapp.support.Version;

import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

public class Globals {

	/* App Behavior Toggles */
	public static boolean DEBUG = false;
	public static boolean DISCOVERY_LOGGING = false;
	public static boolean FORCE_ITUNES_XML = false;
	/**
	 * Final booleans with literal values are compile-time constants. When one is flipped, the
	 * classes that read them must be rebuilt too, not just this one. DEBUG and the two flags above
	 * it are not final: SyncApp sets DEBUG from a command-line argument.
	 */
	public static final boolean CUSTOM_ITUNES_LOC = false;
	public static final boolean FOLDER_MONITOR = true;
	public static final boolean FOLDER_MONITOR2 = false;
	public static final boolean FOLDER_MONITOR_PLAYLISTS = true;
	public static final boolean DEDUPER = false;
	public static final boolean SYNC_CHECKED = false;
	public static final boolean DONT_IGNORE_EMPTY_ITUNES = false;
	public static final boolean USE_JFILECHOOSER = true;
	public static final boolean USE_PORT_5005 = false;
	public static final boolean REPORT_DATA_TRANSFER_PER_FILE = false;
	public static final boolean FORCE_UI_METHOD_TOOLS_INSTALL = true;

	/* Tweakable Values */
	public static final int TP_MAXCOUNT = 50;
	/**
	 * SyncApp passes TP_MAXCOUNT to its ScheduledThreadPoolExecutor constructor, which takes it as
	 * the core pool size.
	 */
	public static final int TP_CORECOUNT = 3;
	/**
	 * SyncApp applies this as the pool's keep-alive time once start-up reaches its second stage.
	 */
	public static final int TP_KPATIME = 50; // in ms
	public static final int MONITOR_TIME = 60000;
	public static final int MANIFEST_WAIT_MIN = 120;
	/**
	 * Derived from the minutes value: 120 * 60 * 1000 = 7,200,000 ms. The product is int
	 * arithmetic, so any minutes value above 35791 would overflow.
	 */
	public static final int MANIFEST_WAIT_MS = MANIFEST_WAIT_MIN * 60 * 1000;
	/**
	 * The l suffix on 1000l makes the product long arithmetic; 1000 * 15 gives 15,000 ms here and
	 * 1000 * 5 gives 5,000 ms below.
	 */
	public static final long WAIT_AFTER_CHANGE = 1000l * 15;
	public static final long THROTTLE_VALUE = 1000l * 5;
	public static final int DOUBLE_CLICK_THRESHOLD = 500;
	public static final int MAX_MANIFEST_INFOS_IN_UI = 100;

	/* System Information */
	public static String HOME = System.getProperty("user.home");
	public static String USER = System.getProperty("user.name");
	public static String SEPARATOR = System.getProperty("file.separator");
	public static String JRE_VENDOR = System.getProperty("java.vendor");
	public static String JRE_VENDOR_URL = System.getProperty("java.vendor.url");
	public static String JRE_VERSION = System.getProperty("java.version");
	public static boolean IS_WINDOWS = SystemUtils.IS_OS_WINDOWS;
	public static boolean IS_MAC = SystemUtils.IS_OS_MAC_OSX;
	public static boolean IS_LINUX = SystemUtils.IS_OS_LINUX;
	/**
	 * 64-bit Windows defines the ProgramFiles(x86) environment variable, so its presence marks a
	 * 64-bit OS even when the JVM itself is 32-bit.
	 */
	public static boolean IS_64_BIT_WINDOWS = IS_WINDOWS && (System.getenv("ProgramFiles(x86)") != null);
	public static Version OS_VERSION = Version.parseFromString(System.getProperty("os.version"));
	public static String WORKING_DIR = System.getProperty("user.dir");
	/**
	 * Empty unless other code assigns them. SyncApp logs INSTALL_ROOT right after its Windows
	 * install lookup.
	 */
	public static String INSTALL_ROOT = "";
	public static String INSTALL_FULL_PATH = "";

	/* General App Configs */
	public static boolean IS_FIRST_RUN = false;
	/**
	 * Set by SyncApp during start-up. IS_AUTORUN comes from the arguments, IS_FIRST_RUN and
	 * CAME_FROM_INSTALLER from marker files, and the three folder checks from the data-folder
	 * probe in CheckPermissions.
	 */
	public static boolean IS_AUTORUN = false;
	public static boolean CAME_FROM_INSTALLER = false;
	public static boolean HAS_DATA_FOLDER = false;
	public static boolean CAN_READ_DATA_FOLDER = false;
	public static boolean CAN_WRITE_DATA_FOLDER = false;


	/* Files */
	public static String DATA_FOLDER = Paths.get(HOME, "." + Branding.EXEC_NAME.toLowerCase()).toAbsolutePath().toString();
	public static String PREFERENCES = Paths.get(DATA_FOLDER, "preferences.json").toAbsolutePath().toString();
	public static String ITUNES_LOCATION_OVERRIDE = Paths.get(DATA_FOLDER, "ituneslocation.txt").toAbsolutePath().toString();
	/**
	 * Log4j layout: ISO8601 timestamp, thread name padded to 18, level padded to 5, last part of
	 * the logger name padded to 40, then the message and a newline.
	 */
	public static String LOG_PATTERN = "%d{ISO8601} %-18t [%-5p] %-40c{1} %m%n";
    public static String LOG_DIR = "LogFiles";
    /**
     * Must stay below DATA_FOLDER and LOG_DIR, because a static initializer cannot refer by simple
     * name to a field declared after it.
     */
    public static String LOG_LOC = Paths.get(DATA_FOLDER, LOG_DIR).toAbsolutePath().toString();
    public static final String BUILD = "6.4.20220607.0";
    /**
     * Parsed from BUILD, so changing BUILD also changes APP_VERSION.
     */
    public static final Version APP_VERSION = Version.parseFromString(BUILD);
    /**
     * Format template: %d needs an integer and %s a string, in that order.
     */
    public static final String COPYRIGHT = "Copyright 2006-%d " + Branding.COMPANY + " - Version %s";

	/* DB File Names */
	public static String DATABASE = Paths.get(DATA_FOLDER, "master-itunes-database.db3").toAbsolutePath().toString();
	public static String TEMP_ITUNES_LIB_LOC = Paths.get(DATA_FOLDER, "itunes-temp-library.xml").toAbsolutePath().toString();
	public static String SERVER_DATABASE = Paths.get(DATA_FOLDER, "server-database.db3").toAbsolutePath().toString();
	/**
	 * These hold one %s placeholder each, which Paths.get keeps literally. They are templates, not
	 * names of real files.
	 */
	public static String ITUNES_DATABASE_PATTERN = Paths.get(DATA_FOLDER, "itunes-%s-database.db3").toAbsolutePath().toString();
	public static String FOLDER_DATABASE_PATTERN = Paths.get(DATA_FOLDER, "folder-%s-database.db3").toAbsolutePath().toString();

	/* Misc File Names */
	public static String MANIFEST = Paths.get(DATA_FOLDER, "manifest-%s-submission.xml").toAbsolutePath().toString();
	public static String MANIFEST_RESPONSE = Paths.get(DATA_FOLDER, "manifest-%s-response.xml").toAbsolutePath().toString();
	public static String CONTRIBUTOR_ID_LOC = Paths.get(DATA_FOLDER, "contributor_id.preference").toAbsolutePath().toString();

	/* Dynamic Identifiers */
	public static String CONTRIBUTOR_ID = null;
	/**
	 * Null until SyncApp.setUpStep2 assigns them together with CONTRIBUTOR_ID, so code running
	 * before that step must allow for null.
	 */
	public static String CONTRIBUTOR_NAME = null;
	public static String CONTRIBUTOR_DESC = null;

	/* iTunes Specific */
	public static String ITUNESLIBRARY = "";
	public static Version ITUNESVERSION = new Version(0, 0, 0, 0);

	/* Events */
	public static final Event ITUNES_LIBRARY_FOUND_EVENT = new Event();
	/**
	 * Final, so every observer registered on these events stays on the same objects for the life
	 * of the process.
	 */
	public static final Event ITUNES_NOT_INSTALLED_EVENT = new Event();

	/* Trackers */
	public static boolean ITUNES_LIBRARY_FOUND = false;
	public static boolean ITUNES_NOT_INSTALLED = false;

	/* AiTunes API Interop Support */
	public static Version MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED = Version.parseFromString("10.15");
    /**
     * Minimum versions, parsed once at class load with the same parser used for OS_VERSION and
     * APP_VERSION.
     */
    public static Version MIN_MAC_OS_ITUNES_API_INTEROP_SUPPORTED = Version.parseFromString("10.13");
    public static Version MIN_MAC_OS_SWIFT_AVAILABLE_BY_DEFAULT = Version.parseFromString("10.14.4");
    public static Version MIN_ITUNES_API_INTEROP_REQUIRED = Version.parseFromString("12.10");
    public static Version MIN_SWIFT_VERSION_REQUIRED = Version.parseFromString("5");
    public static Version MIN_MMS_FW_BIG_LIBRARY_SUPPORT = Version.parseFromString("6.4");
}
