/*
 * Loops forever, sleeping one second between passes, and prints how long it has been running
 * whenever the elapsed whole seconds are a multiple of ten; only an interrupt ends it.
 */
package com.welnonix.syncapp.testers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class LoopTest 
{
	private static final int CHECK_INTERVAL = 1000;
	public static void main(String[] args) 
	{
		try {
			Thread.sleep(CHECK_INTERVAL);

			LocalDateTime startedAt = LocalDateTime.now();
			while (true) {
				try {
					// we don't need to report every time this test runs... 
					LocalDateTime loopTest = LocalDateTime.now();
					long timeDelta = ChronoUnit.SECONDS.between(startedAt, loopTest);
					
					// ChronoUnit.SECONDS truncates, and each pass takes slightly over a second, so
					// a multiple of ten can be skipped or printed twice. A delta of 0 on the first
					// pass prints at once.
					if (timeDelta % 10 == 0) {
						System.out.println(String.format("Tools installation running for %d seconds (since %s)", timeDelta, startedAt.format(DateTimeFormatter.ISO_DATE_TIME)));
					}
				} catch (Exception e) {
					// ignored, keep looping
				} finally {
					// Sleeping in finally paces every pass, including one that threw; an interrupt
					// here leaves the loop through the outer catch.
					Thread.sleep(CHECK_INTERVAL);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
