/*
 * Contract for a component that reads the iTunes library in one call.
 */
package com.welnonix.syncapp.itunesinterop;

public interface IParseiTunes {
	void parse();
}
