/*
 * Sorts files found under monitored folders by extension into audio, cover-art and playlist kinds,
 * and reads each kind into its model object. WAV and AIFF audio go to their own factories, every
 * other audio format goes through jaudiotagger, images are measured through ImageIO, and .m3u
 * playlists go to M3uFactory. ClassifyFile is the entry point for the monitor's change events and
 * relies on the isAcceptable* checks, which all compare the lower-cased extension against the
 * static format arrays. Every member is static and the arrays are shared; isAcceptableFile reads
 * the combined list that getAllFormats builds on its first call.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.managers.foldermonitor.ClassifiedFile;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.aiff.AiffFactory;
import com.welnonix.syncapp.support.m3u.M3uFactory;
import com.welnonix.syncapp.support.wave.WavFactory;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class FolderMonitorHelper {

	private static Logger logger = Logger.getLogger(FolderMonitorHelper.class);
		
	/**
	 * FolderMonitorManager multiplies this by 1500 to get the quiet period before an intermediate
	 * crawl: 10 × 1500 = 15000 ms.
	 */
	public static final int FM_STABLE_SIZE = 10;
	public static final int FM_WALKER_STABLE_SIZE = 2;
	
	/**
	 * Extensions are kept in lower case; every check lower-cases the file's extension before
	 * comparing, so "Song.MP3" matches "mp3".
	 */
	private static String[] formats = { "aif", "aifc", "aiff", "au", "flac", "m4a", "m4b", "m4p", "mp2", "mp3", "mpa", "rmi", "snd", "wav", "wma" };
	private static String[] aiffFormats = { "aif", "aifc", "aiff" };
	private static String[] playlistFormats = { "m3u" };
	private static String[] artFormats = { "jpg", "jpeg", "png", "itc", "itc2" };
	/**
	 * Holds the union of the audio, art and playlist arrays, built by getAllFormats; it stays null
	 * until that first call, and isAcceptableFile(String) reads this field directly.
	 */
	private static String[] allFormats = null;
	
	public static String[] getAllFormats() {
		// The result is 15 audio, then 5 art, then 1 playlist extension, 21 in all, and the same
		// array is returned on later calls.
		if (allFormats == null) {
			allFormats = ArrayUtils.addAll(formats, artFormats);
			allFormats = ArrayUtils.addAll(allFormats, playlistFormats);
		}
		return allFormats;
	}

	public static String[] getAudioFormats() { return formats; }
	public static String[] getAiffFormats() { return aiffFormats; }
	public static String[] getArtFormats() { return artFormats; }
	public static String[] getPlaylistFormats() { return playlistFormats; }

	
	public enum FileSource { NONE, CRAWL, CHANGEEVENT };	
	public enum FileChangeType { CHANGED, CREATED, DELETED };
	public enum FolderMonitorManagerState { NOTHING, MONITORING, WAITING_TO_PROCESS, PROCESSING, PERMISSIONS_PROBLEM };
									
	public static AFolderMonitorTrack parseFileToTrack(Path file) {
		return parseFileToTrack(file.toFile());
	}
	public static AFolderMonitorTrack parseFileToTrack(String filePath) {
		return parseFileToTrack(new File(filePath));
	}
	/**
	 * Returns a filled track, or null when the file can't be read; only IOException and
	 * jaudiotagger's read and tag exceptions are caught and logged, so runtime exceptions reach
	 * the caller.
	 */
	public static AFolderMonitorTrack parseFileToTrack(File file) {
		Tag fileTags = null;
		AFolderMonitorTrack track = null;
		
		String ext = FilenameUtils.getExtension(file.getName());
		
		try {
			// WAV is tested by extension before AIFF and before the generic reader, so .wav files
			// never reach jaudiotagger.
			if ("wav".equalsIgnoreCase(ext)) {
				
				track = WavFactory.process(file);
				track.buildGuid();

			} else if (isAcceptableAiffFile(file)) {
				
				track = AiffFactory.process(file); 
				// AiffFactory can return null, in which case null is returned with no GUID built.
				if (track != null) track.buildGuid();

			} else {

				track = new AFolderMonitorTrack();
				
				AudioFile audioFile = AudioFileIO.read(file);
	
	            AudioHeader header = audioFile.getAudioHeader();
	            track.setBitRate(header.getBitRateAsNumber());
	            track.setFileLoc(file.getAbsolutePath());
	            track.setFileExt(FilenameUtils.getExtension(file.getName()));
	            track.setFileSize(file.length());
	            // The last-modified time is formatted in GMT, then the space becomes "T" and "Z"
	            // is appended, giving a UTC stamp of the form yyyy-MM-ddTHH:mm:ssZ.
	            SimpleDateFormat sdf = new SimpleDateFormat();
	            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
	            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	            track.setFileTimeUTC(sdf.format(new Date(file.lastModified())).replace(" ", "T") + "Z");
	            track.setSampleRate(header.getSampleRateAsNumber());
	            // The long literal makes the product 64-bit: a 215-second track gives
	            // 2,150,000,000, which would overflow an int (maximum 2,147,483,647).
	            track.setTrackTime(((header.getTrackLength()) * 10000000L));  // convert sec to 100 nano sec
	
	            fileTags = audioFile.getTag();
				// A tag that exists but has no fields is treated the same as no tag at all.
				if (fileTags != null && fileTags.getFieldCount() > 0) {
					track.setAlbum(fileTags.getFirst(FieldKey.ALBUM));
					track.setAlbumArtist(fileTags.getFirst(FieldKey.ALBUM_ARTIST));
					track.setArtist(fileTags.getFirst(FieldKey.ARTIST));
					track.setComposer(fileTags.getFirst(FieldKey.COMPOSER));
					track.setGenre(fileTags.getFirst(FieldKey.GENRE));
					track.setTrackTitle(fileTags.getFirst(FieldKey.TITLE));
					track.setTrackNumber(fileTags.getFirst(FieldKey.TRACK));
					// Compilation is true only when the field reads exactly "1"; any other value,
					// including an empty one, gives false.
					track.setCompilation("1".equalsIgnoreCase(fileTags.getFirst(FieldKey.IS_COMPILATION)));
				} else {
					// set all string members to empty string, not null
					track.setAlbum("");
					track.setAlbumArtist("");
					track.setArtist("");
					track.setComposer("");
					track.setGenre("");
					track.setTrackTitle("");
					track.setTrackNumber("");
				}
	
				track.buildGuid();
			}
			return track;

		} catch (CannotReadException cre) {
			logger.error(file.getAbsolutePath() + "\n" + Utilities.ExceptionLogger(cre));
		} catch (IOException ioe) {
			logger.error(file.getAbsolutePath() + "\n" + Utilities.ExceptionLogger(ioe));
		} catch (TagException te) {
			logger.error(file.getAbsolutePath() + "\n" + Utilities.ExceptionLogger(te));
		} catch (ReadOnlyFileException rofe) {
			logger.error(file.getAbsolutePath() + "\n" + Utilities.ExceptionLogger(rofe));
		} catch (InvalidAudioFrameException iafe) {
			logger.error(file.getAbsolutePath() + "\n" + Utilities.ExceptionLogger(iafe));
		}
		// Reached only after one of the caught exceptions has been logged.
		return null;
	}
	
	
	public static AFolderTrackArt parseArtFileToArt(Path art) {
		return parseArtFileToArt(art.toFile());
	}
	public static AFolderTrackArt parseArtFileToArt(String filePath) {
		return parseArtFileToArt(new File(filePath));
	}
	/**
	 * Returns an art record with file metadata and pixel size, or null on any exception, which is
	 * logged.
	 */
	public static AFolderTrackArt parseArtFileToArt(File art) {
		
		logger.info("PAFTA:TTP:" + art.getAbsolutePath());
		AFolderTrackArt folderArt = null;
		try {
			folderArt = new AFolderTrackArt();
			folderArt.setFolder(art.getParent());
			folderArt.setFilename(art.getName());
			folderArt.setFileSize(art.length());
			folderArt.setFileTimeUTC(art.lastModified());

			// The size defaults to 0 × 0, so a format that ImageIO has no reader for still yields
			// a record, just without dimensions.
			folderArt.setHeight(0);
			folderArt.setWidth(0);
			
			ImageInputStream iis = ImageIO.createImageInputStream(art);
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (readers.hasNext()) {
					// Only the first matching reader is used and only image index 0 is measured,
					// so a multi-image file reports its first image's size.
					ImageReader reader = readers.next();
					try {
						reader.setInput(iis);
						folderArt.setHeight(reader.getHeight(0));
						folderArt.setWidth(reader.getWidth(0));
					} finally {
						// dispose runs in finally so the reader is released even when reading the
						// size throws; the stream is closed afterwards in the outer finally.
						reader.dispose();
					}
				}
			} finally {
				if (iis != null) {
					iis.close();
				}
			}
			return folderArt;

		} catch (IOException ioe) {
			logger.error(Utilities.ExceptionLogger(ioe));
		} catch (Exception e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
		return null;
	}
	
	
	/**
	 * 
	 * @param playlist the playlist file; only .m3u files are parsed
	 * @return new AFolderMonitorPlaylist for an .m3u file, null if the file is null or not an .m3u file
	 * @throws Exception if the file name or extension cannot be read
	 */
	public static AFolderMonitorPlaylist parsePlaylistFileToPlaylist(Path playlist) throws Exception {
		return parsePlaylistFileToPlaylist(playlist.toFile());
	}
	/**
	 * The log-and-rethrow blocks pass the exception on to the caller while recording which step
	 * failed, FILENAME or EXT.
	 */
	public static AFolderMonitorPlaylist parsePlaylistFileToPlaylist(File playlist) throws Exception {
		if (playlist == null) return null;
		String filename = "", ext = "";
		AFolderMonitorPlaylist folderMonitorPlaylist = null;
		
		try {
			filename = playlist.getName();
		} catch (Exception uhe) {
			logger.warn(String.format("FMH:PPFTP:FILENAME:UHE:%s", Utilities.ExceptionLogger(uhe)));
			throw uhe;
		}
		try {	
			ext = FilenameUtils.getExtension(filename);	
		} catch (Exception uhe) {
			logger.warn(String.format("FMH:PPFTP:EXT:UHE:%s", Utilities.ExceptionLogger(uhe)));
			throw uhe;
		}
		
		// Only the .m3u extension, in any case, is parsed; any other extension returns null, as
		// does a null file.
		if ("m3u".equalsIgnoreCase(ext)) {
			folderMonitorPlaylist = M3uFactory.process(playlist);
		}
		
		return folderMonitorPlaylist;
	}
	
	
	public static boolean isAcceptableFile(Path file) {
		return isAcceptableFile(file.toFile());
	}
	public static boolean isAcceptableFile(File file) {
		// Empty files are rejected as well as unlisted names; this is the only check that touches
		// the disk, through length(), which returns 0 for a missing file.
		return (file != null && isAcceptableFile(file.getName()) && file.length() > 0L);
	}
	public static boolean isAcceptableFile(String filename) {
		
		// Names starting with "._" are skipped even when their extension is listed, e.g.
		// "._track.mp3"; the list compared is allFormats, so getAllFormats must have run first.
		return (filename != null && !filename.startsWith("._")
				&& ArrayUtils.contains(allFormats, FilenameUtils.getExtension(filename).toLowerCase()));
	}
	
	
	public static boolean isAcceptableMusicFile(Path file) {
		return isAcceptableMusicFile(file.toFile());
	}
	public static boolean isAcceptableMusicFile(File file) {
		return (file != null && isAcceptableMusicFile(file.getName()));
	}
	public static boolean isAcceptableMusicFile(String filename) {
		// getExtension takes the text after the last dot, so "a.tar.mp3" checks "mp3", while a
		// name with no dot checks "" and matches nothing.
		return (filename != null && ArrayUtils.contains(formats, FilenameUtils.getExtension(filename).toLowerCase()));
	}
	
	
	public static boolean isAcceptableAiffFile(File file) {
		return (file != null && isAcceptableAiffFile(file.getName()));
	}
	public static boolean isAcceptableAiffFile(String filename) {
		return (filename != null && ArrayUtils.contains(aiffFormats, FilenameUtils.getExtension(filename).toLowerCase()));
	}
	
	
	public static boolean isAcceptableArtFile(Path file) {
		return isAcceptableArtFile(file.toFile());
	}
	public static boolean isAcceptableArtFile(File file) {
		return (file != null && isAcceptableArtFile(file.getName()));
	}
	public static boolean isAcceptableArtFile(String filename) {
		return (filename != null && ArrayUtils.contains(artFormats, FilenameUtils.getExtension(filename).toLowerCase()));
	}
	
	
	public static boolean isAcceptablePlaylistFile(Path file) {
		return isAcceptablePlaylistFile(file.toFile());
	}
	public static boolean isAcceptablePlaylistFile(File file) {
		return (file != null && isAcceptablePlaylistFile(file.getName()));
	}
	public static boolean isAcceptablePlaylistFile(String filename) {
		return (filename != null && ArrayUtils.contains(playlistFormats, FilenameUtils.getExtension(filename).toLowerCase()));
	}
	
	
	/** Directories ending in .ite are not processed */
	public static boolean isAcceptableDirectory(File directory) {
		return (directory != null && isAcceptableDirectory(directory.getAbsolutePath()));
	}
	public static boolean isAcceptableDirectory(String directory) {
		// Only the end of the path is tested, lower-cased, so "Music.ITE" is rejected but a folder
		// inside it such as "Music.ITE/sub" is not.
		return (directory != null && !directory.toLowerCase().matches(".*\\.ite$"));
	}
	
	
	/**
	 * 
	 * @param file
	 * @return new ClassifiedFile if the file is Classified, null if the path is null or the file is not acceptable
	 */
	public static ClassifiedFile ClassifyFile(Path file) {
		ClassifiedFile classifiedFile = null;
		
		if (file == null) return null;
		
		// The extension is taken from the whole path string; a last name without a dot gives ""
		// and is treated as a folder below.
		String ext = FilenameUtils.getExtension(file.toString());
		
		// Checks run in the order music, art, playlist. A file with an accepted extension can
		// match only one of them, because the lists share no entries.
		// A deleted file is gone, with no length left to check, so it is judged by its name.
		if (ext != null && !ext.isEmpty() && (Files.notExists(file) ? isAcceptableFile(file.toString()) : isAcceptableFile(file))) {
			
			if (isAcceptableMusicFile(file)) {
				classifiedFile = new ClassifiedFile(file, ClassifiedFile.Classification.MUSIC);
			} else if (isAcceptableArtFile(file)) {
				classifiedFile = new ClassifiedFile(file, ClassifiedFile.Classification.ART);
			} else if (isAcceptablePlaylistFile(file)) {
				classifiedFile = new ClassifiedFile(file, ClassifiedFile.Classification.PLAYLIST);
			}
			
		} else if (ext == null || ext.isEmpty()) {
			classifiedFile = new ClassifiedFile(file, ClassifiedFile.Classification.FOLDER);
		}
		return classifiedFile;
	}
}
