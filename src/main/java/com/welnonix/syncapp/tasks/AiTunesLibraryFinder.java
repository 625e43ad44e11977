/*
 * Finds the media library file for the current platform, records whether the player is installed,
 * and announces the outcome through global events. On Windows an override file that names an
 * existing library takes priority. Otherwise the preferences plist, then its copy inside a
 * store-installed package, then a legacy XML preferences file are tried in turn, each only while
 * no existing library file has been found. On macOS the interop mode decides: XML mode asks the
 * defaults tool and then parses the shared preferences plist, while API mode reports success with
 * no path. The finally block turns the shared libraryFile and Globals flags into events, but only
 * in XML mode.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.itunesinterop.AiTunes;
import com.welnonix.syncapp.support.Utilities;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

public class AiTunesLibraryFinder implements Runnable {
    private Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void run() {
        logger.info("Searching for iTunes Library...");
        String overridePath = "";
        // Filled by whichever lookup succeeds and read in the finally block; it stays null when
        // nothing names a library.
        File libraryFile = null;
        File prefsFile = null;

        try {
            //#region WIN
            if (Globals.IS_WINDOWS) {
                File itunesLocationOverride = new File(Globals.ITUNES_LOCATION_OVERRIDE);
                logger.info(String.format("AILF:OVERRIDE:CHECK:%s", Globals.ITUNES_LOCATION_OVERRIDE));
                boolean overrideExists = false;
                if (itunesLocationOverride.exists()) {
                    logger.info("AILF:OVERRIDE:EXISTS");
                    // The override file holds just a path; trim removes surrounding whitespace and
                    // line breaks, so a text file ending in a newline still names the file.
                    overridePath = Files.readString(itunesLocationOverride.toPath()).trim();
                    libraryFile = new File(overridePath);
                    logger.info(String.format("AILF:OVERRIDE:LOCATION:%s", overridePath));
                    overrideExists = libraryFile.exists();
                    logger.info(String.format("AILF:OVERRIDE:LOCATION:EXISTS:%s", overrideExists));
                }

                // An override only counts when the file it names exists; otherwise the preference
                // lookups below run, and libraryFile may still hold the missing override path
                // until one of them replaces it.
                if (overrideExists) { // Override overrides all
                    // Installed is assumed here without reading any preferences file, since the
                    // override points at a real library.
                    Globals.ITUNES_NOT_INSTALLED = false;
                } else {
                    logger.info("AILF:NOOVERRIDE");
                    File legacyPrefsFile = new File(System.getenv("APPDATA") + "\\Apple Computer\\iTunes\\iTunesPrefs.xml");
                    prefsFile = new File(System.getenv("APPDATA") + "\\Apple Computer\\Preferences\\com.apple.iTunes.plist");
                    logger.info(String.format("AILF:CHECK:1:%s", prefsFile.getAbsolutePath()));

                    // check for the Microsoft Store version
                    if (!prefsFile.exists()) {
                        try {
                            logger.info("Standard iTunes preferences file not preset, checking Microsoft Store version location");

                            // Store-installed packages live under the Local sibling of the Roaming
                            // APPDATA folder; the first folder that matches the package wildcard
                            // is used.
                            File localPackages = Paths.get(System.getenv("APPDATA"), "..\\Local\\Packages\\").toFile();
                            // If the Packages folder or a matching package is missing, this
                            // throws, the catch logs a warning, and prefsFile keeps the standard
                            // path, which then fails the exists check below.
                            File itunesMS = localPackages.listFiles((FileFilter) new WildcardFileFilter("AppleInc.iTunes*"))[0];
                            // The path is built in two steps: first the preferences folder inside
                            // the package's LocalCache, then the plist file within it.
                            prefsFile = Paths.get(itunesMS.getAbsolutePath(), "\\LocalCache\\Roaming\\Apple Computer\\Preferences").toFile();
                            prefsFile = Paths.get(prefsFile.getAbsolutePath(), "com.apple.iTunes.plist").toFile();
                            logger.info(String.format("AILF:CHECK:1.5:%s", prefsFile.getAbsolutePath()));
                        } catch (Exception e) {
                            logger.warn(String.format("Error checking MS preferences location:%s", e));
                        }
                    }
                    try {
                        if (prefsFile.exists()) {
                            logger.info("Found iTunes preferences file...");
                            NSDictionary root = (NSDictionary) PropertyListParser.parse(prefsFile);
                            // The location is stored as binary data under this key; NSData exposes
                            // it here as base64 text, which Utilities turns back into the path
                            // string.
                            String key = "LXML:1:iTunes Library XML Location";

                            if (root.containsKey(key)) {
                                NSData locationData = (NSData) root.get(key);
                                String encodedText = locationData.getBase64EncodedData();
                                logger.info("Decoding location...");
                                String decodedText = Utilities.decodeBase64String(encodedText);
                                libraryFile = new File(decodedText);
                            }
                        }
                    } catch (Exception e) {
                        // A parse or cast failure is only logged, so the legacy lookup below still
                        // runs.
                        logger.error(String.format("AILF:NEW:%s", Utilities.ExceptionLogger(e)));
                    }
                    try {
                        // Runs when the new plist gave no path or named a file that does not
                        // exist.
                        if ((libraryFile == null || !libraryFile.exists())) {
                            logger.info(String.format("AILF:CHECK:2:%s", legacyPrefsFile.getAbsolutePath()));
                            if (legacyPrefsFile.exists()) {
                                logger.info("Found legacy iTunes preferences file...");
                                NSDictionary root = (NSDictionary) PropertyListParser.parse(legacyPrefsFile);
                                // The legacy file nests the location under a User Preferences
                                // dictionary; if either entry is absent, the cast or the call
                                // fails and the catch logs it.
                                NSDictionary userPrefs = (NSDictionary) root.objectForKey("User Preferences");
                                NSData locationData = (NSData) userPrefs.objectForKey("iTunes Library XML Location:1");
                                logger.info("Decoding location...");
                                String decodedText = Utilities.decodeBase64String(locationData.getBase64EncodedData());
                                libraryFile = new File(decodedText);
                            }
                        }
                    } catch (Exception e) {
                        logger.error(String.format("AILF:LEG:%s", Utilities.ExceptionLogger(e)));
                    }
                    // Either preferences file existing counts as installed, even if no usable path
                    // came from it; the finally block then reports an inaccessible library.
                    if (prefsFile.exists() || legacyPrefsFile.exists()) Globals.ITUNES_NOT_INSTALLED = false;
                    else Globals.ITUNES_NOT_INSTALLED = true;
                }

            }
            //#endregion

            //#region MAC
            if (Globals.IS_MAC) {
                logger.info(String.format("AILF:MAC:INTEROP:%s", AiTunes.getInteropMode()));
                switch (AiTunes.getInteropMode()) {
                    case XML -> {
                        File iAppsPlist = new File(Globals.HOME + "/Library/Preferences/com.apple.iApps.plist");

                        // In XML mode the player counts as installed before any lookup, so a
                        // failed lookup is reported as an inaccessible library, not a missing
                        // install.
                        Globals.ITUNES_NOT_INSTALLED = false;
                        try {
                            logger.info("Checking iApps plist...");
                            // waitFor runs before the output is read, so the whole printed array
                            // is collected after the process ends.
                            Process p = Runtime.getRuntime().exec("defaults read com.apple.iApps iTunesRecentDatabases");

                            p.waitFor();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            StringBuilder builder = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }

                            String result = builder.toString();

                            String location = result.substring(1);
                            location = location.substring(0, location.length() - 1).trim();

                            location = location.substring(1);
                            location = location.substring(0, location.length() - 1).trim();

                            if (location.contains("file://localhost")) location = location.replace("localhost", "");
                            URI url = new URI(location);
                            libraryFile = new File(url);
                        } catch (Exception e) {
                            logger.error(String.format("AILF:MAC:%s", Utilities.ExceptionLogger(e)));
                        }
                        try {
                            if ((libraryFile == null || !libraryFile.exists())) {
                                if (iAppsPlist.exists()) {
                                    logger.info(String.format("Checking com.apple.iApps manually: %s", iAppsPlist.getAbsolutePath()));
                                    NSDictionary root = (NSDictionary) PropertyListParser.parse(iAppsPlist);
                                    String key = "iTunesRecentDatabases";
                                    if (root.containsKey(key)) {
                                        logger.info("Decoding location...");
                                        NSArray recentDatabases = (NSArray) root.get(key);
                                        // The last entry in the recent list is used as the library
                                        // URI, without the localhost rewrite applied above.
                                        String decodedText = recentDatabases.lastObject().toString();

                                        logger.info(String.format("Decoded location: %s", decodedText));


                                        URI url = new URI(decodedText);
                                        libraryFile = new File(url);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error(String.format("AILF:MAC:MANUAL:%s", Utilities.ExceptionLogger(e)));
                        }

                    }
                    // API mode raises its events directly with a null library path, because the
                    // finally block only raises events in XML mode.
                    case API -> {
                        // API mode does not look for a library file
                        Globals.ITUNESLIBRARY = null;
                        Globals.ITUNES_LIBRARY_FOUND = true;
                        Globals.ITUNES_NOT_INSTALLED_EVENT.alert(false);
                        Globals.ITUNES_LIBRARY_FOUND_EVENT.alert(true);
                    }
                }
            }
            //#endregion

            // Elsewhere only the override file names a library; without one there is no iTunes.
            if (!Globals.IS_WINDOWS && !Globals.IS_MAC) {
                File itunesLocationOverride = new File(Globals.ITUNES_LOCATION_OVERRIDE);
                Globals.ITUNES_NOT_INSTALLED = !itunesLocationOverride.exists();
                if (itunesLocationOverride.exists()) libraryFile = new File(Files.readString(itunesLocationOverride.toPath()).trim());
            }
        } catch (Exception e) {
            logger.error(String.format("AILF:%s", Utilities.ExceptionLogger(e)));
        } finally {
            // In XML mode exactly one outcome is announced: not installed, installed but
            // inaccessible, or found.
            if (AiTunes.getInteropMode() == AiTunes.iTunesInteropMode.XML) {
                // ITUNES_NOT_INSTALLED is only assigned in the platform branches above; if they
                // threw before assigning it, its earlier value decides.
                if (Globals.ITUNES_NOT_INSTALLED) {
                    logger.warn("iTunes not installed...");
                    Globals.ITUNES_NOT_INSTALLED_EVENT.alert(true);
                } else if (libraryFile == null || !libraryFile.exists()) {
                    logger.warn("iTunes installed but library is inaccessible...");
                    Globals.ITUNES_LIBRARY_FOUND_EVENT.alert(false);
                } else {
                    if (libraryFile != null && libraryFile.exists()) {
                        // The absolute path is published in Globals before the found events fire,
                        // so listeners can read it.
                        Globals.ITUNESLIBRARY = libraryFile.getAbsolutePath();
                        logger.info("Found iTunes library at " + Globals.ITUNESLIBRARY);
                        Globals.ITUNES_LIBRARY_FOUND = true;
                        Globals.ITUNES_NOT_INSTALLED_EVENT.alert(false);
                        Globals.ITUNES_LIBRARY_FOUND_EVENT.alert(true);
                    }
                }
            }
            Thread.yield();
        }
    }
}
