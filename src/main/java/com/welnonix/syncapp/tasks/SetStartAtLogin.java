/*
 * Adds or removes the current user's launch-at-login entry, using osascript on macOS and the
 * registry Run key on Windows. Any failure is only logged, and a GetStartAtLogin task is queued on
 * the shared pool afterwards in every case.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Utilities;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SetStartAtLogin implements Runnable
{
	private Logger logger = Logger.getLogger(getClass());

	private boolean shouldStartAtLogin = false;
	
	public SetStartAtLogin(boolean shouldStartAtLogin)
	{
		this.shouldStartAtLogin = shouldStartAtLogin;
	}
	
	@Override
	public void run()
	{
		try
		{
			// On a platform that is neither macOS nor Windows, nothing is changed, but
			// GetStartAtLogin is still queued.
			if (Globals.IS_MAC)
			{
				String[] command = null;
				
				if (shouldStartAtLogin)
				{
					command = new String[] {
						"osascript",
						"-e",
						"tell application \"System Events\" to make login item at end with properties {path:\"/Applications/AutonomicSync.app\", hidden:false, name:\"AutonomicSync\"}"
					};
					logger.info("Setting app to start at login");
				}
				else
				{
					command = new String[] {
						"osascript",
						"-e",
						"tell application \"System Events\" to delete login item \"AutonomicSync\""
					};
					logger.info("Unsetting app to start at login");
				}
				
				logger.debug("Calling in the OS: " + String.join(" ", command));
				// waitFor blocks until osascript ends, so the login item has been added or removed
				// before GetStartAtLogin is queued.
				Runtime.getRuntime().exec(command).waitFor();
			}
			else if (Globals.IS_WINDOWS)
			{
				if (shouldStartAtLogin)
				{
					// Writes a value under HKEY_CURRENT_USER's Run key. Its data is the quoted
					// install path plus -autorun, and the quotes keep a path with spaces as one
					// argument.
					Advapi32Util.registrySetStringValue(
						WinReg.HKEY_CURRENT_USER,
						"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run",
						"AC_RemoteMediaSync",
						String.format("\"%s\" -autorun", Globals.INSTALL_FULL_PATH)
					);
				}
				else
				{
					Advapi32Util.registryDeleteValue(
						WinReg.HKEY_CURRENT_USER,
						"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run",
						"AC_RemoteMediaSync"
					);
				}
			}
		}
		catch (IOException e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
		catch (IllegalArgumentException | Win32Exception e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
		catch (InterruptedException e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
		
		// Queued after the try block, so it runs even when the change above threw.
		SyncApp.getThreadPool().execute(new GetStartAtLogin());

		Thread.yield();
	}
}
