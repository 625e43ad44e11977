/*
 * Finds a folder under the local app packages directory whose name matches a wildcard pattern. It
 * then builds a preferences path inside the first match and prints that path, whether it exists
 * and whether it is a directory.
 */
package com.welnonix.syncapp.testers;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class test {

	public static void main(String[] args) {
		Path pkgDir = Paths.get(System.getenv("APPDATA"), "..\\Local\\Packages\\");
		File[] pkgDirListing = pkgDir.toFile().listFiles((FileFilter)new WildcardFileFilter("AppleInc.iTunes*"));
		File file = Paths.get(pkgDirListing[0].getAbsolutePath(), "\\LocalCache\\Roaming\\Apple Computer\\Preferences").toFile();
		System.out.println(file.getAbsolutePath());
		System.out.println(file.exists());
		System.out.println(file.isDirectory());
		
	}

}
