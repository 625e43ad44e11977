/*
 * Marks the iTunes manager as waiting to process, then logs a per-second countdown until its
 * scheduled delayed processing runs, stopping once the delay reads zero or the task is cancelled.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.managers.AiTunesManager;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Shows information to the user regarding the amount of time before iTunes processing takes place
 *
 */
public class TimeUntiliTunesProcessing implements Runnable
{
	private Logger logger = Logger.getLogger(this.getClass());
	private AiTunesManager iTunesManager;
	
	public TimeUntiliTunesProcessing(AiTunesManager iTunesManager)
	{
		this.iTunesManager = iTunesManager;
	}

	@Override
	public void run()
	{
		long lastSecond = -1;
		// These start values differ from any real reading, so the loop is entered and its first
		// delay is logged. For example, readings of 5, 5 and 4 log only 5 and 4.
		long timeRemaining = -2;
		this.iTunesManager.managerState = AiTunesManager.ITUNES_MANAGER_STATE.WAITING_TO_PROCESS;

		while(timeRemaining != 0 && !this.iTunesManager.delayedProcessing.isCancelled())
		{
			timeRemaining = this.iTunesManager.delayedProcessing.getDelay(TimeUnit.SECONDS);

			if(timeRemaining != lastSecond)
			{
				this.logger.info(timeRemaining + " seconds remaining until sync for iTunes processing...");

				lastSecond = timeRemaining;
			}
		}

		Thread.yield();
	}
}
