/*
 * Walks a fixed media folder recursively and logs details for each file whose extension is on one
 * of two lists. Image files are read with ImageIO to report byte size and pixel dimensions. Audio
 * files are read with jaudiotagger: header and file-system values are copied into an
 * AFolderMonitorTrack and logged, then tag fields and a built GUID are logged when the file has a
 * non-empty tag. A failure on one file is logged and the loop moves on to the next. The whole pass
 * happens inside run(), so the class can be handed to a Thread.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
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

public class JAudioTaggerTest implements Runnable{

	private Logger logger = Logger.getLogger(this.getClass());
	
	@Override
	public void run() {
		
		// The two lists are used twice: merged, they filter the directory listing, and separately
		// they decide which branch handles each listed file.
		String[] audioTypes = {"aif", "aifc", "aiff", "au","flac", "m4a", "m4b", "m4p", "mp2", "mp3", "mpa", "rmi","snd","wav", "wma"};
		String[] imgTypes = {"jpg","jpeg","png","itc","itc2"};
		
		// get a list of audio and image files
		File files[] = FileUtils.listFiles(new File("/Users/devuser/Desktop/TestMedia"), (String[])ArrayUtils.addAll(audioTypes, imgTypes), true).toArray(new File[0]);
		
		for(File file : files){
			
			// The extension is compared exactly against the lowercase entries, so an image file is
			// matched only when its extension is written exactly as listed.
			if(Arrays.asList(imgTypes).contains(FilenameUtils.getExtension(file.getName()))){
				
				try {
					logger.info("");
					logger.info(file.getAbsolutePath());
					
					// ImageIO.read returns null when no installed reader accepts the file, and the
					// log line reports that instead of dimensions.
					BufferedImage img = ImageIO.read(file);
					logger.info("size: " + file.length() + (img == null ? ", no image reader" : ", height: " + img.getHeight() + ", width: " + img.getWidth()));
					

				} catch (IOException e) {
					logger.error(Utilities.ExceptionLogger(e));
				}
				
			}else if(Arrays.asList(audioTypes).contains(FilenameUtils.getExtension(file.getName()))){
				
				try {
					
					AFolderMonitorTrack track = new AFolderMonitorTrack();
					
					// AudioFileIO.read parses both header and tag; any of the checked exceptions
					// caught below abandons only this file.
					AudioFile audioReader = AudioFileIO.read(file);
					AudioHeader audioHeader = audioReader.getAudioHeader();
					
					// set file header information
					track.setBitRate(audioHeader.getBitRateAsNumber());
					track.setFileLoc(file.getAbsolutePath());
					track.setFileExt(FilenameUtils.getExtension(file.getName()));
					track.setFileSize((long)file.length());
					// Formatting in the GMT zone gives the modification time in UTC, and swapping
					// the space for "T" yields the form yyyy-MM-ddTHH:mm:ss.
					SimpleDateFormat sdf = new SimpleDateFormat();
					sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					track.setFileTimeUTC(sdf.format((Date)new Date(file.lastModified())).replace(" ","T"));
					track.setSampleRate(audioHeader.getSampleRateAsNumber());
					// getTrackLength gives whole seconds, so multiplying by 1,000,000 stores
					// microseconds: a 215-second track is stored as 215000000.
					track.setTrackTime((long)(audioHeader.getTrackLength() * 1000000L)); 
					
					
					logger.info("");
					logger.info(track.getFileLoc());
					logger.info("fileExtension: " + track.getFileExt());
					// trackLen and Track Time both print the same getter, so the two lines always
					// show the same value.
					logger.info("trackLen: " + track.getTrackTime());
					logger.info("Bit Rate: " + track.getBitRate());
					logger.info("Sample Rate: " + track.getSampleRate());
					logger.info("Track Time: " + track.getTrackTime());
					logger.info("File Size: " + track.getFileSize());
					logger.info("File Time UTC: " + track.getFileTimeUTC());
					
					
					Tag audioTags = audioReader.getTag();
					// Tag fields are copied only when there is a tag holding at least one field.
					// Otherwise the track keeps its defaults and no GUID is built.
					if(audioTags != null && audioTags.getFieldCount() > 0){
						// load data
						track.setAlbum(audioTags.getFirst(FieldKey.ALBUM));
						logger.info("Album: " + track.getAlbum());
						
						track.setAlbumArtist(audioTags.getFirst(FieldKey.ALBUM_ARTIST));
						logger.info("Album Artist: " + track.getAlbumArtist());
						
						track.setArtist(audioTags.getFirst(FieldKey.ARTIST));
						logger.info("Artist: " + track.getArtist());
						
						track.setComposer(audioTags.getFirst(FieldKey.COMPOSER));
						logger.info("Composer: " + track.getComposer());
						
						track.setGenre(audioTags.getFirst(FieldKey.GENRE));
						logger.info("Genre: " + track.getGenre());
						
						track.setTrackTitle(audioTags.getFirst(FieldKey.TITLE));
						logger.info("Title: " + track.getTrackTitle());
						
						track.setTrackNumber(audioTags.getFirst(FieldKey.TRACK));
						logger.info("Track Number: " + track.getTrackNumber());
						
						// Called after all tag fields have been copied onto the track.
						track.buildGuid();
						logger.info("Guid: " + track.getGuidAsString());
					}
	
				} catch (CannotReadException e) {
					logger.error(Utilities.ExceptionLogger(e));
				} catch (IOException e) {
					logger.error(Utilities.ExceptionLogger(e));
				} catch (TagException e) {
					logger.error(Utilities.ExceptionLogger(e));
				} catch (ReadOnlyFileException e) {
					logger.error(Utilities.ExceptionLogger(e));
				} catch (InvalidAudioFrameException e) {
					logger.error(Utilities.ExceptionLogger(e));
				}
				
				
			}
			
		}
		
		// Only a scheduling hint; run returns right after it.
		Thread.yield();
		
		
		
		
	}

}
