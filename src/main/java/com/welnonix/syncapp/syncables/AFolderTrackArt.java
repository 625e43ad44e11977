/*
 * Holds the path, pixel size, byte size and file time of one art image. getFileLoc joins folder
 * and filename with Globals.SEPARATOR, e.g. folder "music" and filename "cover.jpg" give music,
 * the separator, then cover.jpg. It adds no check for a separator already at the end of the
 * folder.
 */
package com.welnonix.syncapp.syncables;

import com.welnonix.syncapp.Globals;

/**
 * One image file in a monitored folder, as stored in a row of manifestfoldertracksart. The file
 * time is in epoch milliseconds.
 */
public class AFolderTrackArt {
	/**
	 * Fields start empty or zero, so an unfilled object gives empty strings, never null.
	 */
	private String folder = "";
	private String filename = "";
	private int height = 0;
	private int width = 0;
	private long fileSize = 0;
	private long fileTimeUTC = 0;

	public String getFileLoc() {
		return folder + Globals.SEPARATOR + filename;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getFileTimeUTC() {
		return fileTimeUTC;
	}

	public void setFileTimeUTC(long fileTimeUTC) {
		this.fileTimeUTC = fileTimeUTC;
	}
}
