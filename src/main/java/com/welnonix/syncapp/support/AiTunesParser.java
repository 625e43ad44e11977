/*
 * Reads an iTunes library XML file with a SAX handler and stores its tracks and playlists through
 * an SQL manager. parse wraps the inner handler's parse, logging errors and posting status lines
 * unless testing. The handler reads the file as a stream: each value element is matched to the key
 * text read just before it, fields fill a pending track or playlist, and that object is written
 * when its dict closes or the next one starts. A "Playlists" key switches it from track handling
 * to playlist handling and flushes the pending track batch. In test mode it reads a given file and
 * writes only to the tester's SQL manager, and only when runDB is set.
 */
package com.welnonix.syncapp.support;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.AiTunesManager;
import com.welnonix.syncapp.syncables.AiTunesPlaylist;
import com.welnonix.syncapp.syncables.AiTunesTrack;
import com.welnonix.syncapp.testers.AiTunesParseTester;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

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

public class AiTunesParser {
    
    private AiTunesManager iTunesManager;
    private XMLParser xmlParser;
    private boolean isTesting = false;
    private boolean runDB = false;
    private File fileToTest = null;
    private Logger aipLogger = Logger.getLogger(this.getClass());
    
    String itunesLibrary;
    
    /**
     * Application constructor: the library path comes from Globals and every row goes to the
     * manager's SQL manager.
     */
    public AiTunesParser(AiTunesManager aiTunesManager) {
        this.iTunesManager = aiTunesManager;
        xmlParser = new XMLParser();
    }
    
    /**
     * Test constructor: iTunesManager stays null, which works because every manager call in the
     * handler sits behind a !isTesting check.
     */
    public AiTunesParser(boolean isTesting, File fileToTest, boolean runDB) {
        this.isTesting = isTesting;
        this.fileToTest = fileToTest;
        this.runDB = runDB;
        xmlParser = new XMLParser();
    }
    
    /**
     * Runs one parse of the library. Errors raised while reading are caught and logged inside
     * XMLParser.parse, so the catches here see only failures while setting up the SAX factory and
     * parser. Each status update has its own try, so a failing update cannot stop the parse.
     */
    public void parse() {
	    try {
		    aipLogger.info("Parsing iTunes library...");
		    try {
			    if (!isTesting)
				    SyncApp.getMainWindow().statusUpdate("Parsing iTunes library...");
		    } catch (Exception e) {}
		    xmlParser.parse();
		    aipLogger.info("Parsed iTunes library");
		    try {
			    if (!isTesting)
				    SyncApp.getMainWindow().statusUpdate("Parsed iTunes library");
		    } catch (Exception e) {}
	    } catch (SAXException e) {
		    aipLogger.error(Utilities.ExceptionLogger(e));
	    } catch (ParserConfigurationException e) {
		    aipLogger.error(Utilities.ExceptionLogger(e));
	    } catch (FactoryConfigurationError e) {
		    aipLogger.error(Utilities.ExceptionLogger(e));
	    } catch (IOException e) {
		    aipLogger.error(Utilities.ExceptionLogger(e));
	    }
    }
    
    /**
     * SAX handler whose callbacks share state: current_tag is the name of the element last opened,
     * prev_val is the text gathered before it opened, and tempVal is the text of the open element.
     */
    private class XMLParser extends DefaultHandler {
	    /**
	     * Plist element names, compared case-insensitively with qName.
	     */
	    private static final String QNAMETYPEARRAY = "array";
	    private static final String QNAMETYPEDATE = "date";
	    private static final String QNAMETYPEDICT = "dict";
	    private static final String QNAMETYPEINTEGER = "integer";
	    private static final String QNAMETYPEKEY = "key";
	    private static final String QNAMETYPESTRING = "string";

	    /**
	     * Key texts matched against prev_val to decide which field the following value element
	     * fills.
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

	    /**
	     * Boolean keys are followed by an empty true element, so only the element name is checked,
	     * never its text.
	     */
	    private static final String CURRENTTAGTRUE = "true";
	    private static final String CURRENTTAGSTRING = "string";

	    private static final String CHARPLAYLISTS = "Playlists";

	    private String current_tag;
	    private String prev_val;
	    private String trackid;

	    private StringBuilder tempVal = new StringBuilder();

	    private AiTunesTrack tempTrack;
	    private AiTunesPlaylist tempPlaylist;

	    /**
	     * Set when any array opens while no playlist dict is open; from then on every track branch
	     * in endElement is skipped, since each one requires it to be false.
	     */
	    private boolean isParentArray = false;
	    /**
	     * Switched on by the "Playlists" key in characters and never switched off, so everything
	     * after that key is read as playlist data.
	     */
	    private boolean isPlaylists = false;
	    /**
	     * Depth of open dicts in the playlists section: 1 is a playlist's own dict, 2 an entry in
	     * its item list. It changes only while isPlaylists is true.
	     */
	    private int dictLevels = 0;

	    private Logger logger = Logger.getLogger(this.getClass());

	    /**
	     * Builds a non-validating SAX parser and feeds it the library file with this object as the
	     * handler. Factory and parser setup errors reach the caller. Any exception while reading,
	     * including a missing file, is logged here and the method returns normally, keeping any
	     * rows already written.
	     */
	    public void parse() throws SAXException, ParserConfigurationException, FactoryConfigurationError, IOException {
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    factory.setValidating(false);
		    // Turns off fetching the DTD named in the DOCTYPE and XML Schema validation. These are
		    // Xerces feature names, and setFeature throws if the underlying parser does not
		    // recognise one.
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    factory.setFeature("http://apache.org/xml/features/validation/schema", false);
		    // Do not resolve external entities from the library file
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    SAXParser saxParser = factory.newSAXParser();
		    logger.info("Trying to parse iTunes library");
		    try {
			    File file = null;
			    // Normal runs read the copy at Globals.TEMP_ITUNES_LIB_LOC; test runs read
			    // fileToTest.
			    if (!isTesting) {
				    logger.debug("AIP:XP:P:" + Globals.TEMP_ITUNES_LIB_LOC);
				    file = new File(Globals.TEMP_ITUNES_LIB_LOC);
			    } else file = fileToTest;
			    // BOMInputStream strips a leading byte order mark so the XML prolog is the first
			    // thing the parser sees.
			    // Closing the reader closes the streams under it, whether or not the parse succeeds.
			    try (InputStreamReader reader = new InputStreamReader(new BOMInputStream(new FileInputStream(file)), "UTF-8")) {
				    InputSource is = new InputSource(reader);
				    // When a character stream is present, SAX ignores this encoding, because the
				    // reader already decodes UTF-8.
				    is.setEncoding("UTF-8");
				    saxParser.parse(is, this);
			    }
			    logger.info("Successfully parsed iTunes library");
			    try {
				    if (!isTesting)
					    SyncApp.getMainWindow().statusUpdate("Successfully parsed iTunes library");
			    } catch (Exception e) {
				    logger.error(Utilities.ExceptionLogger(e));
			    }
		    } catch (Exception e) {
			    logger.error(Utilities.ExceptionLogger(e));
		    }
	    }

	    /**
	     * Moves the text gathered so far into prev_val before clearing the buffer, so a value
	     * element sees the key just before it: for <key>Name</key><string>Song</string>, the
	     * string element starts with prev_val "Name". This holds only when no text lies between
	     * the key's end and the value's start.
	     */
	    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		    current_tag = qName.trim();
		    prev_val = tempVal.toString();
		    tempVal.setLength(0);
		    // Arrays are tested first, so an array start never counts toward dictLevels.
		    if (qName.equalsIgnoreCase(QNAMETYPEARRAY) && dictLevels == 0) {
			    isParentArray = true;
		    } else if (qName.equalsIgnoreCase(QNAMETYPEDICT) && isPlaylists) {
			    // Every dict start in the playlists section deepens the count; only depth 1, a new
			    // playlist, needs work.
			    dictLevels++;
			    switch (dictLevels) {
				    case 1:
					    // A new playlist dict opening means the previous playlist is complete, so
					    // it is stored now. The last playlist has no successor and is stored when
					    // the playlists array closes.
					    if (tempPlaylist != null) {
						    logger.info("Previous playlist 2 " + tempPlaylist.getName() + " with " + tempPlaylist.getTrackCount() + " tracks");
						    // Only playlists with distinguished kind 0 that are not the master
						    // list are stored; all others are parsed and dropped.
						    if (tempPlaylist.getDistinguishedKind() == 0 && !tempPlaylist.isMaster()) {
							    if (!isTesting) iTunesManager.getSQLManager().addiTunesPlaylistToDB(tempPlaylist);
							    else {
								    if (runDB) AiTunesParseTester.getSQLManager().addiTunesPlaylistToDB(tempPlaylist);
							    }
						    }
					    }
					    tempPlaylist = new AiTunesPlaylist();
				    break;
			    }
		    }
	    }

	    public void characters(char[] ch, int start, int length) throws SAXException {
		    // SAX may split one text node into several calls, so every chunk is accumulated;
		    // startElement starts each element's text afresh.
		    tempVal.append(ch, start, length);
		    // The key "Playlists" marks the switch from the tracks section to the playlists
		    // section; pending track rows are flushed as a batch first.
		    if (current_tag.equalsIgnoreCase(QNAMETYPEKEY) && CHARPLAYLISTS.equalsIgnoreCase(tempVal.toString())) {
			    isPlaylists = true;
			    prev_val = "";
			    if (!isTesting) iTunesManager.getSQLManager().runBatch(true, false);
		    }
	    }

	    /**
	     * Runs at each element end with the element's full text in currentValue. The library ID
	     * and music folder are read in either section. In normal runs the art path built below
	     * reads both back from the manager, so they must come before the tracks.
	     */
	    public void endElement(String uri, String localName, String qName) throws SAXException {
		    String currentValue = tempVal.toString();
		    if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALLIBRARYPERSISTENTID)) {
			    if (!isTesting) iTunesManager.setLibraryPersistentID(currentValue);
		    } else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALMUSICFOLDER) && !isTesting) iTunesManager.setLibraryRoot(currentValue);
		    // Track section: a key "Track ID" starts a pending track, the values after it fill the
		    // track, and a closing dict writes it.
		    if (!isPlaylists) {
			    if (qName.equalsIgnoreCase(QNAMETYPEDICT) && !isParentArray) {
				    // Dicts that close with no pending track, or with a track that has no ID, are
				    // skipped, such as the enclosing Tracks dict. Clearing tempTrack after each
				    // write keeps an outer dict's close from writing the last track twice.
				    if (tempTrack != null && tempTrack.getTrackID() != null) {
					    logger.info("Processing " + tempTrack.getOrigFileLoc());
					    // Syncable tracks get an art cache path built from the last three
					    // characters of the true persistent ID, each read as one hex digit and
					    // written as two decimal digits. For an ID ending in "3A7": '7' gives
					    // "07", 'A' gives "10" and '3' gives "03". The ID needs at least three
					    // characters, all hex digits, or the indexing or parseInt throws.
					    if (tempTrack.isSyncable()) {
						    if (Globals.DEBUG) logger.info("Track is local, determining art location");
						    char[] persistentID = tempTrack.getTruePersistentID().toCharArray();
						    int lastDigit = Integer.parseInt(String.valueOf(persistentID[persistentID.length - 1]), 16);
						    String lastFolder = (lastDigit < 0x0A) ? String.format("0%d", lastDigit) : String.valueOf(lastDigit);
						    int secondLastDigit = Integer.parseInt(String.valueOf(persistentID[persistentID.length - 2]), 16);
						    String secondLastFolder = (secondLastDigit < 0x0A) ? String.format("0%d", secondLastDigit) : String.valueOf(secondLastDigit);
						    int thirdLastDigit = Integer.parseInt(String.valueOf(persistentID[persistentID.length - 3]), 16);
						    String thirdLastFolder = (thirdLastDigit < 0x0A) ? String.format("0%d", thirdLastDigit) : String.valueOf(thirdLastDigit);
						    // The path is the library root, "Album Artwork", "Cache", the library
						    // persistent ID, then the last, second-last and third-last folders.
						    // The file name is the library ID, a hyphen, the true persistent ID
						    // and ".itc". Test runs have no manager to read the root from, so they
						    // store the CURRENTTAGSTRING constant instead.
						    if (!isTesting) {
							    StringBuilder artLoc = new StringBuilder();
							    artLoc.append(iTunesManager.getLibraryRoot());
							    artLoc.append(Globals.SEPARATOR);
							    artLoc.append("Album Artwork");
							    artLoc.append(Globals.SEPARATOR);
							    artLoc.append("Cache");
							    artLoc.append(Globals.SEPARATOR);
							    artLoc.append(iTunesManager.getLibraryPersistentID());
							    artLoc.append(Globals.SEPARATOR);
							    artLoc.append(lastFolder);
							    artLoc.append(Globals.SEPARATOR);
							    artLoc.append(secondLastFolder);
							    artLoc.append(Globals.SEPARATOR);
							    artLoc.append(thirdLastFolder);
							    artLoc.append(Globals.SEPARATOR);
							    artLoc.append(iTunesManager.getLibraryPersistentID());
							    artLoc.append('-');
							    artLoc.append(tempTrack.getTruePersistentID());
							    artLoc.append(".itc");
							    String art = artLoc.toString();
							    tempTrack.setArtLoc(art);
						    } else tempTrack.setArtLoc(CURRENTTAGSTRING);
					    }
					    if (Globals.DEBUG || isTesting) logger.info("Processed " + tempTrack.getFileLoc());
					    if (!isTesting)
						    iTunesManager.getSQLManager().addiTunesTrackToDB(tempTrack);
					    else {
						    if (runDB)
							    AiTunesParseTester.getSQLManager().addiTunesTrackToDB(tempTrack);
					    }
					    tempTrack = null;
				    }
			    } else if (qName.equalsIgnoreCase(QNAMETYPEKEY) && !isParentArray) {
				    // The text "Track ID" in a key element creates the pending track, and the
				    // integer after it supplies the ID. The value branches below call tempTrack
				    // directly, so they rely on this key having opened the track first.
				    if (currentValue.equalsIgnoreCase(PREVVALTRACKID)) tempTrack = new AiTunesTrack();
			    } else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTRACKID) && !isParentArray) {
				    trackid = currentValue;
				    tempTrack.setTrackID(trackid);
			    } else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALNAME) && !isParentArray) tempTrack.setTrackTitle(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALARTIST) && !isParentArray) tempTrack.setArtist(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALALBUM) && !isParentArray) tempTrack.setAlbum(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALALBUMARTIST) && !isParentArray) tempTrack.setAlbumArtist(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALCOMPOSER) && !isParentArray) tempTrack.setComposer(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPEDATE) && prev_val.equalsIgnoreCase(PREVVALDATEMODIFIED) && !isParentArray) tempTrack.setFileTimeUTC(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALGENRE) && !isParentArray) tempTrack.setGenre(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALLOCATION) && !isParentArray) {
				    tempTrack.setFileLoc(currentValue);
				    tempTrack.setOrigFileLoc(currentValue);
			    } else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALSIZE) && !isParentArray) tempTrack.setFileSize(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTOTALTIME) && !isParentArray) tempTrack.setTrackTime(Long.parseLong(currentValue) * 10000);
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTRACKNUMBER) && !isParentArray) tempTrack.setTrackNumber(currentValue);
			    else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALPROTECTED) && !isParentArray) tempTrack.setDrm(true);
			    else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALDISABLED) && !isParentArray) tempTrack.setDisabled(true);
			    else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALCOMPILATION) && !isParentArray) tempTrack.setCompilation(true);
			    else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALPODCAST) && !isParentArray) tempTrack.setPodcast(true);
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALBITRATE) && !isParentArray) tempTrack.setBitRate(Long.parseLong(currentValue));
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALSAMPLERATE) && !isParentArray) tempTrack.setSampleRate(Integer.parseInt(currentValue));
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALPERSISTENTID) && !isParentArray) tempTrack.setPersistentID("AC" + currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALYEAR) && !isParentArray) tempTrack.setYear(Integer.parseInt(currentValue));
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALTRACKTYPE) && !isParentArray) {
				    // Any track type other than "file", in any case, marks the track as cloud.
				    tempTrack.setCloud(!currentValue.equalsIgnoreCase("file"));
				    tempTrack.setTrackType(currentValue);
			    } else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALHASVIDEO) && !isParentArray) tempTrack.setIsVideo(true);
		    } else if (isPlaylists) {
			    // Balances the increment in startElement, returning to 0 when a playlist's own
			    // dict closes.
			    if (qName.equalsIgnoreCase(QNAMETYPEDICT)) dictLevels--;
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALNAME)) tempPlaylist.setName(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALDISTINGUISHEDKIND)) tempPlaylist.setDistinguishedKind(Integer.parseInt(currentValue));
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALPLAYLISTID)) tempPlaylist.setPlaylistId(Integer.parseInt(currentValue));
			    else if (qName.equalsIgnoreCase(QNAMETYPESTRING) && prev_val.equalsIgnoreCase(PREVVALPLAYLISTPERSISTENTID)) tempPlaylist.setPlaylistPersId(currentValue);
			    else if (qName.equalsIgnoreCase(QNAMETYPEINTEGER) && prev_val.equalsIgnoreCase(PREVVALTRACKID)) tempPlaylist.addTrackId(currentValue);
			    else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALMASTER)) tempPlaylist.setMaster(true);
			    else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALVISIBLE)) tempPlaylist.setVisible(true);
			    else if (current_tag.equalsIgnoreCase(CURRENTTAGTRUE) && prev_val.equalsIgnoreCase(PREVVALALLITEMS)) tempPlaylist.setAllItems(true);
			    else if (qName.equalsIgnoreCase(QNAMETYPEARRAY) && dictLevels == 0) {
				    if (tempPlaylist != null) {
					    logger.info("Previous playlist 1 " + tempPlaylist.getName() + " with " + tempPlaylist.getTrackCount() + " tracks");
					    if (tempPlaylist.getDistinguishedKind() == 0 && !tempPlaylist.isMaster()) {
						    if (!isTesting) iTunesManager.getSQLManager().addiTunesPlaylistToDB(tempPlaylist);
						    else {
							    if (runDB) AiTunesParseTester.getSQLManager().addiTunesPlaylistToDB(tempPlaylist);
						    }
					    }
				    }
			    }
		    }
	    }
    }
}
