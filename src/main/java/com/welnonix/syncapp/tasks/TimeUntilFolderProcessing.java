package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.managers.IFolderMonitorManager;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Waits out the owner's delayed folder processing, logging the countdown once per changed second.
 */
public class TimeUntilFolderProcessing implements Runnable
{
	private Logger logger = Logger.getLogger(getClass());
	
	private Synchronizer synchronizer;
	private IFolderMonitorManager owner;
	
	public TimeUntilFolderProcessing(IFolderMonitorManager owner)
	{
		this(owner.getSynchronizer(), owner);
	}
	
	public TimeUntilFolderProcessing(Synchronizer synchronizer, IFolderMonitorManager owner)
	{
		this.synchronizer = synchronizer;
		this.owner = owner;
	}

	@Override
	public void run()
	{
		long logDelay = -1L;
		long delay = -2L;
		
		// Blocks other threads from a duplicate syncState check until this thread is already a known entity
		try
		{
			// The permit keeps only one waiting thread active; others fail to get it within 1 ms
			// and return at once.
			if (owner.getTimeUntilMonitoringAllowed().tryAcquire(1, 1, TimeUnit.MILLISECONDS))
			{
				if (owner.getManagerState() != FolderMonitorHelper.FolderMonitorManagerState.PROCESSING)
				{
					owner.setManagerState(FolderMonitorHelper.FolderMonitorManagerState.WAITING_TO_PROCESS);
				}
				
				// Busy-waits with yield until the delay reaches zero or the task is cancelled;
				// this thread stays busy the whole time.
				while (
					(delay = owner.getDelayedProcessing().getDelay(TimeUnit.SECONDS)) > 0 &&
					!owner.getDelayedProcessing().isCancelled()
				)
				{
					if (delay != logDelay)
					{
						logger.info(String.format(
							"%d seconds remaining until folder processing for %s (%s)...",
							delay,
							synchronizer.getServer().getIpAddress(),
							synchronizer.getServer().getUDN()
						));
						
						// We don't want to take up too much console output with this monitoring
						logDelay = delay;
					}
					
					Thread.yield();
				}
				
				// Accepts the next trigger and allows other threads to run in this method
				owner.getTimeUntilMonitoringAllowed().drainPermits();
				owner.getTimeUntilMonitoringAllowed().release(1);
			}
		}
		catch (InterruptedException e)
		{
			logger.error(Utilities.ExceptionLogger(e));
		}
		
		Thread.yield();
	}

}
