/*
 * Carries one progress report of a sync: the count done out of a total, a description and an
 * action, the time remaining and the current track size. Every constructor ends in the
 * five-argument one, and where an action is given it is set afterwards.
 */
package com.welnonix.syncapp.support;

public class SyncProgressMessage implements IProgressMessage {
	private long curTrackSize;
	private String description;
	private String action;
	private long remainingTime;
	private int progress;
	private int total; 
	
	/**
	 * Passes "" for both description and action, so toString shows neither NULL marker.
	 */
	public SyncProgressMessage(int progress, int total) {
		this(progress, total, "", "");
	}
	
	/**
	 * Leaves action null, which toString prints as NULLACT.
	 */
	public SyncProgressMessage(int progress, int total, String description) {
		this(progress, total, description, 0, 0);
	}
	
	public SyncProgressMessage(int progress, int total, String description, String action) {
		this(progress, total, description, 0, 0);
		this.action = action;
	}

	public SyncProgressMessage(int progress, int total, String description, long remainingTime) {
		this(progress, total, description, remainingTime, 0);
	}

	public SyncProgressMessage(int progress, int total, String description, String action, long remainingTime) {
		this(progress, total, description, action, remainingTime, 0);
	}

	public SyncProgressMessage(int progress, int total, String description, String action, long remainingTime, long curTrackSize) {
		this(progress, total, description, remainingTime, curTrackSize);
		this.action = action;
	}

	public SyncProgressMessage(int progress, int total, String description, long remainingTime, long curTrackSize) {
		this.progress = progress;
		this.total = total;
		this.description = description;
		this.remainingTime = remainingTime;
		this.curTrackSize = curTrackSize;
	}
	
	@Override
	public String toString() {
		// Joined with colons as description:action:curTrackSize:remainingTime:progress:total, e.g.
		// "song.mp3:copy:4096:30:3:12".
		return String.format("%s:%s:%d:%d:%d:%d", 
				(description != null ? description : "NULLDESC"), 
				(action != null ? action : "NULLACT"), 
				curTrackSize,  
				remainingTime, 
				progress, 
				total);
	}

	public double asPercent() {
		// Uses double division, so 3 of 12 gives 25.0; a total of 0 yields Infinity or NaN instead
		// of an exception.
		return (((double) progress / total) * 100.00d);
		
	}
	
	public long getCurTrackSize() {
		return curTrackSize;
	}

	public String getDescription() {
		return description;
	}

	public long getRemainingTime() {
		return remainingTime;
	}

	public int getProgress() {
		return progress;
	}

	public int getTotal() {
		return total;
	}

	public void setCurTrackSize(long curTrackSize) {
		this.curTrackSize = curTrackSize;
	}
	

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRemainingTime(long remainingTime) {
		this.remainingTime = remainingTime;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setTotal(int outOf) {
		this.total = outOf;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
}
