/*
 * Runnable that endlessly polls a synchronizer, logging its server address and whether its alive
 * checker is cancelled.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.support.Synchronizer;

import org.apache.log4j.Logger;

public class InfoRetrieverMonitor implements Runnable
{

	private Logger logger = Logger.getLogger(getClass());
	private Synchronizer synchronizer;
	
	public InfoRetrieverMonitor(Synchronizer s)
	{
		synchronizer = s;
	}

	@Override
	public void run()
	{
		logger.info(String.format("IRM:LAUNCH:%s", synchronizer.getServer().getIpAddress()));

		long lastmillis = 0;
		while (true)
		{
			// Throttled to once per second, and since lastmillis starts at 0 the first pass logs
			// at once; after cancellation every pass logs.
			if (System.currentTimeMillis() - lastmillis > 1000 || synchronizer.serverAliveChecker.isCancelled())
			{
				logger.info(String.format("IRM:CHECK:%s:%b", synchronizer.getServer().getIpAddress(), synchronizer.serverAliveChecker.isCancelled()));
				lastmillis = System.currentTimeMillis();
			}
		}
	}

}
