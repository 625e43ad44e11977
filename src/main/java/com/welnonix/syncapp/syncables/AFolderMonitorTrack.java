/*
 * Describes one audio file found by the folder monitor: its tag values, file facts and
 * classification flags, written out as a single track XML element. Setters normalise input as it
 * arrives: they trim text, cut the track number down to its first run of digits, and raise the
 * DRM, audiobook and podcast flags from the extension and path. The identity is a UUID from an md5
 * hash of album, artist, title, number and extension, built lazily, so files with equal tags and
 * extension share an id. compareTo orders tracks by that id. Plain getters return empty strings
 * for unset text, and the ForXml variants return escaped forms for attribute output.
 */
package com.welnonix.syncapp.syncables;

import com.welnonix.syncapp.support.Utilities;

import java.io.File;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.translate.NumericEntityEscaper;
import org.apache.log4j.Logger;

public class AFolderMonitorTrack implements ITrack, Comparable<AFolderMonitorTrack> {
    private Logger logger = Logger.getLogger(this.getClass());

    private int    sampleRate  = 0;
    private String source      = null;
    private long   bitRate     = 0;
    private String fileExt     = null;
    private String fileTimeUTC = null;
    private String artLoc      = null;
    private String fileLoc     = null;
    private long   trackTime   = 0;
    private String trackType   = null;
    private long   fileSize    = 0;

    private String album       = null;
    private String artist      = null;
    private String albumArtist = null;
    private String trackTitle  = null;
    private String genre       = null;
    private String composer    = null;
    private String trackNumber = null;

    /**
     * setFileLoc and setFileExt only ever raise these flags to true; only the explicit setters can
     * clear them.
     */
    private boolean isAudioBook   = false;
    private boolean isCloud       = false;
    private boolean isCompilation = false;
    private boolean isDrm         = false;
    private boolean isPodcast     = false;

    private UUID    guid;

    private int  year         = 0;

    public  void buildGuid() {
        // Album, artist and title are lowercased so tag case does not change the id, while the
        // number and extension follow with no separator: album "Blue", artist "Ann", title "Go",
        // number "4" and extension "flac" give "Track:blue:ann:go:4flac" before hashing.
        // setTrackNumber must have run first, because getTrackNumber reads that field's length.
        StringBuilder sb = new StringBuilder();
        sb.append("Track");
        sb.append(":");
        sb.append(this.getAlbum().toLowerCase());
        sb.append(":");
        sb.append(this.getArtist().toLowerCase());
        sb.append(":");
        sb.append(this.getTrackTitle().toLowerCase());
        sb.append(":");
        sb.append(this.getTrackNumber());
        sb.append(this.getFileExt());

        this.setGuid( Utilities.md5OfString( sb.toString()));
    }

    public boolean doesExist() {
        // new File throws NullPointerException when no location was set, and that case is logged
        // and reported as false.
        try {
            File file = new File(this.getFileLoc());
            return file.exists();
        } catch (NullPointerException e) {
            logger.error(this.getTrackTitle() + " " + this.getArtist() + " " + this.getAlbum() + " does not exist on disk");
            return false;
        }
    }

    public String getAlbum() {
        return (this.album != null ? this.album : "");
    }

    public String getAlbumArtist() {
        return (this.albumArtist != null ? this.albumArtist : "");
    }

    public String getAlbumArtistForXml() {
        // Escapes XML markup and writes each code point from 0x7f up as a numeric entity, so
        // "Beyoncé" becomes "Beyonc&#233;"; the other ForXml getters use the same translator.
        return (this.albumArtist != null ? StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)).translate(this.albumArtist) : "");
    }

    public String getAlbumForXml() {
        return (this.album != null ? StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)).translate(this.album) : "");
    }

    public String getArtist() {
        return (this.artist != null ? this.artist : "");
    }

    public String getArtistForXml() {
        return (this.artist != null ? StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)).translate(this.artist) : "");
    }

    public String getArtLoc() {
        return this.artLoc;
    }

    public long getBitRate() {
        return this.bitRate;
    }

    public String getComposer() {
        return (this.composer != null ? this.composer : "");
    }

    public String getComposerForXml() {
        return (this.composer != null ? StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)).translate(this.composer) : "");
    }

    public String getFileExt() {
        return this.fileExt;
    }

    public String getFileLoc() {
        return this.fileLoc;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getFileTimeUTC() {
        // Each double quote gets a backslash in front, so a"b becomes a\"b; the value must have
        // been set first.
        return this.fileTimeUTC.replace("\"", "\\\"");
    }

    public String getGenre() {
        return (this.genre != null ? this.genre : "");
    }

    public String getGenreForXml() {
        return (this.genre != null ? StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)).translate(this.genre) : "");
    }

    public UUID getGuid() {
        // Built on first request from the current tags, so tag changes made later do not alter an
        // id already cached.
        if ( this.guid == null ) {
            this.buildGuid();
        }

        return this.guid;
    }

    public String getGuidAsString() {
        // Reads the field directly without building it, so getGuid, setGuid or setGuidFromString
        // must have run first.
        return guid.toString();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getSource() {
        return this.source;
    }

    public String getTrackNumber() {
        // An empty number is reported as "0"; setTrackNumber leaves the number empty when the
        // input does not start with digits.
        return (this.trackNumber.length() > 0 ? this.trackNumber : "0");
    }

    public long getTrackTime() {
        return this.trackTime;
    }

    public String getTrackTitle() {
        return (this.trackTitle != null ? this.trackTitle : "");
    }

    public String getTrackTitleForXml() {
        return (this.trackTitle != null ? StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)).translate(this.trackTitle) : "");
    }

    public String getTrackType() {
        return this.trackType;
    }

    public int getYear() {
        return this.year;
    }

    public boolean isAudioBook() {
        return isAudioBook;
    }

    public boolean isSyncable() {
        // Syncability depends only on the cloud flag.
        return (!this.isCloud);
    }

    public boolean isCompilation() {
        return isCompilation;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public boolean isPodcast() {
        return isPodcast;
    }

    public void setAlbum(String value) {
        // Trimming needs a non-null value, and setArtist, setAlbumArtist, setComposer, setGenre
        // and setTrackTitle share this rule.
        value = value.trim();

        this.album = value;
    }

    public void setAlbumArtist(String value) {
        value = value.trim();

        this.albumArtist = value;
    }

    public void setArtist(String value) {
        value = value.trim();

        this.artist = value;
    }

    public void setArtLoc(String _artLoc ) {
        this.artLoc = _artLoc;
    }

    public void setAudioBook(boolean value) {
        this.isAudioBook = value;
    }

    public void setBitRate( long _bitRate ) {
        this.bitRate = _bitRate;
    }

    public void setCompilation(boolean value) {
        this.isCompilation = value;
    }

    public void setComposer(String value) {
        value = value.trim();

        this.composer = value;
    }

    public void setDrm(boolean value) {
        this.isDrm = value;
    }

    public void setFileExt( String _fileExt ) {
        this.fileExt = _fileExt;

        // The extension is compared without a leading dot, and toXMLString adds the dot itself. An
        // m4p file marks the track as DRM, and any other extension leaves the flag as it was.
        if ( "m4p".equalsIgnoreCase( this.fileExt ) ) {
            this.setDrm( true );
        }
    }

    public void setFileLoc( String _fileLoc ) {
        this.fileLoc = _fileLoc;

        // Matching is case-insensitive over the whole path, so a file under /Music/Podcasts/Show
        // is marked as a podcast.
        if( this.fileLoc.toLowerCase().contains( "audiobooks" ) || this.fileLoc.toLowerCase().contains( "audiobook" ) ) {
            this.isAudioBook = true;
        }

        if( this.fileLoc.toLowerCase().contains( "podcasts" ) || this.fileLoc.toLowerCase().contains( "podcast" ) ) {
            this.isPodcast = true;
        }
    }

    public void setFileSize( long _fileSize ) {
        this.fileSize = _fileSize;
    }

    public void setFileSize( String _fileSize ) {
        try {
            // For a non-numeric value the earlier size is kept and a log entry records the
            // failure.
            this.fileSize = Long.parseLong( _fileSize );
        }
        catch( NumberFormatException e ) {
            logger.error( "Could not compute file size for " + this.trackTitle + " " + this.artist + " " + this.album );
        }
    }

    public void setFileTimeUTC( String value ) {
        this.fileTimeUTC = value;
    }

    public void setGenre( String value ) {
        value = value.trim();

        this.genre = value;
    }

    public void setGuid( UUID value ) { this.guid = value; }

    public void setGuidFromString( String value ) { this.guid = UUID.fromString( value ); }

    public void setPodcast(boolean value) {
        this.isPodcast = value;
    }

    public void setSampleRate( int _sampleRate ) {
        this.sampleRate = _sampleRate;
    }

    public void setSource( String value ) {
        this.source = value;
    }

    public void setTrackNumber( String value ) {
        // Every non-digit becomes a space and the first space-separated piece is kept, so "3/12"
        // becomes "3 12" and then "3".
        value = value.replaceAll( "[^0-9]", " " );

        if( value.contains( " " ) ) {
            value = value.split( " " )[ 0 ];
        }

        value = value.trim();

        this.trackNumber = value;
    }

    public void setTrackTime(long trackTime) {
        this.trackTime = trackTime;
    }

    public void setTrackTitle(String value) {
        value = value.trim();

        this.trackTitle = value;
    }

    public void setTrackType(String trackType) {
        this.trackType = trackType;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public String toString() {
        return ( this.getArtist() + " - " + this.getAlbum() + " - " + this.getTrackTitle() + " - " + this.getFileLoc() );
    }

    public String toXMLString()   {
        StringBuilder s = new StringBuilder();

        s.append( "<track " );
        // Goes through getGuid, so the id is built here if it was not set yet.
        s.append( "syncId=\"Folder Monitor:" + this.getGuid() + "\" " );
        s.append( "Name=\""        + this.getTrackTitleForXml() + "\" " );

        // For a track that is not a compilation, the album artist is written only when it is
        // non-empty and differs from the artist, ignoring case. With artist "Ann feat. Bo" and
        // album artist "Ann", Artist is "Ann".
        if( this.isCompilation == false ) {

            if( this.getAlbumArtist().equalsIgnoreCase( this.getArtist() ) == false && this.getAlbumArtist().equalsIgnoreCase( "" ) == false ) {
                s.append( "Artist=\"" + this.getAlbumArtistForXml() + "\" " );
            } else {
                s.append( "Artist=\"" + this.getArtistForXml() + "\" " );
            }

        } else {
            s.append( "CompilationFlag=\"1\" "  );
            s.append( "Artist=\"Various Artists\" " );   //Compilations are listed as Various Artists
        }

        s.append("Genre=\""       + this.getGenreForXml() + "\" " );
        s.append("Album=\""       + this.getAlbumForXml() + "\" " );
        s.append("Composer=\""    + this.getComposerForXml() + "\" " );
        s.append("Duration=\""    + this.getTrackTime() + "\" " );
        s.append("TrackNumber=\"" + this.getTrackNumber() + "\" " );

        // Source is always written as Flac, whatever the file's extension.
        s.append("Source=\"Flac\" " );

        // Podcast takes precedence over audiobook when both flags are set, and Song is the
        // default.
        if(this.isPodcast) {
            s.append("TrackType=\"Podcast\" " );
        } else if(this.isAudioBook) {
            s.append("TrackType=\"Audiobook\" " );
        } else {
            s.append("TrackType=\"Song\" " );
        }

        s.append("FileSize=\"" + this.getFileSize() + "\" " );
        s.append("FileTimeUtc=\"" + this.getFileTimeUTC() + "\" " );
        s.append("FileExt=\"." + this.getFileExt() + "\" " );
        s.append("/>");

        return s.toString();
    }

    public int compareTo(AFolderMonitorTrack rhs) {
        //Only from AFolderMonitorTrack
        if( !( rhs instanceof AFolderMonitorTrack ) ) {
            throw new ClassCastException( "Must compare two AFolderMonitorTracks" );
        }

        // Ordering compares the UUID text ignoring case, so tracks with equal tags and extension
        // compare as equal.
        return this.getGuidAsString().compareToIgnoreCase(rhs.getGuidAsString());
    }
}
