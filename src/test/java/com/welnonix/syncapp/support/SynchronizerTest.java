package com.welnonix.syncapp.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.discovery.MMSInfoRetriever;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import mediaserver.MediaServerStandIn;

import org.junit.Test;

public class SynchronizerTest {

	private static File[] held(MediaServerStandIn standIn, String folder, String suffix) {
		File[] files = new File(standIn.contributorFolder(Globals.CONTRIBUTOR_ID), folder).listFiles((dir, name) -> name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	@Test
	public void aMonitoredFolderIsSyncedToTheServerWithItsArt() throws Exception {
		MediaServerStandIn standIn = TestApp.standIn("127.0.0.1", 5006, "5e1ec7ed-0000-4000-8000-000000000003", 50_000_000L, "no-mdns", "true", "model-port", "80");
		TestApp.start();
		File music = Files.createTempDirectory("music").toFile();
		File one = TestApp.wav(new File(music, "one.wav"), "One", "Band", "Album", 1, 2);
		File two = TestApp.wav(new File(music, "two.wav"), "Two", "Band", "Album", 2, 3);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(music, "cover.png"));

		Server server = new Server("127.0.0.1", "");
		server.setUDN("5e1ec7ed-0000-4000-8000-000000000003");
		server.setWebPort(5006);
		new MMSInfoRetriever(server, MMSInfoRetriever.Source.DISCOVERY).run();
		server.setNewShouldSync(true);
		server.addNewOtherLocation(music.getAbsolutePath());
		SyncApp.getSyncManager().commitServer(server);

		TestApp.waitFor(() -> held(standIn, "tracks", ".audio").length == 2 && held(standIn, "art", "").length == 1, 60000);
		byte[][] sent = { Files.readAllBytes(one.toPath()), Files.readAllBytes(two.toPath()) };
		for (File track : held(standIn, "tracks", ".audio")) {
			byte[] bytes = Files.readAllBytes(track.toPath());
			assertEquals(true, java.util.Arrays.equals(bytes, sent[0]) || java.util.Arrays.equals(bytes, sent[1]));
		}
	}
}
