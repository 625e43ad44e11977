/*
 * Starts two MediaServerStandIn servers, one on an IPv4 address and one on an IPv6 address. It
 * lets the app's discovery find them and checks the Server details read from each. Committing the
 * IPv4 server makes the SyncManager build a Synchronizer for it. A retrieval with the SYNCHRONIZER
 * source, run after that server is stopped, then marks the synchronizer not alive.
 */
package com.welnonix.syncapp.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.TestApp;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;

import mediaserver.MediaServerStandIn;

import org.junit.Test;

public class MMSDiscoveryTest {
	private static final String UDN = "d15c0e12-0000-4000-8000-000000000001";
	private static final String IPV6_UDN = "d15c0e12-0000-4000-8000-000000000006";

	@Test
	public void aStandInOnTheLanIsDiscoveredThenWatchedUntilItGoesAway() throws Exception {
		// The storage figure given here is what getStorageFree must report once the server is
		// watched.
		MediaServerStandIn standIn = TestApp.standIn("10.77.0.1", 5005, UDN, 4_000_000L, "model-port", "8081", "firmware", "6.5.2");
		TestApp.standIn("fd77::1", 5006, IPV6_UDN, 4_000_000L, "model-port", "8086");
		TestApp.start();
		TestApp.waitFor(() -> SyncApp.getSyncManager().getServer(UDN) != null, 30000);
		Server server = SyncApp.getSyncManager().getServer(UDN);
		assertEquals("Stand-in 5005", server.getFriendlyName());
		assertEquals("10.77.0.1", server.getIpAddress());
		assertEquals("6.5.2", server.getFirmwareVersion().toString());
		assertEquals("mp3|flac|m4a|wav|aif|aiff", server.getSupportedFormatsAsString());
		// One that resolves with an IPv6 address alone is reached at it too.
		TestApp.waitFor(() -> SyncApp.getSyncManager().getServer(IPV6_UDN) != null, 30000);
		// The expected address is the uncompressed IPv6 form inside brackets.
		assertEquals("[fd77:0:0:0:0:0:0:1]", SyncApp.getSyncManager().getServer(IPV6_UDN).getIpAddress());

		// Saved, it is watched: online while it answers, offline once it is gone.
		SyncApp.getSyncManager().commitServer(server);
		Synchronizer syncer = SyncApp.getSyncManager().getSyncerForServer(UDN);
		TestApp.waitFor(syncer::isAlive, 10000);
		assertEquals(4_000_000L, server.getStorageFree());
		standIn.stop();
		// Run directly on this thread, so its result is in place before the assertion below.
		new MMSInfoRetriever(server, syncer, MMSInfoRetriever.Source.SYNCHRONIZER).run();
		assertFalse(syncer.isAlive());
	}
}
