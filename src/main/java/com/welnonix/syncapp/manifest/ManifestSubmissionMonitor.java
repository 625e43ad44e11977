/*
 * Polls a server's JSON settings model while the synchronizer is submitting a manifest, and
 * forwards this contributor's progress to the UI. Each pass fetches the model and looks for the
 * Contributors entry whose Id matches Globals.CONTRIBUTOR_ID. It reads that entry's activeSync
 * text and counts and sends a SyncProgressMessage through the feedback manager. Polling repeats
 * every 2 s, or 10 s after a non-200 response. It stops when syncState leaves SUBMITTING_MANIFEST,
 * when the thread is interrupted, or when the entry has no activeSyncText.
 */
package com.welnonix.syncapp.manifest;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.FeedbackManager;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.SyncProgressMessage;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Runnable worker task responsible for monitoring the execution status of a manifest submission
 * for the given server in the specified synchronizer.
 */
public class ManifestSubmissionMonitor implements Runnable {
    /**
     * The %s is filled with the server's IP address only; no port is added.
     */
    private static final String STATUS_ENDPOINT_FORMAT = "http://%s/MirageCfg/jsonModel?t=ContentMediaSettingsModel";
    private Logger logger = Logger.getLogger(getClass());
    private Server server;
    private Synchronizer synchronizer;
    private FeedbackManager feedbackManager = SyncApp.getFeedbackManager();
    private String serverEndpoint = null;
    private CloseableHttpClient client = null;

    public ManifestSubmissionMonitor(Server server, Synchronizer synchronizer) {
        this.server = server;
        this.synchronizer = synchronizer;
        this.serverEndpoint = String.format(STATUS_ENDPOINT_FORMAT, this.server.getIpAddress());
        // Connect, socket and connection-pool waits are each capped at 15 s, so one hung request
        // cannot stall polling for longer than that.
        this.client = Utilities.getDefaultHttpClientBuilder().setDefaultRequestConfig(Utilities.getDefaultHttpRequestConfigBuilder().setConnectTimeout(15000).setSocketTimeout(15000).setConnectionRequestTimeout(15000).build()).build();
    }

    /**
     * While the synchronizer is submitting a manifest, continuously query the status endpoint of the configured
     * server
     */
    @Override
    public void run() {
        // Some simple variables to make the loop more durable, and help dive into common error
        // conditions in the processing loop
        final int BASE_DELAY = 2000, FAILURE_DELAY = 10000;
        int delay = BASE_DELAY;
        HttpEntity httpEntity;
        Header contentEncoding;
        String entityContent;
        Gson gson = new Gson();
        int totalItems;
        int processedItems;

        while (this.synchronizer.syncState == Synchronizer.SYNCHRONIZER_STATE.SUBMITTING_MANIFEST
            && !Thread.currentThread().isInterrupted()) {
            // The delay is reset on every pass, so one non-200 response slows only the next wait.
            delay = BASE_DELAY;
            JsonObject myInfo = null;
            JsonArray contributors;

            try {
                HttpGet request = new HttpGet(serverEndpoint);
                logger.debug(request.toString());
                CloseableHttpResponse response = client.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                switch (responseCode) {
                case HttpStatus.SC_OK:
                    httpEntity = response.getEntity();
                    contentEncoding = httpEntity.getContentEncoding();
                    // Uses the charset named in the Content-Encoding header if there is one, and
                    // otherwise UTF-8.
                    entityContent = EntityUtils.toString(
                        httpEntity, contentEncoding == null ? "UTF-8" : contentEncoding.getValue());
                    EntityUtils.consumeQuietly(httpEntity);
                    response.close();

                    // If the body is not an object, or has no Contributors array, an exception is
                    // thrown, caught below and logged, and polling retries after the base delay.
                    contributors = gson.fromJson(entityContent, JsonElement.class)
                            .getAsJsonObject().getAsJsonArray("Contributors");
                    myInfo = null;
                    // IDs are compared as parsed UUIDs rather than as strings, so case differences
                    // in the hex digits still match; an unparsable Id throws and is handled like
                    // any other failure.
                    UUID uidToSearch = UUID.fromString(Globals.CONTRIBUTOR_ID);
                    UUID uidInServerList;
                    for (JsonElement elem : contributors) {
                        JsonObject contributor = elem.getAsJsonObject();
                        JsonElement id = contributor.get("Id");
                        if (id != null) {
                            uidInServerList = UUID.fromString(id.getAsString());
                            if (uidInServerList.equals(uidToSearch)) {
                                myInfo = contributor;
                                logger.info(String.format("Found contributor for status on %s (%s)...",
                                    this.server.getIpAddress(), this.server.getUDN()));
                                break;
                            }
                        }
                    }

                    // This break only leaves the switch, so the loop sleeps and polls again.
                    if (myInfo == null) {
                        logger.warn(String.format("Contributor not present for status on %s (%s)...",
                            this.server.getIpAddress(), this.server.getUDN()));
                        break;
                    }

                    // These fields represent the syncing status of the contributor associated with the
                    // manifests.
                    JsonElement activeSyncText = myInfo.get("activeSyncText");
                    JsonElement activeSyncProcessedItem = myInfo.get("activeSyncProcessedItem");
                    JsonElement activeSyncTotalItems = myInfo.get("activeSyncTotalItems");
                    String statusMessage = null;
                    if (activeSyncText != null) {
                        statusMessage = activeSyncText.getAsString();
                    }

                    // A missing activeSyncText ends the thread for good, unlike an empty one,
                    // which only skips the UI update.
                    if (statusMessage == null) {
                        logger.error(String.format("Manifest status monitoring thread for %s (%s) should never have been started, bailing",
                            this.server.getIpAddress(), this.server.getUDN()));
                        return;
                    }

                    // Missing counts default to 0, so text without counts is reported as 0/0.
                    if (activeSyncProcessedItem != null) {
                        processedItems = activeSyncProcessedItem.getAsInt();
                    } else {
                        processedItems = 0;
                    }

                    if (activeSyncTotalItems != null) {
                        totalItems = activeSyncTotalItems.getAsInt();
                    } else {
                        totalItems = 0;
                    }

                    // An empty status is logged and the next poll follows; the UI gets no update.
                    if (statusMessage.isEmpty()) {
                        logger.info(String.format("Received empty manifest processing state from %s (%s)",
                            this.server.getIpAddress(), this.server.getUDN()));
                        break;
                    } else {
                        logger.info(String.format("Received manifest processing state %s (%d/%d) from %s (%s)",
                            statusMessage, processedItems, totalItems, this.server.getIpAddress(), this.server.getUDN()));
                        this.feedbackManager.sendUpdateToUI(this.server,
                            new SyncProgressMessage(processedItems, totalItems,
                            "Waiting for manifest response from server...", statusMessage));
                    }
                    break;
                default:
                    // Any status other than 200 makes the next wait 10 s instead of 2 s.
                    delay = FAILURE_DELAY;
                    response.close();
                    break;
                }
            } catch (Exception e) {
                // Any failure during the request or the parsing is logged, and the loop goes on
                // after the usual sleep.
                logger.error(String.format("ManifestSubissionMonitor:UHE:%s",
                    Utilities.ExceptionLogger(e)));
            } finally {
                try {
                    // Runs after every pass, and also on the return above, so even the bail-out
                    // waits one delay before the thread ends.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread here, since catching
                    // InterruptedException clears the flag that the loop condition checks.
                    return;
                }
            }
        }
    }
}
