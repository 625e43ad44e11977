/*
 * Contract for a component that starts monitoring the iTunes library.
 */
package com.welnonix.syncapp.itunesinterop;

public interface IMonitoriTunes {
	void monitoriTunes();
	void initialScan();
}
