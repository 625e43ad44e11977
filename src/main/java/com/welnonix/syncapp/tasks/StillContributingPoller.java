/*
 * Asks a sync server for its contributor list and records in the Synchronizer whether this
 * client's contributor ID still appears there. The list is read line by line from the response to
 * a GET on manifestSync with the getContributors action. Any status other than 200, or any caught
 * URL or I/O failure, leaves the result false, so an unreachable server is reported as no longer
 * contributing.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Check Manifest Sync to see if we're still contributing
 *
 */
public class StillContributingPoller implements Runnable
{
	private Logger logger = Logger.getLogger(this.getClass());
	private Server server = null;
	private Synchronizer synchronizer = null;
	
	public StillContributingPoller(Server server, Synchronizer synchronizer)
	{
		this.server = server;
		this.synchronizer = synchronizer;
	}

	@Override
	public void run()
	{
		// Stays false unless a matching line is read, and this value is what gets stored in the
		// Synchronizer below.
		boolean found = false;

		try
		{
			// Set up the connection
			URL url = new URL("http://" +this.server.getIpAddress()+ ":" + this.server.getWebPort() + "/manifestSync?a=getContributors");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();

			// Only 200 is handled, so any other status skips reading the body and reports not
			// contributing.
			switch(responseCode)
			{
				case HttpURLConnection.HTTP_OK:
					InputStreamReader reader = new InputStreamReader(connection.getInputStream());
					BufferedReader bufferedReader = new BufferedReader(reader);
					String inputLine = null;

					while((inputLine = bufferedReader.readLine()) != null)
					{
						// A substring test, so the ID matches anywhere within a line, and reading
						// stops at the first match.
						if(inputLine.contains(Globals.CONTRIBUTOR_ID))
						{
							found = true;
							break;
						}
					}

					bufferedReader.close();
					reader.close();
				break;
			}
		}
		catch (MalformedURLException e)
		{
			this.logger.error(Utilities.ExceptionLogger(e));
		}
		catch (ProtocolException e)
		{
			this.logger.error(Utilities.ExceptionLogger(e));
		}
		catch (ConnectException e)
		{
			this.logger.error(Utilities.ExceptionLogger(e));
		}
		catch (IOException e)
		{
			this.logger.error(Utilities.ExceptionLogger(e));
		}


		// Reached after success and after each caught exception, so every run overwrites the
		// previous flag.
		this.synchronizer.setStillContributing(found);

		this.logger.info("Still contributing poller finished: " + found);
		
		Thread.yield();
	}
}
