/*
 * Opens the platform's installer download in the default browser, then exits the application with
 * status 1 whether or not the browser call succeeded.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Utilities;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

public class OpenUpdate implements Runnable
{
	private Logger logger = Logger.getLogger(getClass());

	@Override
	public void run()
	{
		try
		{
			// Windows gets the .exe setup, and every other platform gets the .dmg image.
			URI uri = URI.create("https://updates.vendor.example/clients/syncapp/Mirage/" + (Globals.IS_WINDOWS ? "MediaSyncSetup.exe" : "MacSync.dmg"));
			Desktop.getDesktop().browse(uri);
		}
		catch (IOException e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
		
		Utilities.appExit("openUpdate", 1);
		
		Thread.yield();
	}
}
