package com.welnonix.syncapp.syncables;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Utilities;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.translate.NumericEntityEscaper;
import org.apache.log4j.Logger;

public class AiTunesTrack implements ITrack{
	
	private String album;
	private String albumArtist;
	private String artist;
	private String artLoc;
	private long bitRate;
	private boolean isAudioBook = false;
	private boolean isCloud = false;
	private boolean isPodcast = false;
	private String composer;
	private boolean isCompilation = false;
	private boolean isDrm = false;
	/**
	 * Starts as a single space rather than null, so an extension that is never set still prints
	 * without throwing.
	 */
	private String fileExt = " ";
	private String fileLoc = " ";
	private String origFileLoc = " ";
	private long fileSize;
	/**
	 * The constructor sets this to the moment of creation; setFileTimeUTC can replace it with a
	 * value from the library.
	 */
	private String fileTimeUTC;
	private String genre;
	/**
	 * Null until setGuid, setGuidFromString or setPersistentID runs; getGuidAsString throws
	 * NullPointerException before then.
	 */
	private UUID guid;
	private boolean isDisabled = false;
	private Logger logger = Logger.getLogger(getClass());
	private boolean hasVideo = false;
	private String persistentID;
	private int sampleRate;
	private String source = "iTunes";
	private String trackID;
	private String trackNumber;
	private long trackTime;

	private String trackTitle;
	private String trackType;
	private int year;
	
	/**
	 * Stamps fileTimeUTC with the construction time, formatted as yyyy-MM-dd HH:mm:ss in GMT
	 * whatever the default time zone, so every track has a file time even if none is loaded.
	 */
	public AiTunesTrack(){
	    SimpleDateFormat sdf = new SimpleDateFormat();
	    Date currentDate = new Date(); 
	    sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.fileTimeUTC = sdf.format(currentDate);
	}
	
	
	@Override
	public boolean doesExist() {
		// Any exception from the check, such as one from a null fileLoc, is logged with the
		// track's title, artist and album and reported as false instead of being thrown.
		try{
			if(Globals.DEBUG){
				
			}
			boolean fileExists = new File(getFileLoc()).exists();
			
			if (Globals.DEBUG){
				logger.info("ATT:DE:" + fileExists + ":" + getFileLoc());
			}
			return fileExists;
		}catch (Exception e){
			logger.error(this.getTrackTitle() + " " + this.getArtist() + " " + this.getAlbum() + 
					" does not exist on disk");
			logger.error(Utilities.ExceptionLogger(e));
			return false;
		}
		
	}
	
	@Override
	public String getAlbum() {
		// Null fields read back as empty strings, so callers can concatenate and compare without
		// null checks; toXMLString's equalsIgnoreCase tests on the album artist rely on this.
		return (album != null) ? album : "";
	}

	@Override
	public String getAlbumArtist() {
		return (albumArtist != null) ? albumArtist:"";
	}
	
	@Override
	public String getAlbumArtistForXml(){
		// ESCAPE_XML10 escapes &, <, >, quotes and apostrophes and strips characters XML 1.0
		// forbids; the added escaper turns every code point from 0x7f up into a numeric entity, so
		// "Beyoncé" becomes "Beyonc&#233;" and the value can sit inside a double-quoted attribute.
		return  (albumArtist != null) ? 
				StringEscapeUtils.ESCAPE_XML10.with( NumericEntityEscaper.between(0x7f,Integer.MAX_VALUE)).translate(albumArtist) : "";
	}
	
	@Override
	public String getAlbumForXml(){
		// Same escaping as the album artist, and the same escaping is used for the artist,
		// composer, genre and title.
		return (album != null) ? 
				StringEscapeUtils.ESCAPE_XML10.with( NumericEntityEscaper.between(0x7f,Integer.MAX_VALUE)).translate(album) : "";
	}

	@Override
	public String getArtist() {
		return (artist != null) ? artist : "";
	}
	
	@Override
	public String getArtistForXml(){
		return (artist != null) ? 
				StringEscapeUtils.ESCAPE_XML10.with( NumericEntityEscaper.between(0x7f,Integer.MAX_VALUE)).translate(artist) : "";
	}   
	
	@Override
	public String getArtLoc() {
		return artLoc;
	}

	@Override
	public long getBitRate() {
		return bitRate;
	}
	
	@Override
	public String getComposer() {
		return ((composer != null) ? composer : "");
	}
	
	@Override
	public String getComposerForXml(){
		return (composer != null)? 
				StringEscapeUtils.ESCAPE_XML10.with( NumericEntityEscaper.between(0x7f,Integer.MAX_VALUE)).translate(composer) : "";
	}

	@Override
	public String getFileExt(){
		return fileExt;
	}

	@Override
	public String getFileLoc() {
		return fileLoc;
	}
	
	@Override
	public long getFileSize(){
		return fileSize;
	}

	@Override
	public String getFileTimeUTC(){
		// Each double quote is backslash-escaped, so a"b becomes a\"b; the constructor's default
		// contains no quotes and passes through unchanged. A null value stored through the setter
		// throws NullPointerException here.
		return fileTimeUTC.replace("\"", "\\\"");
				
	}
	
	@Override
	public String getGenre() {
		return (genre != null) ? genre : "";
	}
	
	@Override
	public String getGenreForXml(){
		return (genre != null) ? 
				StringEscapeUtils.ESCAPE_XML10.with( NumericEntityEscaper.between(0x7f,Integer.MAX_VALUE)).translate(genre) :"";
	}
	
	@Override
	public UUID getGuid() {
		return guid;
	}
	
	@Override
	public String getGuidAsString(){
		return guid.toString();
	}
	
	public String getOrigFileLoc() {
		return origFileLoc;
	}
	
	public String getPersistentID(){
		return persistentID;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}
	
	@Override
	public String getSource() {
		return source;
	}

	public String getTrackID() {
		return trackID;
	}
	
	@Override
	public String getTrackNumber() {
		// An unset track number reads as "0", and toXMLString writes that into TrackNumber.
		return (trackNumber != null) ? trackNumber : "0";
	}
	
	@Override
	public long getTrackTime() {
		return trackTime;
	}

	@Override
	public String getTrackTitle() {
		return (trackTitle != null) ? trackTitle : "";
	}
	
	@Override
	public String getTrackTitleForXml(){
		return (trackTitle != null) ?
				StringEscapeUtils.ESCAPE_XML10.with( NumericEntityEscaper.between(0x7f,Integer.MAX_VALUE)).translate(trackTitle) : "";
	}
	
	@Override
	public String getTrackType(){
		return trackType;
	}
	
	public String getTruePersistentID(){
		// Drops the first two characters of the stored persistent ID, so "ab12CD" yields "12CD"; a
		// null ID or one shorter than two characters throws.
		return persistentID.substring(2);
	}

	@Override
	public int getYear() {
		return year;
	}	
	
	@Override
	public boolean isAudioBook(){
		return isAudioBook;
	}
	
	public boolean isCloud(){
		return isCloud;
	}

	@Override
	public boolean isCompilation() {
		return isCompilation;
	}
	
	public boolean isDisabled(){
		return isDisabled;
	}

	@Override
	public boolean isDrm() {
		return isDrm;
	}

	@Override
	public boolean isPodcast() {
		return isPodcast;
	}
	
	
	@Override
	public boolean isSyncable(){
		// A track is syncable unless it is cloud-only or has video: with both flags false it
		// returns true, and with either flag true it returns false. isDisabled, isDrm and
		// doesExist play no part.
		return !(isCloud || hasVideo);
	}
	
	public boolean isVideo(){
		return hasVideo;
	}
	
	@Override
	public void setAlbum(String album) {
		this.album = album;
	}

	@Override
	public void setAlbumArtist(String albumArtist) {
		this.albumArtist = albumArtist;
	}

	@Override
	public void setArtist(String artist) {
		this.artist = artist;	
	}

	@Override
	public void setArtLoc(String artLoc) {
		this.artLoc = artLoc;		
	}

	@Override
	public void setAudioBook(boolean isAudioBook){
		this.isAudioBook = isAudioBook;
	}
	@Override
	public void setBitRate(long bitRate) {
		this.bitRate = bitRate;		
	}
	
	public void setCloud(boolean isCloud){
		this.isCloud = isCloud;
	}
	
	@Override
	public void setCompilation(boolean isCompilation){
		this.isCompilation = isCompilation;
	}

	@Override
	public void setComposer(String composer) {
		this.composer = composer;
	}
	
	public void setDisabled(boolean isDisabled){
		this.isDisabled = isDisabled;
	}

	@Override
	public void setDrm(boolean isDRM) {		
		this.isDrm = isDRM;		
	}

	@Override
	public void setFileExt(String fileExt){
		this.fileExt = fileExt;
	}
	
	@Override
	public void setFileLoc(String fileLoc) {
		if(fileLoc.startsWith("file://")){
			URI u;
			if(fileLoc.contains("file://localhost")){
				fileLoc = fileLoc.replace("localhost", "");
			}
			try {
				u = new URI(fileLoc);				
			    // File(URI) decodes percent escapes, so on a Unix-like system the example is
			    // stored as /Music/a b.mp3; the extension below is taken from the URL string and
			    // gives "mp3".
			    this.fileLoc = new File(u).getPath();	
			    
			 // now get the file extension for easier usage
			    this.setFileExt(FilenameUtils.getExtension(fileLoc));
			    // Audiobook detection is a substring test on the decoded path, and it only ever
			    // sets the flag to true.
			    if(this.fileLoc.contains("Audiobooks")){
			    	this.isAudioBook = true;
			    }
			    
			} catch (URISyntaxException e) {
				// On a malformed URI only the error is logged; fileLoc, fileExt and isAudioBook
				// keep their earlier values.
				logger.error(Utilities.ExceptionLogger(e));
			}
		}else{
			// Plain paths never set isAudioBook, even when they lie inside an Audiobooks folder.
			this.setFileExt(FilenameUtils.getExtension(fileLoc));
			this.fileLoc = fileLoc;
		}
		
	}
	
	@Override
	public void setFileSize(long fileSize){
		this.fileSize = fileSize;
	}
	
	@Override
	public void setFileSize(String size) {		
		try{
			// Long.parseLong throws NumberFormatException for null as well as for text like "12a";
			// either way the error is logged and fileSize keeps its previous value, which is 0 if
			// it was never set.
			this.fileSize = Long.parseLong(size);
		}catch (NumberFormatException e){
			logger.error("Could not compute file size for " + 
					this.trackTitle + " " + this.artist + " " + this.album);
		}
	}

	@Override
	public void setFileTimeUTC(String fileTimeUTC){
		this.fileTimeUTC = fileTimeUTC;
	}
	
	@Override
	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	@Override
	public void setGuid(UUID uuid) {
		this.guid = uuid;
	}

	@Override
	public void setGuidFromString(String guid) {
		// UUID.fromString throws IllegalArgumentException for a malformed string, and guid is then
		// left unchanged.
		this.guid = UUID.fromString(guid);		
	}
	
	public void setIsVideo(boolean isVideo){
		this.hasVideo = isVideo;
	}
	
	public void setOrigFileLoc(String origFileLoc) {
		this.origFileLoc = origFileLoc;
	}

	public void setPersistentID(String persistentID){
		this.persistentID = persistentID;
		// Each new persistent ID also replaces guid with Utilities.md5OfString of that ID, so the
		// guid follows the persistent ID and overwrites any guid set earlier.
		setGuid(Utilities.md5OfString(this.persistentID));
	}
	
	@Override
	public void setPodcast(boolean isPodcast){
		this.isPodcast = isPodcast;
	}
	
	
	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;		
	}
	
	@Override
	public void setSource(String source){
		this.source = source;
	}
	
	public void setTrackID(String trackID){
		this.trackID = trackID;
	}
	
	@Override
	public void setTrackNumber(String trackNumber){
		this.trackNumber = trackNumber;
	}

	@Override
	public void setTrackTime(long length) {
		this.trackTime = length;
	}

	@Override
	public void setTrackTitle(String trackTitle) {
		this.trackTitle = trackTitle;
	}

	@Override
	public void setTrackType(String trackType){
		this.trackType = trackType;
	}

	
	@Override
	public void setYear(int i) {
		year = i;
	}
	
	@Override
	public String toString(){
		// Text fields appear empty when unset because they go through the getters, but an unset
		// trackID prints as "null".
		return this.getTrackID() + " - " + this.getArtist() + " - " + this.getAlbum() + 
				" - " + this.getTrackTitle() + " - " + this.getFileLoc();
	}
	
	@Override
	public String toXMLString(){
		// Values from the ForXml getters are escaped; the numbers, TrackNumber, Source and
		// FileTimeUtc are inserted as their getters return them.
		StringBuilder trackString = new StringBuilder();
		
		trackString.append("<track ");
		// A null guid is written as syncId="iTunes Music:null".
		trackString.append("syncId=\"iTunes Music:" + this.getGuid() + "\" ");
		
		trackString.append("Name=\"" + this.getTrackTitleForXml() + "\" ");

		// Compilations always get "Various Artists" plus CompilationFlag. Otherwise the track
		// artist is used when the album artist is empty or equal ignoring case, and the album
		// artist in all other cases; for example, artist "X feat. Y" with album artist "X" writes
		// Artist="X".
		if (this.isCompilation){
			trackString.append("CompilationFlag=\"1\" ");

			trackString.append("Artist=\"Various Artists\" ");

		}else if (this.getAlbumArtist().equalsIgnoreCase(this.getArtist()) || this.getAlbumArtist().equalsIgnoreCase("")){
			trackString.append("Artist=\"" + this.getArtistForXml() + "\" ");
		}else{
			trackString.append("Artist=\"" + this.getAlbumArtistForXml() + "\" ");
		}

		trackString.append("Genre=\"" + this.getGenreForXml() + "\" ");

		trackString.append("Album=\"" + this.getAlbumForXml() + "\" ");
		trackString.append("Composer=\"" + this.getComposerForXml() + "\" ");		
		trackString.append("Duration=\"" + this.getTrackTime() + "\" ");
		trackString.append("TrackNumber=\"" + this.getTrackNumber() + "\" ");
		trackString.append("Source=\"" + this.getSource() + "\" ");
		
		// Podcast takes precedence over audiobook, and everything else is written as Song; the
		// trackType field is not consulted.
		if(this.isPodcast){
			trackString.append("TrackType=\"Podcast\" ");
		}
		else if (this.isAudioBook){
			trackString.append("TrackType=\"Audiobook\" ");
		}
		else{
			trackString.append("TrackType=\"Song\" ");
		}
		
		// DrmFlag is written only when true, so its absence means no DRM.
		if(isDrm){
			trackString.append("DrmFlag=\"1\" ");
		}
		
		trackString.append("FileSize=\"" + this.getFileSize() + "\" ");
		trackString.append("FileTimeUtc=\"" + this.getFileTimeUTC() + "\" "); 
		// A dot is prepended to the stored extension, so "mp3" becomes ".mp3" and the default
		// single-space extension becomes ". ".
		trackString.append("FileExt=\"." + this.getFileExt() + "\" ");
		
		trackString.append("/>");
		return trackString.toString();
	}
}
