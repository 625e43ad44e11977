/*
 * Carries only the track fields needed for display: title, artist, album, format, remote and DRM
 * flags, and the current and original file locations. fromResultSet builds one from the row the
 * ResultSet cursor currently points at and does not move the cursor, so the caller must position
 * it first.
 */
package com.welnonix.syncapp.syncables;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserFriendlySimpleTrack {
	private String trackTitle;
	private String trackArtist;
	private String trackAlbum;
	private String fileFormat;
	private boolean isRemote;
	private boolean isDrm;
	private String fileLoc;
	private String origFileLoc;
	

	public UserFriendlySimpleTrack(String title, String artist, String album, 
			String fileFormat, boolean isRemote, boolean isDrm, String fileLoc, String origFileLoc){
		this.trackTitle = title;
		this.trackArtist = artist;
		this.trackAlbum = album;
		this.fileFormat = fileFormat;
		this.isRemote = isRemote;
		this.isDrm = isDrm;
		this.fileLoc = fileLoc;
		this.origFileLoc = origFileLoc;
	}
	
	public String getOrigFileLoc() {
		return origFileLoc;
	}

	public void setOrigFileLoc(String origFileLoc) {
		this.origFileLoc = origFileLoc;
	}


	public String getFileLoc() {
		return fileLoc;
	}


	public void setFileLoc(String fileLoc) {
		this.fileLoc = fileLoc;
	}

	public boolean isDrm() {
		return isDrm;
	}

	public void setDrm(boolean isDrm) {
		this.isDrm = isDrm;
	}



	public String getTrackTitle() {
		return trackTitle;
	}

	public boolean isRemote() {
		return isRemote;
	}

	public void setRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	

	public String getTrackAlbum() {
		return trackAlbum;
	}

	public void setTrackAlbum(String trackAlbum) {
		this.trackAlbum = trackAlbum;
	}

	public String getTrackArtist() {
		return trackArtist;
	}

	public void setTrackArtist(String trackArtist) {
		this.trackArtist = trackArtist;
	}




	public void setTrackTitle(String trackTitle) {
		this.trackTitle = trackTitle;
	}
	
	@Override
	public String toString(){
		// Unset fields print as "null", for example "null - Album - Title".
		return String.format("%s - %s - %s", this.trackArtist,this.trackAlbum, this.trackTitle);
	}
	
	public static UserFriendlySimpleTrack fromResultSet(ResultSet rs) throws SQLException{		
		// A closed result set yields null rather than an exception.
		if(rs.isClosed()) return null;
		
		UserFriendlySimpleTrack newTrack;
		
		
		String title = rs.getString("tracktitle");				
		String artist = rs.getString("artist");
		String albumArtist = rs.getString("albumartist");
		// A non-empty album artist replaces the track artist, so "X feat. Y" with album artist "X"
		// is shown as "X".
		artist = (albumArtist != null && !albumArtist.isEmpty()) ? albumArtist : artist;
		String album = rs.getString("album");
		String fileFormat = rs.getString("fileext");
		// The track counts as remote when its type contains "remote" in any case, such as
		// "Remote"; a null tracktype column throws NullPointerException.
		boolean isRemote = (rs.getString("tracktype").toLowerCase().contains("remote"));
		// Because || short-circuits, iscloud is read only when the type has not already marked the
		// track remote, and it then counts if it contains "true" ignoring case.
		isRemote = (isRemote || 
				rs.getString("iscloud").toLowerCase().contains("true"));
		// Any isdrm value containing "true" ignoring case counts as DRM; a null value throws
		// NullPointerException.
		boolean isDrm = rs.getString("isdrm").toLowerCase().contains("true");
		String fileLoc = rs.getString("fileLoc");
		String origFileLoc = rs.getString("origFileLoc");
		
		newTrack = new UserFriendlySimpleTrack(title, artist, album, 
				fileFormat, isRemote, isDrm, fileLoc, origFileLoc);
		
		return newTrack;		
	}
}
