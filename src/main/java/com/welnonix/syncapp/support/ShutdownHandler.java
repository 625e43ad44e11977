/*
 * Thread whose run only logs a warning that the JVM is shutting down.
 */
package com.welnonix.syncapp.support;

import org.apache.log4j.Logger;

public class ShutdownHandler extends Thread {
	private Logger logger = Logger.getLogger(this.getClass().getSimpleName()); 
	
	public void run() {
		logger.warn("JVM SHUTDOWN");
	}
}
