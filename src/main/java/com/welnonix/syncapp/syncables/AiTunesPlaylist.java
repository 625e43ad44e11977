/*
 * Holds one iTunes playlist read from the library: its ids, its flags and an ordered list of track
 * ids, and renders them as a playlist XML element. Its sync id is derived from the persistent id
 * when setPlaylistPersId is called, unless setGuid or setGuidFromString later replace it. To
 * render, it asks the synchronizer's SQL manager for this playlist's tracks keyed by track id. It
 * writes a trackRef only for tracks found there that report themselves syncable, and raises the
 * local track count for each one it writes.
 */
package com.welnonix.syncapp.syncables;

import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.translate.NumericEntityEscaper;
import org.apache.log4j.Logger;

public class AiTunesPlaylist implements IPlaylist {
    private Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

    private int distinguishedKind = 0;
    private String name;
    private UUID syncId;
    private int playlistId;
    private String playlistPersId;
    private boolean allItems      = false;
    private boolean isMaster      = false;
    private boolean isVisible     = false;
    private ArrayList<String> trackIds = new ArrayList<String>();
    /**
     * Reported by getLocalTrackCount; it can be set directly, and toXMLString also increments it
     * for each syncable track it writes.
     */
    private int localTrackCount = 0;

    public void addTrackId( String trackId ) { trackIds.add( trackId ); }
    public int getDistinguishedKind() { return distinguishedKind; }
    public UUID getSyncId() {
        return syncId;
    }
    public int getLocalTrackCount() { return this.localTrackCount; }
    public String getName() { return name; }
    /**
     * XML markup is escaped and code points from 0x7f up become numeric entities, while getName
     * returns the raw value.
     */
    public String getNameForXML() { return ( this.name != null ? StringEscapeUtils.ESCAPE_XML10.with( NumericEntityEscaper.between( 0x7f, Integer.MAX_VALUE ) ).translate( this.name ) : "" ); }
    public int getPlaylistId() {
        return this.playlistId;
    }
    public String getPlaylistPersId() {
        return this.playlistPersId;
    }
    public int getTrackCount() { return trackIds.size(); }
    public ArrayList<String> getTrackIds() { return trackIds; }
    public boolean isAllItems() {
        return this.allItems;
    }
    public boolean isMaster() {
        return this.isMaster;
    }
    public boolean isVisible() {
        return this.isVisible;
    }
    public void setAllItems(boolean value) { this.allItems = value; }
    public void setDistinguishedKind( int distinguishedKind ) { this.distinguishedKind = distinguishedKind; }
    public void setGuid(UUID syncId) {
        this.syncId = syncId;
    }
    public void setGuidFromString( String value) { this.syncId = UUID.fromString( value ); }
    public void setLocalTrackCount( int value ) { this.localTrackCount = value; }
    public void setMaster(boolean value) { this.isMaster = value; }
    public void setName(String name) {
        this.name = name;
    }
    public void setPlaylistId(int value) { this.playlistId = value; }
    public void setPlaylistPersId(String value) {
        this.playlistPersId = value;

        // The hash of the persistent id becomes the sync id, so the same iTunes playlist keeps one
        // id across scans.
        this.setGuid(Utilities.md5OfString(this.playlistPersId));
    }
    public void setTrackIds( ArrayList<String> value ) { this.trackIds = value; }
    public void setVisible(boolean value) { this.isVisible = value; }
    
    public String toString() {
        // Returns the raw name, which is null if none was set.
        return name;
    }
    public String toXMLString( Synchronizer synchronizer ) {
        StringBuilder playlist = new StringBuilder();

        try {
            if (synchronizer.shouldStopThreads()) {
                return "";
            }

            // The lookup is keyed by the sync id, so that id must be set before rendering; an
            // SQLException here makes the whole result an empty string.
            HashMap<String, AiTunesTrack> playlistTrackHash = synchronizer.getSQLManager().getAlliTunesTracksForPlaylistSyncID(this.getSyncId().toString());

            playlist.append( "\t\t<playlist syncId=\"iTunes Music:" + this.getSyncId().toString() + "\" name=\"" + this.getNameForXML() + "\">\n" );

            // trackRef numbering keeps each track's position in the playlist, so skipped tracks
            // leave gaps: if the second of three tracks is missing, the output has i="1" and
            // i="3".
            for ( int i = 0; i < this.getTrackCount(); i++ ) {
                try {
                    if (synchronizer.shouldStopThreads()) {
                        return "";
                    }

                    AiTunesTrack track = playlistTrackHash.get( String.valueOf( this.trackIds.get(i) ) );

                    logger.debug("Creating XML node for playlist " + this.getName() + " track " + i + " id: " + this.trackIds.get( i ) );

                    if ( track != null && track.isSyncable() ) {
                        this.localTrackCount++;

                        logger.debug( "Creating XML node for playlist " + this.getName() + " track " + i + " id: " + this.trackIds.get( i ) + " is syncable" );

                        playlist.append("\t\t\t<trackRef i=\"" + ( i + 1 ) + "\" syncId=\"iTunes Music:" + track.getGuidAsString() + "\" />\n");

                        logger.debug("Creating XML node for playlist " + this.getName() + " track " + i + " id: " + this.trackIds.get(i) + " appended node");
                    } else {
                        // A track missing from the map is logged at info level and skipped, while
                        // one that is present but not syncable is only logged at debug level.
                        if ( track == null ) {
                            logger.info( "Creating XML node for playlist " + this.getName() + " track " + i + " id: " + this.trackIds.get( i ) + " track doesn't exist in database. This usually means the track is special (Apple Music) and/or otherwise unsyncable." );
                        } else {
                            logger.debug( "Skipping " + this.trackIds.get( i ) + " because it isn't local" );
                        }
                    }
                }
                catch( Exception e ) {
                    // A failure on one track is logged as a warning and the loop moves on, so one
                    // bad entry does not drop the whole playlist.
                    logger.warn( "Creating XML node for playlist " + this.getName() + " track " + i + " id: " + this.trackIds.get( i ) + " exception: " + Utilities.ExceptionLogger( e ) );
                }
            }

            playlist.append("\t\t</playlist>");

            return playlist.toString();
        }
        catch( SQLException ex ) {
            logger.error(String.format("AITP:TOXML:%s", Utilities.ExceptionLogger(ex)));
            return "";
        }
    }
}
