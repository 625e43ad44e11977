/*
 * Receives word that the iTunes library was changed, created or deleted.
 */
package com.welnonix.syncapp.itunesinterop;

public interface IHandleiTunesChanges {
	   void iTunesLibraryChanged(Object isFirstLoad);
	   void iTunesLibraryCreated(Object plistLoc);
	   void iTunesLibraryDeleted(Object plistLoc);
}
