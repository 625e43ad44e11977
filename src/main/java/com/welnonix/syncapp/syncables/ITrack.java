/*
 * Contract for a syncable track: metadata getters and setters, ForXml getters that return escaped
 * text, a check that the file exists on disk, a syncability test, and serialisation of the whole
 * track to XML. AiTunesTrack implements it and, besides the interface methods, adds persistent-ID,
 * cloud, video and disabled state.
 */
package com.welnonix.syncapp.syncables;

import java.util.UUID;

public interface ITrack {
	
	boolean doesExist();	
	String getAlbum();	
	String getAlbumArtist();	
	/**
	 * Each ForXml getter returns the matching field ready for an XML attribute; AiTunesTrack
	 * escapes the text and returns "" when it is unset.
	 */
	String getAlbumArtistForXml();	
	String getAlbumForXml();	
	String getArtist();	
	String getArtistForXml();	
	String getArtLoc();	
	long getBitRate();
	
	String getComposer();
	String getComposerForXml();
	String getFileExt();
	String getFileLoc();
	long getFileSize();
	String getFileTimeUTC();
	String getGenre();
	String getGenreForXml();
	UUID getGuid();
	String getGuidAsString();
	int getSampleRate();
	String getSource();
	String getTrackNumber();
	long getTrackTime();
	String getTrackTitle();
	String getTrackTitleForXml();
	String getTrackType();
	int getYear();
	
	boolean isAudioBook();
	boolean isSyncable();
	
	boolean isCompilation();
	boolean isDrm();
	boolean isPodcast();
	
	void setAlbum(String album);
	void setAlbumArtist(String albumArtist);
	void setArtist(String artist);
	void setArtLoc(String artLoc);
	void setAudioBook(boolean audioBook);
	void setBitRate(long bitRate);
	void setCompilation(boolean compilation);
	void setComposer(String composer);
	void setDrm(boolean drm);
	void setFileExt(String fileExt);
	void setFileLoc(String fileLoc);
	void setFileSize(long fileSize);
	/**
	 * Takes the size as text; AiTunesTrack parses it and keeps the old size when the text is not a
	 * number.
	 */
	void setFileSize(String fileSize);
	void setFileTimeUTC(String fileTimeUTC);
	void setGenre(String genre);
	void setGuid(UUID guid);
	void setGuidFromString(String guid);
	void setPodcast(boolean podcast);
	void setSampleRate(int sampleRate);
	void setSource(String source);
	void setTrackNumber(String trackNumber);
	void setTrackTime(long trackTime);
	void setTrackTitle(String trackTitle);
	void setTrackType(String trackType);
	void setYear(int year);
	
	String toXMLString();
	
}
