/*
 * Parses a preferences property list and, if it holds the library-location key, prints that
 * entry's bytes twice. One print pairs the bytes as little-endian UTF-16 units, and the other
 * reads them as UTF-8. Several candidate paths are declared, but only the one assigned to
 * iTunesPrefsFile is parsed.
 */
package com.welnonix.syncapp.testers;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;

import org.apache.commons.codec.binary.Base64;

public class NewiTunesFinder {
	public static void main(String[] args) {
		try {
			File macWin7ItunesPrefs = new File("/Users/devuser/Dropbox/ExampleCorp/Ticket Files/SyncV2NewiTunes/UserAWin7/itunes/com.apple.iTunes.plist");
			File macWin10OldItunesPrefs = new File("/Users/devuser/Dropbox/ExampleCorp/Ticket Files/SyncV2NewiTunes/UserAWin10OldiTunes/com.apple.iTunes.plist");
			File macWin10Itunes12_10p5Prefs = new File("/Users/devuser/Dropbox/ExampleCorp/Ticket Files/SyncV2NewiTunes/UserBWin10/itunes/com.apple.iTunes.plist");
			File win10Itunes12_10p5 = new File("C:\\Users\\devuser\\AppData\\Roaming\\Apple Computer\\Preferences\\com.apple.iTunes.plist");
			File unknown = new File("/Users/devuser/Library/Preferences/com.apple.iApps.plist");
			
			File iTunesPrefsFile = win10Itunes12_10p5;
			
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(iTunesPrefsFile);
			
			final String LIBRARY_XML_LOC_KEY = "LXML:1:iTunes Library XML Location";
			if (rootDict.containsKey(LIBRARY_XML_LOC_KEY))
			{
				// The cast assumes the value is a data entry; any other type throws
				// ClassCastException, which the outer catch prints.
				NSData serializedXmlLoc = (NSData)rootDict.get(LIBRARY_XML_LOC_KEY);
				
				// getBase64EncodedData gives the stored bytes as Base64 text, so decoding it again
				// yields the raw bytes.
				byte[] xmlLocBytes = Base64.decodeBase64(serializedXmlLoc.getBase64EncodedData());
				
				// This UTF-8 view is printed only for comparison; UTF-16 text read this way shows
				// a NUL byte after each ASCII character.
				String base64 = new String((byte[])xmlLocBytes ,"UTF-8");
				
				// decode the bytes as UTF-16LE code units
				final StringBuilder builder = new StringBuilder();
				for (int i = 0; i < xmlLocBytes.length; i+=2) {
					// Each pair forms one code unit with the low byte first: bytes 0x41, 0x00 give
					// 0x0041. An odd byte count makes i + 1 run past the end, and the outer catch
					// prints that exception.
					int s = (xmlLocBytes[i] & 0xFF) | ((xmlLocBytes[i + 1] & 0xFF) << 8);
					builder.append(Character.toChars(s));
				}
				
				System.out.println(builder.toString());
		
				System.out.println(base64);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
