/*
 * Runs a live app against MediaServerStandIn servers on loopback addresses and checks what a
 * Synchronizer sends, removes and reports. The tests run in name order and share the first server,
 * its MediaServerStandIn and the music folder. A later test starts from what an earlier one left:
 * after a_ deletes one.wav, only two.wav remains to sync. syncMusicTo fills a Server through a
 * DISCOVERY retrieval and commits it with the music folder. held lists the media files, without
 * the .xml metadata, that a server keeps for this contributor.
 */
package com.welnonix.syncapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.discovery.MMSInfoRetriever;
import com.welnonix.syncapp.managers.SyncManager;
import com.welnonix.syncapp.manifest.information.ManifestInformation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import mediaserver.MediaServerStandIn;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SynchronizerTest {
	private static SyncManager syncManager;
	private static MediaServerStandIn standIn;
	private static Server server;
	private static File music;

	@BeforeClass
	public static void startApp() throws Exception {
		TestApp.start();
		syncManager = SyncApp.getSyncManager();
		music = Files.createTempDirectory("music").toFile();
		TestApp.wav(new File(music, "one.wav"), "One", "Band", "Album", 1, 2);
		TestApp.wav(new File(music, "two.wav"), "Two", "Band", "Album", 2, 3);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(music, "cover.png"));
	}

	private static File[] held(MediaServerStandIn standIn, String folder) {
		// A folder that does not exist yet yields an empty array rather than null, so polling can
		// begin before the first upload.
		File[] files = new File(standIn.contributorFolder(Globals.CONTRIBUTOR_ID), folder).listFiles((dir, name) -> !name.endsWith(".xml"));
		return files == null ? new File[0] : files;
	}

	/** Found as discovery finds it, then set to sync the music folder and applied. */
	private static Server syncMusicTo(String address, int port, String udn) throws Exception {
		Server server = new Server(address, "");
		server.setUDN(udn);
		server.setWebPort(port);
		// Run directly, so the Server has the details discovery would fill in before it is
		// committed.
		new MMSInfoRetriever(server, MMSInfoRetriever.Source.DISCOVERY).run();
		server.setNewShouldSync(true);
		server.addNewOtherLocation(music.getAbsolutePath());
		syncManager.commitServer(server);
		return server;
	}

	@Test
	public void a_theChosenFolderReachesTheServerWithArtAndProgressThenARemovedTrackIsDropped() throws Exception {
		standIn = TestApp.standIn("127.0.0.1", 5006, "5e1ec7ed-0000-4000-8000-000000000003", 50_000_000L, "no-mdns", "true", "model-port", "80",
				"firmware", "6.5", "item-ms", "1500");
		server = syncMusicTo("127.0.0.1", 5006, "5e1ec7ed-0000-4000-8000-000000000003");
		// A one-element array so the lambda can set it; the flag is ORed across polls because the
		// Reading manifest update can be replaced before the files arrive.
		boolean[] sawProcessing = { false };
		TestApp.waitFor(() -> {
			Object update = SyncApp.getFeedbackManager().getLatestUpdateForServer(server);
			sawProcessing[0] |= update instanceof SyncProgressMessage && "Reading manifest".equals(((SyncProgressMessage) update).getAction());
			return held(standIn, "tracks").length == 2 && held(standIn, "art").length == 1;
		}, 60000);
		assertTrue("the server's processing text reached the window", sawProcessing[0]);
		byte[] one = Files.readAllBytes(new File(music, "one.wav").toPath());
		byte[] two = Files.readAllBytes(new File(music, "two.wav").toPath());
		for (File track : held(standIn, "tracks")) {
			byte[] bytes = Files.readAllBytes(track.toPath());
			// Each held track must be a byte-for-byte copy of one of the source files.
			assertTrue(Arrays.equals(bytes, one) || Arrays.equals(bytes, two));
		}

		Files.delete(new File(music, "one.wav").toPath());
		// Deleting the file must make the server drop its copy, leaving two.wav alone.
		TestApp.waitFor(() -> held(standIn, "tracks").length == 1, 60000);
		assertTrue(Arrays.equals(two, Files.readAllBytes(held(standIn, "tracks")[0].toPath())));
	}

	@Test
	public void b_aFullServerIsReportedAndSyncIsSwitchedOff() throws Exception {
		// This server reports 1000 bytes free, and the test expects the music folder not to fit.
		TestApp.standIn("127.0.0.3", 5007, "f0110000-0000-4000-8000-000000000005", 1000L, "no-mdns", "true", "model-port", "8082", "firmware", "6.4");
		Server full = syncMusicTo("127.0.0.3", 5007, "f0110000-0000-4000-8000-000000000005");
		// Sync is switched off by a commit, which builds a new synchronizer holding the error.
		TestApp.waitFor(() -> !full.shouldSync() && syncManager.getSyncerForServer(full.getUDN()) != null
				&& !syncManager.getSyncerForServer(full.getUDN()).getManifestInfos().isEmpty(), 30000);
		Synchronizer syncer = syncManager.getSyncerForServer(full.getUDN());
		assertEquals(ManifestInformation.EXCEEDS_STORAGE_CAPACITY, syncer.getManifestInfos().get(0).getType());
		assertTrue(syncer.isDistressed());
		assertFalse(syncManager.getServerSQLManager().getServerFromDB(full.getUDN()).shouldSync());
	}

	@Test
	public void c_forgetKeepsMyTracksAndStopContributingRemovesThem() throws Exception {
		// Forgetting removes the saved row but leaves the track that a_ sent on the server.
		syncManager.deconfigureServer(server);
		assertFalse(syncManager.getServerSQLManager().getAllServersFromDB().containsKey(server.getUDN()));
		assertEquals(1, held(standIn, "tracks").length);

		server.setNewShouldSync(true);
		syncManager.commitServer(server);
		TestApp.waitFor(() -> syncManager.getSyncerForServer(server.getUDN()).isAlive(), 10000);
		// Stopping contribution, by contrast, has the server delete this contributor's whole
		// folder and also drops the saved row.
		syncManager.stopContributingRemoveContent(server);
		TestApp.waitFor(() -> !standIn.contributorFolder(Globals.CONTRIBUTOR_ID).exists(), 10000);
		assertFalse(syncManager.getServerSQLManager().getAllServersFromDB().containsKey(server.getUDN()));
	}

	@Test
	public void d_aServerBackWithANewIdentityAtTheSameAddressCanTakeOverTheSettings() throws Exception {
		MediaServerStandIn before = TestApp.standIn("127.0.0.2", 5008, "01d00000-0000-4000-8000-000000000006", 50_000_000L, "no-mdns", "true", "model-port", "8083");
		syncMusicTo("127.0.0.2", 5008, "01d00000-0000-4000-8000-000000000006");
		// The old server goes away, and one with a new UDN answers at the same address and port.
		before.stop();
		TestApp.standIn("127.0.0.2", 5008, "0e000000-0000-4000-8000-000000000007", 50_000_000L, "no-mdns", "true", "model-port", "8083");
		Server reborn = new Server("127.0.0.2", "");
		reborn.setUDN("0e000000-0000-4000-8000-000000000007");
		reborn.setWebPort(5008);
		// Each mDNS answer retrieves the server again: the question is asked once.
		new MMSInfoRetriever(reborn, MMSInfoRetriever.Source.DISCOVERY).run();
		new MMSInfoRetriever(reborn, MMSInfoRetriever.Source.DISCOVERY).run();

		// Replace accepts taking over the old server's saved settings.
		TestApp.click("Replace");
		TestApp.waitFor(() -> syncManager.serverHasSyncer("0e000000-0000-4000-8000-000000000007"), 10000);
		Thread.sleep(1000);
		// No second Replace prompt is left showing, so the two retrievals raised a single
		// question.
		assertEquals(null, TestApp.shownButton("Replace"));
		Server saved = syncManager.getServerSQLManager().getServerFromDB("0e000000-0000-4000-8000-000000000007");
		// The folder saved for the old UDN now belongs to the new one, and the old row is gone.
		assertEquals(music.getAbsolutePath(), saved.getOtherFoldersToSync().getFirst());
		assertFalse(syncManager.getServerSQLManager().getAllServersFromDB().containsKey("01d00000-0000-4000-8000-000000000006"));
	}

	@Test
	public void e_aManifestThatCannotBeSentIsReportedAndSyncingResumesLater() throws Exception {
		String udn = "e0000000-0000-4000-8000-000000000009";
		MediaServerStandIn gone = TestApp.standIn("127.0.0.4", 5010, udn, 50_000_000L, "no-mdns", "true", "model-port", "8085", "firmware", "6.4");
		Server server = new Server("127.0.0.4", "");
		server.setUDN(udn);
		server.setWebPort(5010);
		new MMSInfoRetriever(server, MMSInfoRetriever.Source.DISCOVERY).run();
		// The server is committed without sync turned on; sync is switched on directly, and a sync
		// is forced, only after the server has stopped.
		server.addNewOtherLocation(music.getAbsolutePath());
		syncManager.commitServer(server);
		Synchronizer syncer = syncManager.getSyncerForServer(udn);
		TestApp.waitFor(() -> syncer.isAlive() && syncer.getFmManager().getManagerState() == com.welnonix.syncapp.managers.FolderMonitorHelper.FolderMonitorManagerState.MONITORING, 10000);

		// The server stops answering between two checks: every try to send the manifest fails.
		gone.stop();
		server.setShouldSync(true);
		syncer.syncNow();
		// Five failed attempts are expected before the receive error is reported.
		TestApp.waitFor(() -> syncer.getFailedManifestAttempts() == 5, 20000);
		TestApp.waitFor(() -> !syncer.getManifestInfos().isEmpty(), 5000);
		assertEquals(ManifestInformation.MANIFEST_RESPONSE_RECEIVE_ERROR, syncer.getManifestInfos().get(0).getType());

		MediaServerStandIn back = TestApp.standIn("127.0.0.4", 5010, udn, 50_000_000L, "no-mdns", "true", "model-port", "8085", "firmware", "6.4");
		syncer.syncNow();
		// Only two.wav is left after a_, so one track arriving shows that syncing has resumed, and
		// the failure count must be reset.
		TestApp.waitFor(() -> held(back, "tracks").length == 1, 20000);
		assertEquals(0, syncer.getFailedManifestAttempts());
	}
}
