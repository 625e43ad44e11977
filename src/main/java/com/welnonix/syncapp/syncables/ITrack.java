package com.welnonix.syncapp.syncables;

import java.util.UUID;

/**
 * Common contract for synced tracks; the ForXml getters return values ready to place inside XML
 * attributes.
 */
public interface ITrack {
	
	boolean doesExist();	
	String getAlbum();	
	String getAlbumArtist();	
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
	/**
	 * False means the track must be left out of synchronisation.
	 */
	boolean isSyncable();
	
	boolean isCompilation();
	boolean isDrm();
	boolean isPodcast();
	
	void setAlbum(String string);
	void setAlbumArtist(String albumArtist);
	void setArtist(String string);
	void setArtLoc(String string);
	void setAudioBook(boolean b);
	void setBitRate(long bitRate);
	void setCompilation(boolean b);
	void setComposer(String string);
	void setDrm(boolean b);
	void setFileExt(String string);
	void setFileLoc(String string);
	void setFileSize(long fileSize);
	/**
	 * Parses a numeric string; bad input must not throw.
	 */
	void setFileSize(String string);
	void setFileTimeUTC(String string);
	void setGenre(String string);
	void setGuid(UUID uuid);
	void setGuidFromString(String string);
	void setPodcast(boolean b);
	void setSampleRate(int i);
	void setSource(String string);
	void setTrackNumber(String string);
	void setTrackTime(long length);
	void setTrackTitle(String string);
	void setTrackType(String string);
	void setYear(int i);
	
	String toXMLString();
	
}
