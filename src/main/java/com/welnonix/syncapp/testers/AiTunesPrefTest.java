/*
 * Reads a property-list preferences file, takes the data blob stored under User Preferences for
 * the library XML location, decodes it into text and prints it.
 */
package com.welnonix.syncapp.testers;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;

import org.apache.commons.codec.binary.Base64;

public class AiTunesPrefTest {
	
	public static void main (String[] args) {
		File prefs = new File("/Users/tester/Downloads/Ticket Files/sample/iTunesPrefs.xml");
        //NOTE: Library location is stored encoded in the preferences.
		String location = "";
		
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(prefs);
            NSDictionary subDict = (NSDictionary) rootDict.objectForKey("User Preferences");
            NSData data = (NSData) subDict.objectForKey("iTunes Library XML Location:1");
            System.out.println("Decoding location");
            // getBase64EncodedData gives the blob as Base64 text, and decodeBase64 turns it back
            // into the raw bytes.
            byte[] decoded = Base64.decodeBase64(data.getBase64EncodedData());											
            StringBuilder sb = new StringBuilder();
			//Decode as UTF-16LE, two bytes per character
			for(int i=0; i<decoded.length; i+=2) {
				// Low byte first, high byte shifted up 8: bytes 0x41 0x00 give 0x0041, 'A'; an odd
				// byte count throws on decoded[i+1] and lands in the catch.
				sb.append(Character.toChars((decoded[i] & 0xFF) | ((decoded[i+1] & 0xFF) << 8)));
			}
			location = sb.toString();
			System.out.println();
			System.out.println(location);
		} catch (Exception e) {
			System.out.println(e.getStackTrace());
		}
	}
}
