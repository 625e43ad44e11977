/*
 * Walks a fixed folder recursively and logs what can be read from each audio and image file.
 * Images are opened with ImageIO to log their size and dimensions. Audio files are read with
 * jaudiotagger: header values, file data and tags are copied into an AFolderMonitorTrack, each
 * value is logged, and a GUID is built when tags exist. Read failures are logged per file and the
 * walk continues.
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
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class FolderTrackTest {
	
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
	private static String testDir = "/Volumes/Music/Test Media/Compilation/Buenos Aires Late/";
	/**
	 * Registered under AiffParser's class, so these lines carry that logger name and follow its
	 * log settings.
	 */
	private static Logger logger = Logger.getLogger(AiffParser.class); 
	
	public static void main (String[] args) {
		//Configure Logger
		ConsoleAppender appender = new ConsoleAppender();
		PatternLayout patternLayout = new PatternLayout(LOG_PATTERN);
		appender.setLayout(patternLayout);
		appender.setEncoding("UTF-8");
		appender.setThreshold(Level.ALL);
		appender.activateOptions();
		Logger.getRootLogger().addAppender(appender);

		logger.debug("AFP:START");
		// Extensions are lowercase and matched by exact suffix, so Song.mp3 is listed but Song.MP3
		// is not.
		String[] audioExtensions = {"aif", "aifc", "aiff", "au", "flac", "m4a", "m4b", "m4p", "mp2", "mp3", "mpa", "rmi", "snd", "wav", "wma" };
		String[] imgExtensions = {"jpg", "jpeg", "png", "itc", "itc2" };
		
		// ArrayUtils.addAll merges both lists into one filter, and true makes the listing recurse
		// into subfolders.
		for (File i : FileUtils.listFiles(new File(testDir), ArrayUtils.addAll(audioExtensions, imgExtensions) , true)) {
			// getExtension returns the text after the last dot, so cover.jpg gives jpg; the two
			// lists share no entry, so each file takes at most one branch.
			if (Arrays.asList(imgExtensions).contains(FilenameUtils.getExtension(i.getName()))) {
				try {
					logger.info("");
					logger.info(i.getAbsolutePath());
					// ImageIO.read returns null when no installed reader handles the format, and
					// the log then reports no image reader.
					BufferedImage img = ImageIO.read(i);
					logger.info("size: " + i.length() + (img == null ? ", no image reader" : ", height: " + img.getHeight() + ", width: " + img.getWidth()));
					
				} catch (IOException e) {
					logger.error(Utilities.ExceptionLogger(e));
				}
			} else if (Arrays.asList(audioExtensions).contains(FilenameUtils.getExtension(i.getName()))) {
				try {
					AFolderMonitorTrack test = new AFolderMonitorTrack();
	            	AudioFile f = AudioFileIO.read(i);
	            	AudioHeader h = f.getAudioHeader();
	            	test.setBitRate(h.getBitRateAsNumber());
	            	test.setFileLoc(i.getAbsolutePath());
	            	test.setFileExt(FilenameUtils.getExtension(i.getName()));
	            	test.setFileSize(i.length());
	            	// lastModified is formatted in GMT and the space is swapped for T, giving
	            	// yyyy-MM-ddTHH:mm:ss with no zone suffix.
	            	SimpleDateFormat dateSDF = new SimpleDateFormat();
	            	dateSDF.applyPattern("yyyy-MM-dd HH:mm:ss");
	            	dateSDF.setTimeZone(TimeZone.getTimeZone("GMT"));
	            	test.setFileTimeUTC(dateSDF.format(new Date(i.lastModified())).replace(" ", "T"));
	            	test.setSampleRate(h.getSampleRateAsNumber());
	            	// getTrackLength is in seconds, and multiplying by a long gives microseconds
	            	// without int overflow: 3000 s becomes 3,000,000,000, above int's limit.
	            	test.setTrackTime(h.getTrackLength() * 1000000L);
	            	logger.info("");
	            	logger.info(test.getFileLoc());
	            	logger.info("fileExtension: " + test.getFileExt());
	            	logger.info("trackLen: " + test.getTrackTime());
	            	logger.info("Bit Rate: " + test.getBitRate());
	            	logger.info("Sample Rate: " + test.getSampleRate());
	            	logger.info("Track Time: " + test.getTrackTime());
	            	logger.info("File Size: " + test.getFileSize());
	            	logger.info("File Time UTC: " + test.getFileTimeUTC());
	            	//================================================================================================
	            	// Set the tag data
	            	//================================================================================================
	            	Tag t = f.getTag();
	            	// Files with no tag, or no tag fields, get no tag data and no GUID.
	            	if (t != null && t.getFieldCount() > 0) {
	            		//populate tag data.
	            		test.setAlbum(t.getFirst(FieldKey.ALBUM));
	            		logger.info("Album: " + test.getAlbum());
	            		test.setAlbumArtist(t.getFirst(FieldKey.ALBUM_ARTIST));
	            		logger.info("Album Artist: " + test.getAlbumArtist());
	            		test.setArtist(t.getFirst(FieldKey.ARTIST));
	            		logger.info("Artist: " + test.getArtist());
	            		test.setComposer(t.getFirst(FieldKey.COMPOSER));
	            		logger.info("Composer: " + test.getComposer());
	            		test.setGenre(t.getFirst(FieldKey.GENRE));
	            		logger.info("Genre: " + test.getGenre());
	            		test.setTrackTitle(t.getFirst(FieldKey.TITLE));
	            		logger.info("Title: " + test.getTrackTitle());
	            		test.setTrackNumber(t.getFirst(FieldKey.TRACK));
	            		logger.info("Track Number: " + test.getTrackNumber());
	            		// Only the exact value 1 marks a compilation; 0, true or an empty field
	            		// all give false.
	            		test.setCompilation("1".equals(t.getFirst(FieldKey.IS_COMPILATION)));
	            		// The GUID is built only after the tag fields are set, so untagged files
	            		// log no GUID.
	            		test.buildGuid();
	            		logger.info("Guid: " + test.getGuidAsString());
	            	}
				} catch (CannotReadException e) {
					// Each read failure is logged and the loop moves on to the next file.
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
		
		logger.debug("AFP:FINISH");
	}
	
}
