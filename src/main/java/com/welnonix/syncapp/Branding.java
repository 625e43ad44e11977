/*
 * Constant strings that name the app. EXEC_NAME also names the logger and the data folder, and
 * MAIN_WINDOW_TITLE titles every start-up dialog.
 */
package com.welnonix.syncapp;

public class Branding {
	public static final String BRAND = "Mirage";
	public static final String FRIENDLY_BRAND = "Lumenfield";
	public static final String COMPANY = "Lumenfield Systems, LLC";
	public static final String EXEC_NAME = "LumenfieldSync";
	public static final String MAIN_WINDOW_TITLE = "Lumenfield Media Sync";
	public static final String LOG_FILE_NAME = "lumenfieldsync.log";
}
