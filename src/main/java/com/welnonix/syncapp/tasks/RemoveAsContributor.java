/*
 * Asks a sync server to drop this client as a contributor by sending one GET request to its
 * manifestSync endpoint with the removeContributor action and this client's contributor ID. The
 * outcome is only logged: a 200 response logs success, any other status logs a warning, and URL or
 * I/O failures are logged as errors rather than thrown.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Tell server that we're done contributing to it
 *
 */
public class RemoveAsContributor implements Runnable
{
	private Server server;
	private Logger logger = Logger.getLogger(this.getClass());

	public RemoveAsContributor(Server server)
	{
		this.server = server;
	}

	@Override
	public void run()
	{
		try
		{
			URL url = new URL("http://" +this.server.getIpAddress()+ ":" + this.server.getWebPort() + "/manifestSync?a=removeContributor&srce=" + Globals.CONTRIBUTOR_ID);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");

			// Reading the response code is what sends the request, so an unreachable server ends
			// in the IOException branch instead of either log line here.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				this.logger.info("Successfully removed as contributor from " + this.server.getIpAddress() + " (" + this.server.getUDN() + ")");
			}
			else
			{
				this.logger.warn("Error being removed as contributor from " + this.server.getIpAddress() + " (" + this.server.getUDN() + ")");
			}
		}
		catch (MalformedURLException e)
		{
			this.logger.error(Utilities.ExceptionLogger(e));
		}
		catch (IOException e)
		{
			this.logger.error(Utilities.ExceptionLogger(e));
		}

		
		Thread.yield();
	}
}
