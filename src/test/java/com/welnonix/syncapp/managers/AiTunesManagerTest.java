/*
 * Builds a small iTunes XML library of three WAV files in a temp folder and points the app at it
 * through the location override file. It checks what the iTunes manager stores in the SQLite
 * database and what it sends to a server. The tests share the library file, the database and the
 * running app, and run in name order. Each later test starts from what the earlier one left: a_
 * sees one Road Trip track, b_ rewrites the library to two, and c_ and d_ rely on that count.
 */
package com.welnonix.syncapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.discovery.MMSInfoRetriever;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.ui.controls.JCheckBoxAC;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import mediaserver.MediaServerStandIn;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AiTunesManagerTest {
	private static File music;
	private static File library;
	private static AiTunesManager manager;

	@BeforeClass
	public static void findTheLibrary() throws Exception {
		TestApp.home();
		new File(Globals.DATA_FOLDER).mkdirs();
		// The space in the folder name makes every Location URL carry an encoded %20, which the
		// stored fileloc must not keep.
		music = Files.createTempDirectory("my music").toFile();
		TestApp.wav(new File(music, "one.wav"), "One", "Band", "Album", 1, 1);
		TestApp.wav(new File(music, "two song.wav"), "Two", "Band", "Album", 2, 1);
		TestApp.wav(new File(music, "three.wav"), "Three", "Band", "Album", 3, 1);
		library = new File(music, "iTunes Music Library.xml");
		writeLibrary(101);
		// The override file holds the library's path and is written before start, so the manager
		// reads this library.
		Files.write(new File(Globals.ITUNES_LOCATION_OVERRIDE).toPath(), library.getAbsolutePath().getBytes());
		TestApp.start();
		manager = SyncApp.getiTunesManager();
	}

	/**
	 * Size is the real file length, and the Persistent ID is the fixed prefix followed by the
	 * track ID, so track 102 gets 00000000000001102, the name the art assertion expects.
	 */
	private static String track(int id, String title, String file) {
		return "<key>" + id + "</key><dict><key>Track ID</key><integer>" + id + "</integer><key>Name</key><string>" + title
				+ "</string><key>Artist</key><string>Band</string><key>Album</key><string>Album</string><key>Size</key><integer>"
				+ new File(music, file).length() + "</integer><key>Total Time</key><integer>1000</integer><key>Persistent ID</key><string>00000000000001"
				+ id + "</string><key>Track Type</key><string>File</string><key>Location</key><string>" + location(file) + "</string></dict>";
	}

	/** As iTunes writes it: file://localhost/ and the path URL-encoded. */
	private static String location(String file) {
		return "file://localhost" + new File(music, file).toURI().getRawPath();
	}

	/**
	 * Playlist ID is the name's length and the persistent ID is the hex of its hash code, so
	 * Library (7), Music (5) and Road Trip (9) stay distinct; extra carries the Master or
	 * Distinguished Kind keys that mark the two built-in lists.
	 */
	private static String playlist(String name, String extra, int... ids) {
		StringBuilder items = new StringBuilder();
		for (int id : ids) items.append("<dict><key>Track ID</key><integer>").append(id).append("</integer></dict>");
		return "<dict><key>Name</key><string>" + name + "</string>" + extra + "<key>Playlist ID</key><integer>" + name.length()
				+ "</integer><key>Playlist Persistent ID</key><string>" + Integer.toHexString(name.hashCode())
				+ "</string><key>All Items</key><true/><key>Playlist Items</key><array>" + items + "</array></dict>";
	}

	/**
	 * roadTrip lists the track IDs placed in the Road Trip playlist; the library itself always
	 * holds tracks 101 to 103, and both built-in playlists hold all three.
	 */
	private static void writeLibrary(int... roadTrip) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Major Version</key><integer>1</integer>"
				+ "<key>Music Folder</key><string>" + location("") + "</string><key>Library Persistent ID</key><string>ABCDEF0123456789</string>"
				+ "<key>Tracks</key><dict>" + track(101, "One", "one.wav") + track(102, "Two", "two song.wav") + track(103, "Three", "three.wav")
				+ "</dict><key>Playlists</key><array>" + playlist("Library", "<key>Master</key><true/>", 101, 102, 103)
				+ playlist("Music", "<key>Distinguished Kind</key><integer>4</integer>", 101, 102, 103) + playlist("Road Trip", "", roadTrip)
				+ "</array></dict></plist>";
		Files.write(library.toPath(), xml.getBytes());
	}

	private static ArrayList<String> playlists() {
		ArrayList<String> names = new ArrayList<>();
		for (JCheckBoxAC box : manager.getAvailablePlaylistCheckboxes()) names.add(box.getPlaylist().getName());
		return names;
	}

	/**
	 * Opens a new connection on each call and returns the first column of the first result row.
	 */
	private static String query(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + Globals.DATABASE);
			 ResultSet row = connection.createStatement().executeQuery(sql)) {
			row.next();
			return row.getString(1);
		}
	}

	@Test
	public void a_theLibraryIsFoundParsedAndItsOwnPlaylistsListed() throws Exception {
		TestApp.waitFor(() -> manager.getSyncersCanSync(), 20000);
		// Only Road Trip is offered: the Master library and the Distinguished Kind Music list are
		// expected to be left out.
		assertEquals(Arrays.asList("Road Trip"), playlists());
		assertEquals("1", query("select count(*) from manifestitunesplaylisttracks"));
		assertEquals(new File(music, "two song.wav").getAbsolutePath(), query("select fileloc from manifestitunestracks where tracktitle='Two'"));
		assertEquals("wav", query("select fileext from manifestitunestracks where tracktitle='Two'"));
		// Art is looked for under the library's art cache, named by the whole persistent ID.
		assertTrue(query("select artloc from manifestitunestracks where tracktitle='Two'").endsWith("/02/00/01/ABCDEF0123456789-00000000000001102.itc"));
	}

	@Test
	public void b_aChangedLibraryIsParsedAgain() throws Exception {
		// The rewrite adds track 102 to Road Trip; the manager must notice the changed file and
		// parse it again, which brings the row count to 2.
		writeLibrary(101, 102);
		TestApp.waitFor(() -> { try { return query("select count(*) from manifestitunesplaylisttracks").equals("2"); } catch (Exception e) { return false; } }, 40000);
	}

	@Test
	public void c_onlyTheSelectedPlaylistsTracksReachTheServer() throws Exception {
		MediaServerStandIn standIn = TestApp.standIn("127.0.0.1", 5009, "17e50000-0000-4000-8000-000000000008", 50_000_000L, "no-mdns", "true",
				"model-port", "8084", "firmware", "6.4");
		// Filled in by a retrieval with the DISCOVERY source, as discovery would fill it, before
		// being set to sync.
		Server server = new Server("127.0.0.1", "");
		server.setUDN("17e50000-0000-4000-8000-000000000008");
		server.setWebPort(5009);
		new MMSInfoRetriever(server, MMSInfoRetriever.Source.DISCOVERY).run();
		server.setNewShouldSync(true);
		server.setNewSyncType(Server.ITUNES_SYNC_TYPE.SELECTED_PLAYLISTS);
		// The first checkbox is Road Trip, which after b_ holds tracks 101 and 102, so One and Two
		// are the tracks expected on the server.
		server.setNewPlaylistsToSync(new ArrayList<>(Arrays.asList(manager.getAvailablePlaylistCheckboxes().get(0).getPlaylist().getSyncId().toString())));
		SyncApp.getSyncManager().commitServer(server);

		File tracks = new File(standIn.contributorFolder(Globals.CONTRIBUTOR_ID), "tracks");
		TestApp.waitFor(() -> tracks.list((dir, name) -> name.endsWith(".audio")) != null && tracks.list((dir, name) -> name.endsWith(".audio")).length == 2, 30000);
		// Gives the metadata .xml files written beside the .audio files time to appear before they
		// are read.
		Thread.sleep(1000);
		ArrayList<String> names = new ArrayList<>();
		for (File held : tracks.listFiles((dir, name) -> name.endsWith(".xml"))) {
			String metadata = new String(Files.readAllBytes(held.toPath()));
			names.add(metadata.replaceAll("(?s).*Name=\"([^\"]*)\".*", "$1"));
		}
		names.sort(null);
		assertEquals(Arrays.asList("One", "Two"), names);
	}

	@Test
	public void d_aTrackTitledPlaylistsAndTextInPiecesAreParsedWhole() throws Exception {
		// A character reference ends one characters() call, as a parser's buffer boundary does.
		String xml = new String(Files.readAllBytes(library.toPath()));
		// Renaming Two to Playlists puts a top-level key word into a string value, and the
		// character references split the Track ID key and the 103 value across several text
		// callbacks; both must still parse whole.
		Files.write(library.toPath(), xml.replace(">Two<", ">Playlists<").replace("<key>Track ID</key><integer>103</integer>", "<key>Track&#32;ID</key><integer>10&#51;</integer>").getBytes());
		TestApp.waitFor(() -> { try { return query("select count(*) from manifestitunestracks where tracktitle='Playlists'").equals("1"); } catch (Exception e) { return false; } }, 40000);
		assertEquals("Three", query("select tracktitle from manifestitunestracks where trackid='103'"));
		// Road Trip is unchanged since b_, so its row count stays 2.
		assertEquals("2", query("select count(*) from manifestitunesplaylisttracks"));
	}
}
