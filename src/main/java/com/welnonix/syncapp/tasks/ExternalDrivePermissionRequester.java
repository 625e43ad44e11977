/*
 * Lists each drive folder and discards the result; only the log lines record progress. With no
 * targets it walks every subfolder of /Volumes, otherwise only the given folders.
 */
package com.welnonix.syncapp.tasks;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Lists the contents of the drives under /Volumes, or of the given target drives.
 */
public class ExternalDrivePermissionRequester implements Runnable {

	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Null or empty means every mounted volume is listed.
	 */
	private ArrayList<File> targetDrives = null;
	
	/** Default Constructor */
	public ExternalDrivePermissionRequester() { }
	public ExternalDrivePermissionRequester(ArrayList<File> targets) { targetDrives = targets; }

	public ArrayList<File> getTargetDrive() { return targetDrives; }
	
	/**
	 * A null list and an empty list both select the all-drives path, so an empty list behaves like
	 * the default constructor.
	 */
	public boolean checkAllDrives() {
		return targetDrives == null || targetDrives.size() == 0;
	}
	
	@Override
	public void run() {
		if (checkAllDrives()) {
			logger.info("EDPR:ALL:START");
			File f = new File("/Volumes");
			String[] drives = f.list(new FilenameFilter() {  
				  public boolean accept(File current, String name) {  
				    // Only directories under /Volumes are kept; plain files there are skipped.
				    return new File(current, name).isDirectory();  
				  }  
				});

			for (String drive : drives) {
				logger.info(String.format("EDPR:%s:START", drive));
				// The listing is discarded, since only the access matters; no per-drive FINISH
				// line is logged on this path.
				new File("/Volumes/" + drive).list();
			}
			logger.info("EDPR:ALL:FINISH");
		} else {
			logger.info("EDPR:TARGETED:START");
			for (File drive : targetDrives) {
				logger.info(String.format("EDPR:%s:START", drive.getAbsolutePath()));
				drive.list();
				logger.info(String.format("EDPR:%s:FINISH", drive.getAbsolutePath()));
			}
			logger.info("EDPR:TARGETED:FINISH");
		}
	}
}
