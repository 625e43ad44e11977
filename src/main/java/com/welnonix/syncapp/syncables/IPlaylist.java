/*
 * Playlist contract: a name, local and total track counts, a sync UUID, a replaceable list of
 * track IDs, and XML rendering given a Synchronizer.
 */
package com.welnonix.syncapp.syncables;

import com.welnonix.syncapp.support.Synchronizer;

import java.util.ArrayList;
import java.util.UUID;

public interface IPlaylist {

	String getName();
	
	int getLocalTrackCount();
	
	int getTrackCount();
	
	UUID getSyncId();
	
	ArrayList <String> getTrackIds();
	
	void setTrackIds(ArrayList<String> trackIds);
	
	String toXMLString(Synchronizer synchronizer);
}
