/*
 * Mutable sync progress: queued track IDs, track and byte counters, and a shared lock.
 */
package com.welnonix.syncapp.manifest;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ManifestSyncState {
	
	public LinkedList<String> trackIDsToSync = new LinkedList<String>();
	public int totalTracksToSync = 0;
	public int syncedTracksCounter = 0;
	public long bytesToTransfer = 0;
	public long bytesProcessed = 0;
	/**
	 * LinkedList and plain fields aren't thread-safe, so concurrent users must hold this lock.
	 */
	public final ReentrantLock trackSyncLock = new ReentrantLock();
	
}
