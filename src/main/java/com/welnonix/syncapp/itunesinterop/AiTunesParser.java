/*
 * Reads an iTunes library plist with a SAX handler and stores its tracks and playlists through
 * SQLManager. parse() opens the database, builds the tables and starts a transaction, then lets
 * XMLParser stream the file on the same thread. Between callbacks the handler keeps the text of
 * the last key, so the value element after it knows which field it fills. A track is stored when
 * its dict closes, and a playlist is stored when the next playlist dict opens or the playlists
 * array closes. In a test run the file and database come from the caller, and the calls to the
 * manager and main window are skipped, while the finally block still flushes, ends and closes the
 * database work.
 */
package com.welnonix.syncapp.itunesinterop;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.AiTunesManager;
import com.welnonix.syncapp.managers.SQLManager;
import com.welnonix.syncapp.strings.Localizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.itunesprogress.iTunesGeneralMessage;
import com.welnonix.syncapp.support.itunesprogress.iTunesProgressMessage;
import com.welnonix.syncapp.syncables.AiTunesPlaylist;
import com.welnonix.syncapp.syncables.AiTunesTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AiTunesParser implements IParseiTunes {
	String itunesLibrary;
	private XMLParser xmlParser;
	private AiTunesManager iTunesManager;
	private SQLManager sqlManager;
	/**
	 * In test mode iTunesManager stays null and the file comes from fileToTest, so every call on
	 * the manager or the main window is guarded by this flag.
	 */
	private boolean isTesting = false;
	private File fileToTest = null;
	/**
	 * Counts finished tracks in the current run; it is reset at the start of parse and shown in
	 * each progress message.
	 */
	private int tracksProcessed = 0;
	
	private Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Constructor for a real run: the library file is read from Globals.TEMP_ITUNES_LIB_LOC and
	 * the database comes from the manager.
	 */
	public AiTunesParser(AiTunesManager manager) {
		// create an AiTunes Parser reference.
		iTunesManager = manager;
		sqlManager = manager.getSQLManager();
		xmlParser = new XMLParser();
		
	}
	
	/**
	 * Test constructor: iTunesManager stays null, and the caller supplies the file and an
	 * SQLManager it has already opened, since parse skips open() when testing.
	 */
	public AiTunesParser(boolean testing, File file, SQLManager manager) {
		isTesting = testing;
		fileToTest = file;
		sqlManager = manager;
		xmlParser = new XMLParser();
	}
	
	@Override
	public void parse() {
		// parse the iTunes library using an XMLParser.
		try {			
			logger.info("Opening database...");
			// A test run works on the database its caller opened.
			if (!isTesting) sqlManager.open();				
			// The tables are built and a transaction begun before any SAX callback, because the
			// handler adds tracks and playlists as soon as it meets them.
			sqlManager.buildiTunesTables();
			sqlManager.beginTransaction();
			logger.info("Parsing iTunes library...");
			tracksProcessed = 0;
			// A failure to update the main window is swallowed so that it can't abort the parse.
			try {
				if (!isTesting)
					SyncApp.getMainWindow().statusUpdate("Parsing iTunes library...");
			} catch (Exception ex) { }
			// Errors while reading or parsing the file are logged inside XMLParser.parse and don't
			// reach the catches below, so the completion message is still sent; errors from parser
			// setup and from the database calls above do reach them.
			xmlParser.parse();
			logger.info("Parsed iTunes library");
			iTunesGeneralMessage generalmessage = new iTunesGeneralMessage(iTunesProgressMessage.iTunesProgressMessageType.iTunesLibraryData, Localizer.getString(Localizer.StringResourceId.iTunesParseCompleted));
			if (!isTesting) iTunesManager.sendStatusToUi(generalmessage);
			try {
				if (!isTesting)
					SyncApp.getMainWindow().statusUpdate("Parsed iTunes library");
			} catch (Exception ex) { } 
		} catch (SAXException ex) {
			logger.error(Utilities.ExceptionLogger(ex));
		} catch (ParserConfigurationException ex) {
			logger.error(Utilities.ExceptionLogger(ex));
		} catch (FactoryConfigurationError ex) {
			logger.error(Utilities.ExceptionLogger(ex));
		} catch (IOException ex) {
			logger.error(Utilities.ExceptionLogger(ex));
		} catch (SQLException ex) {
			logger.error(Utilities.ExceptionLogger(ex));
		} finally {
			// Runs whether or not parsing failed: the remaining batch is flushed, then the
			// transaction is ended and the connection closed, also in a test run where the caller
			// opened it.
			sqlManager.runBatch(false, true);
			try {
				sqlManager.endTransaction();
			} catch (SQLException ex) {
				logger.error(Utilities.ExceptionLogger(ex));
			}
			sqlManager.closeQuietly();
		}
	}
	
	/**
	 * SAX handler that rebuilds tracks and playlists from the plist's key/value pairs; its fields
	 * carry state from one callback to the next and are not reset by parse().
	 */
	private class XMLParser extends DefaultHandler {
		/**
		 * Plist element names, compared with qName ignoring case.
		 */
		private static final String QNAMETYPEARRAY = "array";
		private static final String QNAMETYPEDATE = "date";
		private static final String QNAMETYPEDICT = "dict";
		private static final String QNAMETYPEINTEGER = "integer";
		private static final String QNAMETYPEKEY = "key";
		private static final String QNAMETYPESTRING = "string";
		
		/**
		 * Key names whose following value is read, compared ignoring case with prev_val.
		 */
		private static final String PREVVALALBUM = "Album";
		private static final String PREVVALALBUMARTIST = "Album Artist";
		private static final String PREVVALALLITEMS = "All Items";
		private static final String PREVVALARTIST = "Artist";
		private static final String PREVVALBITRATE = "Bit Rate";
		private static final String PREVVALCOMPILATION = "Compilation";
		private static final String PREVVALCOMPOSER = "Composer";
		private static final String PREVVALDATEMODIFIED = "Date Modified";
		private static final String PREVVALDISABLED = "Disabled";
		private static final String PREVVALDISTINGUISHEDKIND = "Distinguished Kind";
		private static final String PREVVALGENRE = "Genre";
		private static final String PREVVALHASVIDEO = "Has Video";
		private static final String PREVVALLIBRARYPERSISTENTID = "Library Persistent ID";
		private static final String PREVVALLOCATION = "Location";
		private static final String PREVVALMASTER = "Master";
		private static final String PREVVALMUSICFOLDER = "Music Folder";
		private static final String PREVVALNAME = "Name";
		private static final String PREVVALPERSISTENTID = "Persistent ID";
		private static final String PREVVALPLAYLISTID = "Playlist ID";
		private static final String PREVVALPLAYLISTPERSISTENTID = "Playlist Persistent ID";
		private static final String PREVVALPODCAST = "Podcast";
		private static final String PREVVALPROTECTED = "Protected";
		private static final String PREVVALSAMPLERATE = "Sample Rate";
		private static final String PREVVALSIZE = "Size";
		private static final String PREVVALTOTALTIME = "Total Time";
		private static final String PREVVALTRACKID = "Track ID";
		private static final String PREVVALTRACKNUMBER = "Track Number";
		private static final String PREVVALTRACKTYPE = "Track Type";
		private static final String PREVVALVISIBLE = "Visible";
		private static final String PREVVALYEAR = "Year";
		
		private static final String CURRENTTAGTRUE = "true";
		private static final String CURRENTTAGSTRING = "string";
		
		private static final String CHARPLAYLISTS = "Playlists";
		
		/**
		 * current_tag is the element last opened; prev_val is the text gathered before it opened,
		 * which for a key directly followed by its value is the key name, e.g. "Artist" when
		 * <string> opens right after <key>Artist</key>.
		 */
		private String current_tag, prev_val;
		/**
		 * Text of the element being read, cleared at each element start.
		 */
		private StringBuilder tempVal = new StringBuilder();
		private String trackid;
		private AiTunesTrack tempTrack;
		private AiTunesPlaylist tempPlaylist;
		/**
		 * Set when an array opens while dictLevels is 0, as it always is before the playlists
		 * section; it is never cleared, and every track branch in endElement needs it false.
		 */
		private boolean isParentArray = false;
		/**
		 * Turned on by the Playlists key and never turned off; it switches endElement from track
		 * handling to playlist handling.
		 */
		private boolean isPlaylists = false;
		/**
		 * Depth of dicts in the playlists section: depth 1 is a playlist and deeper dicts hold its
		 * Track ID entries; it is counted only once isPlaylists is set.
		 */
		private int dictLevels = 0;
		
		private Logger logger = Logger.getLogger(this.getClass());
		
		/**
		 * Uses a non-validating parser that loads no external DTD and does no schema validation;
		 * the input is the library copy at Globals.TEMP_ITUNES_LIB_LOC or, in a test, fileToTest.
		 */
		public void parse() throws SAXException, ParserConfigurationException, FactoryConfigurationError, IOException {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://apache.org/xml/features/validation/schema", false);
			// never resolve external entities from the library file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			logger.info("Trying to parse iTunes library");
			// Any failure from here on, opening or parsing the file included, is logged and
			// swallowed, so the caller goes on to end the transaction with whatever was stored.
			try {
				File in = null;
				if (!isTesting) {
					logger.debug("AIP:XP:P:" + Globals.TEMP_ITUNES_LIB_LOC);
					in = new File(Globals.TEMP_ITUNES_LIB_LOC);
				} else {
					in = fileToTest;
				}
				// BOMInputStream strips a leading byte order mark, which would otherwise make the
				// parser reject the document before its first element. Closing the reader closes
				// the streams under it.
				try (InputStreamReader isr = new InputStreamReader(new BOMInputStream(new FileInputStream(in)), "UTF-8")) {
					InputSource is = new InputSource(isr);
					is.setEncoding("UTF-8");
					// Every callback below runs on this thread before parse returns, so the
					// database work done in them falls inside the transaction begun by the outer
					// parse().
					saxParser.parse(is, this);
				}
				logger.info("Successfully parsed iTunes library");
				try {
					if (!isTesting)
						SyncApp.getMainWindow().statusUpdate("Successfully parsed iTunes library");
				} catch (Exception ex) {
					logger.error(Utilities.ExceptionLogger(ex));
				}
			} catch (Exception ex) {
				logger.error(Utilities.ExceptionLogger(ex));
			}
			
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			current_tag = qName.trim();
			// The text gathered so far becomes prev_val before it is cleared; after
			// <key>Name</key><string> it is "Name", which the string's endElement then matches.
			prev_val = tempVal.toString();
			tempVal.setLength(0);
			if (qName.equalsIgnoreCase(QNAMETYPEARRAY) && dictLevels == 0) {
				isParentArray = true;
			} else if (qName.equalsIgnoreCase(QNAMETYPEDICT) && isPlaylists) {
				dictLevels++;
				switch(dictLevels) {
					case 1:
						// if this already exists, pass it to the SQLManager
						if (tempPlaylist != null) {
							logger.info("Previous playlist 2 " + tempPlaylist.getName() + " with " + tempPlaylist.getTrackCount() + " tracks");
							if (tempPlaylist.getDistinguishedKind() == 0 && !tempPlaylist.isMaster()
									&& (!isTesting || sqlManager != null)) {
								sqlManager.addiTunesPlaylistToDB(tempPlaylist);
							}
						}
						tempPlaylist = new AiTunesPlaylist();
						break;
					default:
						break;
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text is accumulated across calls, since SAX can deliver it in several pieces;
			// startElement starts each element's text afresh.
			tempVal.append(ch, start, length);
			// A key equal to "Playlists", ignoring case, marks the start of the playlists
			// section and flushes the pending track batch.
			if (current_tag.equalsIgnoreCase(QNAMETYPEKEY) && CHARPLAYLISTS.equalsIgnoreCase(tempVal.toString())) {
				isPlaylists = true;
				prev_val = "";
				if (!isTesting)
					sqlManager.runBatch(true, false);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// value is this element's own text, while prev_val still holds the key that came
			// before it.
			String value = tempVal.toString();
			// These two keys are matched in either section and must come before any syncable
			// track, since the art path reads them back from iTunesManager.
			if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALLIBRARYPERSISTENTID)) {
				if (!isTesting)
					iTunesManager.setLibraryPersistentID(value);
			} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALMUSICFOLDER)) {
				if (!isTesting)
					iTunesManager.setLibraryRoot(value);
			}
			// Track section: each track is built field by field from the key/value pairs of its
			// dict and stored when that dict closes.
			if (!isPlaylists) {
				// A closing dict with a track in progress finishes it; closing outer dicts find
				// tempTrack null and do nothing.
				if (qName.equalsIgnoreCase(QNAMETYPEDICT) && !isParentArray) {
					if (tempTrack != null) {
						// A track with no Track ID is not stored and stays in tempTrack until the
						// next Track ID key replaces it.
						if (tempTrack.getTrackID() != null) {
							String processing = tempTrack.getOrigFileLoc();
							if (processing != null) {
								if (processing.length() > 0) {
									logger.info("Processing " + tempTrack.getOrigFileLoc());
								}
							}
							// Only syncable tracks get an art location, but every track with an ID
							// is stored.
							if (tempTrack.isSyncable()) {
								// time to determine the actual location
								if (Globals.DEBUG) {
									logger.info("Track is local, determining art location");
								}
								// The art path uses the last three hex digits of the persistent
								// ID, each as a two-digit decimal folder name; for an ID ending in
								// "A3F", lastFolder is "15", secondLastFolder is "03" and thirdLastFolder is "10". A non-hex
								// character throws NumberFormatException.
								char[] persistentID = tempTrack.getTruePersistentID().toCharArray();
								// lastFolder is the last hex char of the ID, as a two-digit decimal
								String lastFolder = "";
								int lastDigit = Integer.parseInt(String.valueOf(persistentID[persistentID.length - 1]), 16);
								// Values below 10 get a leading zero so that every folder name has
								// two digits; 10 to 15 already do.
								if (lastDigit < 10) {
									lastFolder = String.format("0%d", lastDigit);
								} else {
									lastFolder = String.valueOf(lastDigit);
								}
								// secondLastFolder is the penultimate hex char of the ID
								String secondLastFolder = "";
								int secondLastDigit = Integer.parseInt(String.valueOf(persistentID[persistentID.length - 2]), 16);
								if (secondLastDigit < 10) {
									secondLastFolder = String.format("0%d", secondLastDigit);
								} else {
									secondLastFolder = String.valueOf(secondLastDigit);
								}
								// thirdLastFolder is the antepenultimate hex char of the ID
								String thirdLastFolder = "";
								int thirdLastDigit = Integer.parseInt(String.valueOf(persistentID[persistentID.length - 3]), 16);
								if (thirdLastDigit < 10) {
									thirdLastFolder = String.format("0%d", thirdLastDigit);
								} else {
									thirdLastFolder = String.valueOf(thirdLastDigit);
								}
								// construct the artwork cache file location
								if (!isTesting) {
									// The path is library root, Album Artwork, Cache, library ID,
									// the three folders, then libraryID-trackID.itc, joined with
									// Globals.SEPARATOR; for an ID ending in "A3F" the folder part
									// is 15, 03, 10.
									StringBuilder artPathBuilder = new StringBuilder();
									artPathBuilder.append(iTunesManager.getLibraryRoot());
									artPathBuilder.append(Globals.SEPARATOR);
									artPathBuilder.append("Album Artwork");
									artPathBuilder.append(Globals.SEPARATOR);
									artPathBuilder.append("Cache");
									artPathBuilder.append(Globals.SEPARATOR);
									artPathBuilder.append(iTunesManager.getLibraryPersistentID());
									artPathBuilder.append(Globals.SEPARATOR);
									artPathBuilder.append(lastFolder);
									artPathBuilder.append(Globals.SEPARATOR);
									artPathBuilder.append(secondLastFolder);
									artPathBuilder.append(Globals.SEPARATOR);
									artPathBuilder.append(thirdLastFolder);
									artPathBuilder.append(Globals.SEPARATOR);
									artPathBuilder.append(iTunesManager.getLibraryPersistentID());
									artPathBuilder.append("-");
									artPathBuilder.append(tempTrack.getTruePersistentID());
									artPathBuilder.append(".itc");
									String artLoc = artPathBuilder.toString();
									tempTrack.setArtLoc(artLoc);						
								} else {
									// A test run has no manager to supply a root or library ID, so
									// the literal "string" is set.
									tempTrack.setArtLoc("string");
								}
						}
							if (Globals.DEBUG || isTesting)
							{
								logger.info("Processed " + tempTrack.getFileLoc());
							}
							// Counts every finished track, stored or not, for the progress text,
							// e.g. "Track 3, Hello".
							tracksProcessed++;
							iTunesGeneralMessage generalmessage = new iTunesGeneralMessage(iTunesProgressMessage.iTunesProgressMessageType.iTunesLibraryData, String.format("Track %d, %s", tracksProcessed, tempTrack.getTrackTitle()));
							if (!isTesting) iTunesManager.sendStatusToUi(generalmessage);
							// In a test run the track is stored only if an SQLManager was given.
							if (!isTesting)
								sqlManager.addiTunesTrackToDB(tempTrack);
							else if (isTesting && sqlManager != null)
								sqlManager.addiTunesTrackToDB(tempTrack);
							// Cleared so that the closing tags of the enclosing dicts don't store
							// this track again.
							tempTrack = null;
						}
					}
					// parse to track info
				} else if (qName.equalsIgnoreCase(QNAMETYPEKEY) && !isParentArray) {
					// check if it's a new track, nothing else.
					if (value.equalsIgnoreCase(PREVVALTRACKID)) {
						// new track, wipe previous tempTrack and create a new one
						tempTrack = new AiTunesTrack();
					}
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTRACKID) && !isParentArray) {
					// This branch and the ones below pair the value element's type with the key in
					// prev_val, e.g. <integer> after "Track ID", and all of them write into the
					// track opened by that key.
					trackid = value;
					tempTrack.setTrackID(trackid);
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALNAME) && !isParentArray) {
					tempTrack.setTrackTitle(value);
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALARTIST) && !isParentArray) {
					tempTrack.setArtist(value);
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALALBUM) && !isParentArray) {
					tempTrack.setAlbum(value);
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALALBUMARTIST) && !isParentArray) {
					tempTrack.setAlbumArtist(value);
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALCOMPOSER) && !isParentArray) {
					tempTrack.setComposer(value);
				} else if (qName.equalsIgnoreCase(QNAMETYPEDATE) && prev_val.equalsIgnoreCase(PREVVALDATEMODIFIED) && !isParentArray) {
					tempTrack.setFileTimeUTC(value);
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALGENRE) && !isParentArray) {
					tempTrack.setGenre(value);
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALLOCATION) && !isParentArray) {
					tempTrack.setFileLoc(value);
					tempTrack.setOrigFileLoc(value);
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALSIZE) && !isParentArray) {
					tempTrack.setFileSize(value);
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTOTALTIME) && !isParentArray) {
					// The stored time is the parsed value times 10000, e.g. 245000 becomes
					// 2450000000; a non-numeric value throws NumberFormatException, which leaves
					// the handler and ends the parse in XMLParser.parse's catch, as it does for
					// every integer parse here.
					tempTrack.setTrackTime(Long.parseLong(value) * 10000);
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTRACKNUMBER) && !isParentArray) {
					tempTrack.setTrackNumber(value);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALPROTECTED) && !isParentArray) {
					tempTrack.setDrm(true);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALDISABLED) && !isParentArray) {
					tempTrack.setDisabled(true);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALCOMPILATION) && !isParentArray) {
					tempTrack.setCompilation(true);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALPODCAST) && !isParentArray) {
					tempTrack.setPodcast(true);
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALBITRATE) && !isParentArray) {
					tempTrack.setBitRate(Long.parseLong(value));
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALSAMPLERATE) && !isParentArray) {
					tempTrack.setSampleRate(Integer.parseInt(value));
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALPERSISTENTID) && !isParentArray) {
					tempTrack.setPersistentID("AC" + value); // getTruePersistentID drops the prefix
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALYEAR) && !isParentArray) {
					tempTrack.setYear(Integer.parseInt(value));
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALTRACKTYPE) && !isParentArray) {
					// Any Track Type other than "file", ignoring case, marks the track as cloud.
					tempTrack.setCloud(!value.equalsIgnoreCase("file"));
					tempTrack.setTrackType(value);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALHASVIDEO) && !isParentArray) {
					tempTrack.setIsVideo(true);
				}
			} else if (isPlaylists) {
				if (qName.equalsIgnoreCase(QNAMETYPEDICT)) {
					// Each closing dict lowers the depth that startElement raised, so the array
					// end below sees 0 when the Playlists array itself closes.
					dictLevels--;
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALNAME)) {
					tempPlaylist.setName(value);
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALDISTINGUISHEDKIND)) {
					tempPlaylist.setDistinguishedKind(Integer.parseInt(value));
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALPLAYLISTID)) {
					tempPlaylist.setPlaylistId(Integer.parseInt(value));
				} else if (qName.equalsIgnoreCase(CURRENTTAGSTRING) && prev_val.equalsIgnoreCase(PREVVALPLAYLISTPERSISTENTID)) {
					tempPlaylist.setPlaylistPersId(value);
				} else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTRACKID)) {
					// One track ID is added for each item dict of the playlist.
					tempPlaylist.addTrackId(value);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALMASTER)) {
					tempPlaylist.setMaster(true);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALVISIBLE)) {
					tempPlaylist.setVisible(true);
				} else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALALLITEMS)) {
					tempPlaylist.setAllItems(true);
				} else if (qName.equalsIgnoreCase(QNAMETYPEARRAY) && dictLevels == 0) {
					if (tempPlaylist != null) {
						logger.info("Previous playlist 1 " + tempPlaylist.getName() + " with " + tempPlaylist.getTrackCount() + " tracks");
						if (tempPlaylist.getDistinguishedKind() == 0 && !tempPlaylist.isMaster()) {
						   if (isTesting && sqlManager == null)
							   return;
						   sqlManager.addiTunesPlaylistToDB(tempPlaylist);
						}
					}
				}
			}
		}
	}
	
	
}
