package com.welnonix.syncapp.support.itunesprogress;

/**
 * Progress through the tracks or playlists of the library, e.g. "Track 5 of 120, Song"; a current
 * of -1 carries only the total.
 */
public class iTunesTrackOrPlaylistProgressMessage extends iTunesProgressMessage {
    public iTunesTrackOrPlaylistProgressMessage(iTunesProgressMessageType type, int current, int total, String name) {
        String kind = type == iTunesProgressMessageType.iTunesPlaylistData ? "Playlist" : "Track";
        if (current < 0) {
            super.setRawMessage(String.format("%s %s: %d", kind, name, total));
        } else {
            super.setRawMessage(String.format("%s %d of %d, %s", kind, current, total, name));
        }
    }
}
