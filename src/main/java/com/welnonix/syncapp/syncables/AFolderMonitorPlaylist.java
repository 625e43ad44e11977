/*
 * Holds one folder-monitor playlist: its name, the path of its m3u file and an ordered list of
 * track ids. It renders them as a playlist XML element whose trackRef entries point at
 * folder-monitor tracks. The sync id comes from a database row through fromResultSet or, when
 * absent, is derived once from the m3u file's absolute path and cached. getName escapes the name
 * on output, and fromResultSet unescapes the stored value again.
 */
package com.welnonix.syncapp.syncables;

import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.translate.NumericEntityEscaper;
import org.apache.log4j.Logger;

public class AFolderMonitorPlaylist implements IPlaylist {
    private Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

    private String name = null;
    private UUID syncId = null;
    private File originalM3u = null;
    private ArrayList<String> trackIds = new ArrayList<String>();


    public void addTrack(String trackId) {
        // Null ids are dropped, so every entry in the list can be rendered as a trackRef.
        if (trackId == null) {
            return;
        }
        this.trackIds.add(trackId);
    }

    public ArrayList<String> getTrackIds() {
        return this.trackIds;
    }

    public void setTrackIds(ArrayList<String> trackIds) {
        this.trackIds = trackIds;
    }

    public int getTrackCount() {
        // setTrackIds may store null, in which case the count is reported as zero.
        if (this.trackIds != null)
            return this.trackIds.size();
        else
            return 0;
    }

    public File getOriginalM3u() {
        return originalM3u;
    }

    public void setOriginalM3u(File originalM3u) {
        this.originalM3u = originalM3u;
    }

    public void setOriginalM3u(String originalPath) {
        // A null path leaves any earlier file in place rather than clearing it.
        if (originalPath != null) {
            this.originalM3u = new File(originalPath);
        }
    }

    public String getRealPath() {
        String path = "";

        if (this.originalM3u == null) {
            return path;
        }

        try {
            path = this.originalM3u.toString();
        } catch (Exception ex) {
            path = "";
        }

        return path;
    }

    public UUID getSyncId() {
        // Computed on first use and cached after that; setGuid, as fromResultSet uses it, supplies
        // the id directly so no hashing happens.
        if ( this.syncId == null ) {
            String source = this.originalM3u.getAbsolutePath();                 //Name is not part of the syncId; only the path is.
            logger.debug( String.format( "AFMP:GSI:%s", source ));
            this.syncId = Utilities.md5OfString(source);
        }

        return this.syncId;
    }

    public void setGuid(UUID value) {
        this.syncId = value;
    }

    public String getName() {
        // Escapes XML markup characters and writes every code point from 0x7f up as a numeric
        // entity, so "Café & Co" becomes "Caf&#233; &amp; Co"; a null name gives an empty string.
        return (this.name != null ? StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)).translate(this.name) : "");
    }

    public void setName(String value) {
        this.name = value;
    }

    public String toString() {
        return String.format("pl:%s:%d", this.getName(), this.getTrackCount());
    }

    @Override
    public String toXMLString(Synchronizer synchronizer) {
        StringBuilder s = new StringBuilder();

        try {
            // The stop flag is checked before starting and again before each track, and a stop
            // yields an empty string rather than a partial element.
            if (synchronizer.shouldStopThreads()) {
                return "";
            }

            s.append(String.format("\t\t<playlist syncId=\"Folder Monitor:%s\" name=\"%s\" >\n", this.getSyncId().toString(), this.getName()));

            // trackRef numbering is 1-based: the first id in the list is written with i="1".
            for ( int x = 0; x < this.trackIds.size(); x++ ) {
                if (synchronizer.shouldStopThreads()) {
                    return "";
                }

                s.append(String.format("\t\t\t<trackRef i=\"%d\" syncId=\"Folder Monitor:%s\" />\n", x + 1, this.trackIds.get(x).toString()));
            }
            s.append("\t\t</playlist>");
        } catch (Exception e) {
            logger.error(String.format("AFMP:TOXML:%s", Utilities.ExceptionLogger(e)));
            return "";
        }

        return s.toString();
    }

    @Override
    public int getLocalTrackCount() {
        return this.getTrackCount();        //All FM tracks are local
    }

    public static AFolderMonitorPlaylist fromResultSet( ResultSet rs ) throws SQLException {
        AFolderMonitorPlaylist playlist = new AFolderMonitorPlaylist();

        String name = rs.getString( "name" );
        UUID    id  = Utilities.StringToUUID( rs.getString( "syncid" ) );
        String  localPath = rs.getString( "realpath" );

        playlist.setName( StringEscapeUtils.unescapeXml( name ) ); // stored as getName escaped it
        playlist.setGuid( id );
        playlist.setOriginalM3u( localPath );

        return playlist;
    }
}
