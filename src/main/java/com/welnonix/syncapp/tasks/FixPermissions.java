/*
 * Runs one administrator shell script through osascript, then creates the target folder and
 * records whether it exists and is readable and writable. The permissions event always fires in
 * the finally block with the combined result.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * On the Mac, takes ownership of the home and data folders with administrator rights,
 * creates the target folder, and reports whether it is usable.
 */
public class FixPermissions implements Runnable {
	private File targetToTest;
	
	public FixPermissions(File s) {
		targetToTest = s;
	}
	public FixPermissions(String s) {
		targetToTest = new File(s);
	}
	@Override
	public void run() {
		try {
			if (Globals.IS_MAC) {
				// An owner argument ending in a colon also sets the group to the user's login
				// group; the data folder path is single-quoted so spaces in it survive the shell.
				String textCmdOSA = String.format("do shell script \"chown -v %s: ~; chmod u+rw ~;chown -vf %s '%s'; chmod -f u+rw '%s';\" with administrator privileges", Globals.USER, Globals.USER, Globals.DATA_FOLDER, Globals.DATA_FOLDER);
				// Passing an array keeps the whole script as one argument instead of splitting it
				// on spaces.
				String[] cmd = new String[] { "osascript", "-e", textCmdOSA };
				
				Process p = Runtime.getRuntime().exec(cmd);
				StringBuilder builder = new StringBuilder();
				try (InputStreamReader r = new InputStreamReader(p.getInputStream()); BufferedReader reader = new BufferedReader(r)) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line + "\r\n");
					}
				} catch (Exception e) {
					System.err.println(Utilities.ExceptionLogger(e));
				} finally {
					// Whatever output was read is printed to standard error, even after a read
					// failure.
					System.err.println(builder.toString());
				}
				
				// mkdirs runs after the ownership change, and the flags are set in a finally, so
				// they are recorded even if mkdirs throws.
				try {
					targetToTest.mkdirs();
				} finally {
					Globals.HAS_DATA_FOLDER = targetToTest.exists();
					Globals.CAN_READ_DATA_FOLDER = targetToTest.canRead();
					Globals.CAN_WRITE_DATA_FOLDER = targetToTest.canWrite();
				}
			}
		} catch (Exception e) {
			System.err.println(Utilities.ExceptionLogger(e));
		} finally {
			// On other platforms the flags keep their earlier values, and the event reports those.
			SyncApp.PermissionsFixEvent.alert(Globals.HAS_DATA_FOLDER && Globals.CAN_READ_DATA_FOLDER && Globals.CAN_WRITE_DATA_FOLDER);
		}

		
		
		Thread.yield();
	}

}
