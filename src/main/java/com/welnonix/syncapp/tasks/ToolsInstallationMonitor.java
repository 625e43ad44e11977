/*
 * Watches a running command-line tools install. It polls once a second while tools are still
 * required and pgrep finds the installer process, logging progress every ten seconds. When the
 * loop ends, tools that are still required lead to toolInstallationError; otherwise setup
 * continues with setUpStep2. Any exception outside the loop body also ends in
 * toolInstallationError.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.log4j.Logger;

public class ToolsInstallationMonitor implements Runnable
{
	private static final int CHECK_INTERVAL = 1000;
	
	private Logger logger = Logger.getLogger(getClass());
	
	@Override
	public void run()
	{
		try
		{
			// The initial wait gives the installer time to start before the first pgrep check.
			Thread.sleep(CHECK_INTERVAL);
			
			LocalDateTime installationStart = LocalDateTime.now();
			
			while (ToolsInstaller.toolInstallationRequired() && toolsInstallRunning())
			{
				try
				{
					LocalDateTime now = LocalDateTime.now();
					long runningTime = ChronoUnit.SECONDS.between(installationStart, now);
					
					// Logs at whole multiples of ten seconds: 0, 10, 20 and so on.
					if ((runningTime % 10) == 0)
					{
						logger.info(String.format(
							"Tools installation running for %d seconds (since %s)",
							runningTime,
							installationStart.format(DateTimeFormatter.ISO_DATE_TIME)
						));
					}
				}
				catch (Exception e)
				{
					// NOP
				}
				finally
				{
					Thread.sleep(CHECK_INTERVAL);
				}
			}

			// Reached also when the installer has exited; tools that are still required are an
			// installation error.
			if (ToolsInstaller.toolInstallationRequired())
			{
				// Also reached when pgrep stops finding the installer while tools are still
				// missing.
				SyncApp.toolInstallationError();
				return;
			}
			logger.info("Tools were successfully installed!");
			SyncApp.setUpStep2();
		}
		catch (Exception e)
		{
			SyncApp.toolInstallationError();
		}
	}
	
	/**
	 * Returns true only when pgrep prints a nonblank line, that is, when at least one process
	 * matches the name; any failure to start or wait for pgrep counts as not running.
	 */
	private boolean toolsInstallRunning()
	{
		try
		{
			String[] command = new String[] {
				"pgrep",
				"Install Command Line Developer Tools"
			};
			ProcessBuilder pb = new ProcessBuilder(command);
			// Errors are discarded, so only standard output decides the result.
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			
			Process p = pb.start();
			
			String lastLine = null;
			
			try (
				InputStreamReader isp = new InputStreamReader(p.getInputStream());
				BufferedReader br = new BufferedReader(isp);
			)
			{
				String line;
				while ((line = br.readLine()) != null)
				{
					lastLine = line;
				}
			}
			catch (Exception e)
			{
				logger.error(String.format("TIM:SCRIPT:EXEC:READ:UHE:%s", Utilities.ExceptionLogger(e)));
			}
			
			// Output is read to its end before waitFor, so pgrep can't stall on a full output
			// pipe.
			p.waitFor();
			
			return lastLine != null && lastLine.trim().length() != 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
