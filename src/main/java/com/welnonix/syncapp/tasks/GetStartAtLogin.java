/*
 * Reads whether the app starts at login and passes that state to the main window. On macOS it
 * lists the System Events login items through osascript and looks for the app's name in the joined
 * output. On Windows it reads the per-user Run registry value and, on a first run with no entry,
 * creates it; an existing entry that also contains FX_20 is rewritten to the current install path.
 * I/O, interruption and argument errors are logged and leave the window unchanged.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Utilities;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class GetStartAtLogin implements Runnable {

	private Logger logger = Logger.getLogger(this.getClass());
	
	@Override
	public void run() {
		try {
			if (Globals.IS_MAC) {
				// Sending the vars to osascript requires the content to appear as 3 separate strings
				String[] cmd = new String[3];

				cmd[0] = "osascript";
				cmd[1] = "-e";
				cmd[2] = "tell application \"System Events\" to get the name of every login item";

				StringBuilder commandLine = new StringBuilder();

				for (String s : cmd) {
					// The joined text is only used for the debug log; exec receives the array.
					commandLine.append(s + " ");
				}
				logger.debug("Calling in the OS: " + commandLine.toString());

				Process p = Runtime.getRuntime().exec(cmd);
				p.waitFor();
				
				
				StringBuilder builder = new StringBuilder();
				try (InputStreamReader r = new InputStreamReader(p.getInputStream()); BufferedReader reader = new BufferedReader(r)) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				}
				          
				logger.debug("RESULTS: " + builder.toString());
				// This is a substring test on the joined output, so any login item whose name
				// contains the app's name counts as enabled.
				SyncApp.getMainWindow().setStartAtLogin(builder.toString().contains("AutonomicSync"));
			} else if (Globals.IS_WINDOWS) {
				
				// A missing Run value reads as empty, so first run configures it below.
				String text = Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", "AC_RemoteMediaSync")
						? Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", "AC_RemoteMediaSync") : "";
				boolean result = false;
				// Without the executable name in the value, start at login stays off unless this
				// is the first run, which turns it on.
				if (!text.contains("Autonomic.Synchronization.App.exe")) { // check current OS value
					if (Globals.IS_FIRST_RUN) {
						// doesn't contain entry and is first run
						// configure auto-run
						result = true;
						// The stored command quotes the install path, so paths with spaces work,
						// and appends -autorun.
						Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", "AC_RemoteMediaSync", String.format("\"%s\" -autorun", Globals.INSTALL_FULL_PATH));						
					}
				}
				else {
					// Any value that names the executable counts as enabled; only values that also
					// contain FX_20 are overwritten with the current path.
					result = true;					
					if (text.contains("Autonomic.Synchronization.App.exe") && text.contains("FX_20")) {
						// configure auto-run
						Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", "AC_RemoteMediaSync", String.format("\"%s\" -autorun", Globals.INSTALL_FULL_PATH));
					}						
				}
				
				SyncApp.getMainWindow().setStartAtLogin(result);
			}
		} catch (IOException e) {
			logger.error(Utilities.ExceptionLogger(e));
		} catch (InterruptedException e) {
			logger.error(Utilities.ExceptionLogger(e));
		} catch (IllegalArgumentException ex) {
			logger.error(Utilities.ExceptionLogger(ex));
		}
	}

	
	
	
	
}
