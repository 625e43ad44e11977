/*
 * Watches a temp folder of WAV, MP3, AIFF, image and M3U files through a saved Server's folder
 * list. It checks what the folder monitor writes to that server's own SQLite database, whose name
 * is built from the UDN. Tests run in name order and share the folder and the database, so each
 * builds on the files the one before left. query swallows every error and returns what it has
 * read, so before the database exists the waitFor conditions simply stay false.
 */
package com.welnonix.syncapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FolderMonitorManagerTest {
	private static final String UDN = "f01de400-0000-4000-8000-000000000004";
	private static File music;

	@BeforeClass
	public static void monitorAFolder() throws Exception {
		TestApp.start();
		// The apostrophe in the folder name is part of every stored path.
		music = Files.createTempDirectory("it's music").toFile();
		TestApp.wav(new File(music, "a.wav"), "Alpha", "Band", "Record", 1, 3);
		TestApp.wav(new File(music, "b.wav"), "Beta", "Band", "Record", 2, 2);
		TestApp.untaggedMp3(new File(music, "untagged.mp3"), 40);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(music, "cover.png"));
		// The playlist names one entry relatively and one by absolute path; both must resolve,
		// giving two playlist rows.
		Files.write(new File(music, "list.m3u").toPath(), ("#EXTM3U\na.wav\n" + new File(music, "b.wav").getAbsolutePath() + "\n").getBytes());

		Server server = new Server("127.0.0.1", "");
		server.setUDN(UDN);
		server.setWebPort(9);
		server.addNewOtherLocation(music.getAbsolutePath());
		SyncApp.getSyncManager().commitServer(server);
	}

	private static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + String.format(Globals.FOLDER_DATABASE_PATTERN, UDN));
			 ResultSet results = connection.createStatement().executeQuery(sql)) {
			while (results.next()) rows.add(results.getString(1));
		} catch (Exception e) {
			// not created yet
		}
		return rows;
	}

	private static String titles() throws Exception {
		return String.join(",", query("select tracktitle from manifestfoldertracks order by tracktitle"));
	}

	@Test
	public void a_firstCrawlStoresTracksArtAndPlaylist() throws Exception {
		// Three titles are expected: the untagged MP3's title sorts first and joins as nothing,
		// hence the leading comma.
		TestApp.waitFor(() -> { try { return titles().equals(",Alpha,Beta"); } catch (Exception e) { return false; } }, 20000);
		// Three seconds, in 100 ns units (the RIFF size, headers and tags included, over the byte rate).
		long duration = Long.parseLong(query("select tracktime from manifestfoldertracks where tracktitle='Alpha'").get(0));
		// The tolerance of 150000 units is 15 ms.
		assertEquals(30000000, duration, 150000);
		assertEquals("[cover.png]", query("select filename from manifestfoldertracksart").toString());
		// The playlist is stored under its file name without the .m3u extension.
		assertEquals("[list]", query("select name from manifestfolderplaylists").toString());
		assertEquals("2", query("select count(*) from manifestfolderplaylisttracks").get(0));
	}

	@Test
	public void b_addedRetaggedAndDeletedFilesAreFollowed() throws Exception {
		TestApp.wav(new File(music, "c.wav"), "Gamma", "Band", "Record", 3, 1);
		TestApp.wav(new File(music, "a.wav"), "Alpha Live", "Band", "Record", 1, 3);
		Files.delete(new File(music, "b.wav").toPath());
		// The playlist is rewritten to hold c.wav alone, so its row count must drop to 1 once the
		// change is seen.
		Files.write(new File(music, "list.m3u").toPath(), "c.wav\n".getBytes());
		TestApp.waitFor(() -> { try { return titles().equals(",Alpha Live,Gamma"); } catch (Exception e) { return false; } }, 40000);
		TestApp.waitFor(() -> { try { return query("select count(*) from manifestfolderplaylisttracks").get(0).equals("1"); } catch (Exception e) { return false; } }, 5000);
	}

	@Test
	public void c_anAiffFileAt22050HzKeepsItsTrueDuration() throws Exception {
		TestApp.aiff(new File(music, "Paper Boat.aiff"), 22050, 2, "TIT2", "Paper Boat");
		TestApp.waitFor(() -> { try { return titles().contains("Paper Boat"); } catch (Exception e) { return false; } }, 40000);
		// Exactly two seconds in 100 ns units, matched with no tolerance.
		assertEquals("[20000000]", query("select tracktime from manifestfoldertracks where tracktitle='Paper Boat'").toString());
	}

	@Test
	public void d_aNewMonitorIsNotReadyToSyncBeforeItsFirstCrawlHasAThread() throws Exception {
		Synchronizer syncer = SyncApp.getSyncManager().getSyncerForServer(UDN);
		ScheduledThreadPoolExecutor pool = syncer.getThreadPool();
		// Every core thread of the synchronizer's pool is taken by a task blocked on this latch,
		// so the new monitor's first crawl has no thread to start on.
		CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < pool.getCorePoolSize(); i++) {
			pool.execute(() -> { try { release.await(); } catch (InterruptedException e) { } });
		}
		TestApp.waitFor(() -> pool.getActiveCount() == pool.getCorePoolSize(), 5000);
		FolderMonitorManager monitor = new FolderMonitorManager(syncer);
		try {
			// With no thread free, the monitor must report PROCESSING rather than be counted as
			// ready.
			assertEquals(FolderMonitorHelper.FolderMonitorManagerState.PROCESSING, monitor.getManagerState());
			// Catching up (as a sync does) replaces the pending crawl, whose permit it takes over.
			monitor.catchUp();
			assertFalse(monitor.delayedProcessing.isCancelled());
		} finally {
			// Stopping the monitor and then releasing the latch frees the shared pool for the
			// later tests.
			monitor.stop();
			release.countDown();
		}
	}

	@Test
	public void e_id3v24TagsPastALongFrameAndPlainPathsWithPlusOrPercentAreRead() throws Exception {
		// A 200-character artist name, built from an array of NUL characters replaced by x, makes
		// a long frame that the later frames follow.
		String artist = new String(new char[200]).replace('\0', 'x');
		File aiff = TestApp.aiff(new File(music, "50% Long.aiff"), 8000, 1, "TPE1", artist, "TIT2", "Long Notes");
		// The WAV carries both INFO tags and ID3 frames, and the ID3 title is the one expected in
		// the database; its + sign, like the % in the AIFF name, must survive the absolute paths
		// written to sums.m3u.
		File wav = TestApp.wav(new File(music, "1+1.wav"), "Info Title", "Band", "Record", 4, 1, "TPE1", artist, "TALB", "", "TIT2", "Id3 Title");
		Files.write(new File(music, "sums.m3u").toPath(), (aiff.getAbsolutePath() + "\n" + wav.getAbsolutePath() + "\n").getBytes());
		TestApp.waitFor(() -> { try { return titles().contains("Long Notes") && titles().contains("Id3 Title"); } catch (Exception e) { return false; } }, 40000);
		assertEquals("[" + artist + ", " + artist + "]", query("select artist from manifestfoldertracks where tracktitle in ('Long Notes', 'Id3 Title')").toString());
		TestApp.waitFor(() -> { try { return query("select count(*) from manifestfolderplaylisttracks t join manifestfolderplaylists p on t.playlistsyncid = p.syncid where p.name = 'sums'").get(0).equals("2"); } catch (Exception e) { return false; } }, 20000);
	}
}
