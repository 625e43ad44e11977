/*
 * Prints the OS name and version taken from system properties, then compares the parsed version
 * with the interop minimum in Globals. It repeats the check on three fixed versions to show the
 * greater, equal and less outcomes, and once against null. Finally it prints whether swift counts
 * as available: never on Windows, and otherwise when /usr/bin/swift exists or the OS version is
 * above the default-availability minimum.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Version;

import java.io.File;

public class osversiontest {

	public static void main(String[] args) {
		String newerOs = "10.16";
		String osVersion = System.getProperty("os.version");
		System.out.println(osVersion);
		// parseFromString gets the raw os.version text, such as "10.15.7".
		Version installedVersion = Version.parseFromString(System.getProperty("os.version"));
		final String installedOS = System.getProperty("os.name");
		System.out.println(installedOS + ": " + installedVersion);
		
		System.out.println(String.format("Current OS greater than min (%s >? %s)? %b", installedVersion, Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED, (installedVersion.compareTo(Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED) > 0)));
		
		Version greater = Version.parseFromString(newerOs);
		Version equal = Version.parseFromString("10.15");
		Version less = Version.parseFromString("10.14");
		System.out.println(String.format("Greater than min (%s >? %s)? %b", greater, Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED, (greater.compareTo(Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED) > 0)));
		System.out.println(String.format("Equal to min (%s ==? %s)? %b", equal, Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED, (equal.compareTo(Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED) == 0)));
		System.out.println(String.format("Less than min (%s <? %s)? %b", less, Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED, (less.compareTo(Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED) < 0)));
		// Prints whether a set minimum compares above null.
		System.out.println(String.format("Null test (%s <> null)? %b", Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED, (Globals.MIN_MAC_OS_ITUNES_API_INTEROP_REQUIRED.compareTo(null) > 0)));
	
		boolean swiftExists = new File("/usr/bin/swift").exists();
		// True when the minimum compares below Globals.OS_VERSION, that is, when the running OS is
		// newer than that minimum.
		boolean swiftRequired = (Globals.MIN_MAC_OS_SWIFT_AVAILABLE_BY_DEFAULT.compareTo(Globals.OS_VERSION) < 0);
		boolean swiftIsAvailable = !Globals.IS_WINDOWS && (swiftRequired || swiftExists);
		
		System.out.println(String.format("Swift is available: %b", swiftIsAvailable));
		
	}

}
