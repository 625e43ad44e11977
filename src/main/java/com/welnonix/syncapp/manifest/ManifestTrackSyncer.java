/*
 * Uploads queued audio tracks, one at a time, to a server's manifestSync web endpoint, as a
 * Runnable worker. Each pass takes one "type:id" entry from the shared ManifestSyncState queue
 * under its lock and loads the track from the iTunes or folder-monitor database. It then PUTs the
 * audio with Base64 XML metadata and art headers, and sends the art in a second PUT when the
 * server answers 205. Progress goes to the UI through the FeedbackManager, and the shared counters
 * are updated under the same lock. A 413 response marks the server out of storage and ends the
 * loop; other failures are logged and the loop moves on to the next entry.
 */
package com.welnonix.syncapp.manifest;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.exceptions.ServerOutOfStorageException;
import com.welnonix.syncapp.managers.FeedbackManager;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.SyncProgressMessage;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;
import com.welnonix.syncapp.syncables.ITrack;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Works through the queue until it is empty, the thread is interrupted, or the server reports it
 * is out of storage.
 */
public class ManifestTrackSyncer implements Runnable {

    //instance variables
    private Logger logger = Logger.getLogger(this.getClass());
    /**
     * Target server; it supplies the IP address, web port and UDN used in the URLs and log lines.
     */
    private Server server;
    /**
     * Supplies the database managers, the shared sync state and the out-of-storage flag.
     */
    private Synchronizer synchronizer;
    private FeedbackManager feedbackManager = SyncApp.getFeedbackManager();
    /**
     * Taken from the synchronizer at construction; it holds the queue, the lock, the counters and
     * the totals read below.
     */
    private ManifestSyncState syncState;
    /**
     * Built once per syncer and reused for every request this instance makes.
     */
    private CloseableHttpClient httpClient = Utilities.getDefaultHttpClientBuilder().build();

    //constructor
    public ManifestTrackSyncer(Server server, Synchronizer synchronizer) {
        this.server = server;
        this.synchronizer = synchronizer;
        // The synchronizer must already have its syncer state in place, since it is captured here
        // and not looked up again.
        this.syncState = this.synchronizer.getSyncerState();
    }

    //METHODS
    @Override
    public void run() {
        // Passed into every progress message this method sends.
        long xmlBytesSynced = 0;
        // Read once and reused in every request URL for this run.
        String serverAddress = server.getIpAddress();

        //loop through till no more tracks to sync
        while (syncState.trackIDsToSync.size() > 0 && !Thread.currentThread().isInterrupted()) {
            // Reset on each pass, so a failed lookup leaves it null and the upload step is
            // skipped.
            ITrack trackToSync = null;
            // Kept outside the locked block so the SQLException handler further down can name the
            // entry that failed.
            String trackIDForErrorMsg = null;

            //lock list before it is accessed
            syncState.trackSyncLock.lock();
            // The lock covers both the poll and the database lookup, so any threads sharing this
            // state poll and look up tracks one at a time.
            try {
                // Each queue entry is "type:id", e.g. "folder monitor:42" gives type "folder
                // monitor" and id "42". An entry with no colon throws
                // ArrayIndexOutOfBoundsException, which is not caught here and ends run(). Another
                // syncer sharing the queue may have taken the last entry since the size check.
                String trackIDEntry = syncState.trackIDsToSync.pollFirst();
                if (trackIDEntry == null) {
                    break;
                }
                String[] trackIDTokens = trackIDEntry.split(":");
                String trackType = trackIDTokens[0];
                String trackID = trackIDTokens[1];
                trackIDForErrorMsg = trackID;

                //get track from DB
                if ("itunes music".equalsIgnoreCase(trackType.toLowerCase())) {
                    trackToSync = this.synchronizer.getSQLManager().getiTunesTrackFromDB(trackID);
                } else if ("folder monitor".equalsIgnoreCase(trackType.toLowerCase())) {
                    trackToSync = this.synchronizer.getFmManager().getSqlManager().getFolderTrackFromDB(trackID);
                } else {
                    //unknown track type, skip without counting it
                    continue;
                }
            } catch (java.sql.SQLException sqle) {
                // When the lookup fails, trackToSync stays null, so nothing is uploaded but the
                // entry is still counted at the end of the pass.
                logger.error(Utilities.ExceptionLogger(sqle));
            } finally {
                syncState.trackSyncLock.unlock();
            }

            long fileSize = 0;
            //got track reference, now sync it
            try {
                // A null track skips straight to the counter update, adding 0 bytes.
                if (trackToSync != null) {
                    // The size is read before the existence check, so a track missing from disk
                    // still adds its reported size to bytesProcessed.
                    fileSize = trackToSync.getFileSize();
                    if (trackToSync.doesExist()) {
                        //sync the track
                        logger.info("Synchronizing [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + trackToSync.getFileLoc());
                        //send feedback update
                        feedbackManager.sendUpdateToUI(this.server, new SyncProgressMessage((syncState.syncedTracksCounter + 1),
                                syncState.totalTracksToSync, trackToSync.getTrackTitle(), "Synchronizing", xmlBytesSynced, trackToSync.getFileSize()));

                        //track metadata as base64 encoded XML
                        String metaDataHeader = new String(Base64.encodeBase64(trackToSync.toXMLString().getBytes("UTF-8")));
                        //create the put request
                        HttpPut httpPut = new HttpPut("http://" + serverAddress + ":" + server.getWebPort() + "/manifestSync?a=submitFile&srce=" + Globals.CONTRIBUTOR_ID);
                        //put the xml in the header
                        httpPut.addHeader("X-AC-METADATA-64", metaDataHeader);

                        //we need to check if the track has art
                        String artLocation = trackToSync.getArtLoc();
                        // Built from the track's own art location, so the folder-monitor
                        // substitution below never changes it; "/a/cover.jpg" gives
                        // "/a/cover.jpg2".
                        String artLocation2 = trackToSync.getArtLoc() + "2";
                        File artFile = new File(artLocation);
                        File artFile2 = new File(artLocation2);

                        //Folder Monitor Workaround. Use best art
                        if (trackToSync instanceof AFolderMonitorTrack) {
                            // The parent directory of the audio file is the key for the folder's
                            // best art.
                            File newFolderTrackArtFile = new File(trackToSync.getFileLoc());
                            AFolderTrackArt bestArt = this.synchronizer.getFmManager().getSqlManager().getBestArtForFolderFromDB(newFolderTrackArtFile.getParent());
                            // With no best art recorded, the track's own art location is kept.
                            if (bestArt != null) {
                                artFile = new File(bestArt.getFileLoc());
                                artLocation = bestArt.getFileLoc();
                            }
                        }

                        // Art is chosen in order: the primary file, then the "2" file; when
                        // neither exists, the X-AC-NOART header is sent instead.
                        if (artFile.exists()) {
                            logger.info("*Art headers [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                    + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + trackToSync.getFileLoc());

                            //add file length to header so server knows how long the stream is
                            String[] tokens = artLocation.split(Globals.IS_WINDOWS ? (Globals.SEPARATOR + "\\") : Globals.SEPARATOR);
                            // The last token after splitting on the path separator is the file
                            // name without its directories.
                            httpPut.addHeader("X-AC-ARTFILE", tokens[tokens.length - 1]); //name of art
                            // The size is the art file's length in bytes.
                            httpPut.addHeader("X-AC-ARTSIZE", String.valueOf(artFile.length()));
                            //provide the latest modified date
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            // The time is formatted in GMT with the space replaced, so a
                            // lastModified of 0 is sent as "1970-01-01T00:00:00Z".
                            httpPut.addHeader("X-AC-ARTSTAMP", dateFormat.format(artFile.lastModified()).replace(" ", "T") + "Z");

                        } else if (artFile2.exists()) {
                            logger.info("*Art2 headers [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                    + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + trackToSync.getFileLoc());

                            //add file length to header so server knows how long the stream is
                            String[] tokens = artLocation2.split(Globals.IS_WINDOWS ? (Globals.SEPARATOR + "\\") : Globals.SEPARATOR);
                            // Same name, size and timestamp headers as the primary branch, but
                            // taken from the "2" file.
                            httpPut.addHeader("X-AC-ARTFILE", tokens[tokens.length - 1]); //name of art
                            httpPut.addHeader("X-AC-ARTSIZE", String.valueOf(artFile2.length()));
                            //provide the latest modified date
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            httpPut.addHeader("X-AC-ARTSTAMP", dateFormat.format(artFile2.lastModified()).replace(" ", "T") + "Z");

                        } else {
                            // Sent only when neither art file exists on disk.
                            httpPut.addHeader("X-AC-NOART", "1");
                        }

                        //add the audio file as content
                        httpPut.addHeader("Content-Type", "audio/mpeg");
                        // The whole audio file is the request body, labelled audio/mpeg whatever
                        // its actual format.
                        httpPut.setEntity(new FileEntity(new File(trackToSync.getFileLoc())));
                        //the put is executed here
                        HttpResponse response = httpClient.execute(httpPut);
                        // The response body is consumed so the connection can be reused by the
                        // next request on the same client.
                        EntityUtils.consumeQuietly(response.getEntity());

                        //switch on the response
                        switch (response.getStatusLine().getStatusCode()) {
                            case HttpURLConnection.HTTP_OK:
                            // A successful upload clears any earlier out-of-storage state shown
                            // for this server.
                            synchronizer.setServerOutOfStorage(false);
                            break;
                            // 205 means the audio was accepted but the server lacks the art; a
                            // second PUT to submitArt carries the image, on the same web port.
                            case HttpURLConnection.HTTP_RESET:
                            //need to send the art since the server does not have it already
                            //now we need to create a new put request
                            synchronizer.setServerOutOfStorage(false);

                            try {
                                // Same host, port and contributor id as the audio upload, with
                                // action submitArt.
                                HttpPut httpPutArt = new HttpPut("http://" + serverAddress + ":" + server.getWebPort() + "/manifestSync?a=submitArt&srce=" + Globals.CONTRIBUTOR_ID);

                                // Uses the same art order as the first request, and repeats the
                                // metadata header so the art is sent along with its track's
                                // details.
                                if (artFile.exists()) {
                                    //add file length to header so server knows how long the stream is
                                    httpPutArt.addHeader("X-AC-METADATA-64", metaDataHeader);
                                    String[] tokens = artLocation.split(Globals.IS_WINDOWS ? (Globals.SEPARATOR + "\\") : Globals.SEPARATOR);
                                    httpPutArt.addHeader("X-AC-ARTFILE", tokens[tokens.length - 1]); //name of art
                                    httpPutArt.addHeader("X-AC-ARTSIZE", String.valueOf(artFile.length()));
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    httpPutArt.addHeader("X-AC-ARTSTAMP", dateFormat.format(artFile.lastModified()).replace(" ", "T") + "Z");

                                    //stream the art over to the server
                                    httpPutArt.addHeader("Content-Type", "image/png");
                                    // The art is labelled image/png whatever its actual format.
                                    httpPutArt.setEntity(new FileEntity(artFile));
                                    HttpResponse artResponse = httpClient.execute(httpPutArt);
                                    EntityUtils.consumeQuietly(artResponse.getEntity());

                                    //run switch on art response
                                    switch (artResponse.getStatusLine().getStatusCode()) {
                                        //reset to will turn off the OOS error on the UI
                                        case HttpURLConnection.HTTP_OK:
                                        synchronizer.setServerOutOfStorage(false);
                                        logger.info("*Art upload [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                                    + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - Uploaded art for "
                                                    + trackToSync.getFileLoc());
                                        break;
                                        // A 413 on the art is treated like a 413 on the audio and
                                        // raises ServerOutOfStorageException.
                                        case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                                        throw new ServerOutOfStorageException();
                                        // Any status other than 200, 413 or 500 matches no case
                                        // and is passed over without a log line.
                                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                        logger.error("*Art upload [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                                    + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - Failed to uploaded art for "
                                                    + trackToSync.getFileLoc());
                                        break;
                                    }
                                } else if (artFile2.exists()) {
                                    //add file length to header so server knows how long the stream is
                                    httpPutArt.addHeader("X-AC-METADATA-64", metaDataHeader);
                                    String[] tokens = artLocation2.split(Globals.IS_WINDOWS ? (Globals.SEPARATOR + "\\") : Globals.SEPARATOR);
                                    httpPutArt.addHeader("X-AC-ARTFILE", tokens[tokens.length - 1]); //name of art
                                    httpPutArt.addHeader("X-AC-ARTSIZE", String.valueOf(artFile2.length()));
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    httpPutArt.addHeader("X-AC-ARTSTAMP", dateFormat.format(artFile2.lastModified()).replace(" ", "T") + "Z");

                                    //stream the art over to the server
                                    httpPutArt.addHeader("Content-Type", "image/png");
                                    httpPutArt.setEntity(new FileEntity(artFile2));
                                    HttpResponse artResponse = httpClient.execute(httpPutArt);
                                    EntityUtils.consumeQuietly(artResponse.getEntity());

                                    //run switch on response
                                    switch (artResponse.getStatusLine().getStatusCode()) {
                                        //reset to will turn off the OOS error on the UI
                                        case HttpURLConnection.HTTP_OK:
                                        synchronizer.setServerOutOfStorage(false);
                                        logger.info("*Art upload [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                                    + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - Uploaded art for "
                                                    + trackToSync.getFileLoc());
                                        break;
                                        case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                                        throw new ServerOutOfStorageException();
                                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                        logger.error("*Art upload [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                                    + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - Failed to uploaded art for "
                                                    + trackToSync.getFileLoc());
                                        break;
                                    }

                                } else {
                                    // The server can ask for art even when none was on disk, for
                                    // example after a request that carried X-AC-NOART; only a
                                    // warning is written then.
                                    logger.warn("*Art upload [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                                + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - server requested art, no art on disk: "
                                                + trackToSync.getFileLoc());
                                }

                            } catch (MalformedURLException murle) {
                                // Errors while sending the art are logged here, and the track
                                // still counts as processed.
                                logger.error(Utilities.ExceptionLogger(murle));
                            } catch (IOException ioe) {
                                logger.error(Utilities.ExceptionLogger(ioe));
                            }
                            break;

                            // 413 on the audio upload means the server is out of storage: the handler
                            // below sets the flag and stops this syncer, while any 200 or 205 clears
                            // the flag.
                            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                            throw new ServerOutOfStorageException(); //out of storage

                            // Any other status on the audio upload is reported to the UI as "Error
                            // syncing" with title, album and artist, and the loop continues.
                            default:
                            feedbackManager.sendUpdateToUI(this.server, new SyncProgressMessage((syncState.syncedTracksCounter + 1),
                                            syncState.totalTracksToSync, (trackToSync.getTrackTitle() + " - "
                                            + trackToSync.getAlbum() + " - " + trackToSync.getArtist()), "Error syncing",
                                            xmlBytesSynced));
                            logger.error(response.getStatusLine().getStatusCode() + " - Failed to sync to "
                                            + server.getIpAddress() + " (" + server.getUDN() + ") - " + trackToSync.getTrackTitle());
                            break;
                        } //end of switch on response

                    } else { //end of file exists
                        // When the file is missing, no request is sent; the UI shows "Not on disk"
                        // and the track still counts toward progress.
                        logger.debug("Synchronizing [" + (syncState.syncedTracksCounter + 1) + "/" + syncState.totalTracksToSync
                                + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + trackToSync.getFileLoc()
                                + " - File not on disk, can't sync");
                        feedbackManager.sendUpdateToUI(this.server, new SyncProgressMessage((syncState.syncedTracksCounter + 1),
                                syncState.totalTracksToSync, trackToSync.getTrackTitle(), "Not on disk", xmlBytesSynced));
                    }
                }
            } catch (ServerOutOfStorageException soose) {
                logger.error(Utilities.ExceptionLogger(soose));
                // This break leaves the loop before the counter update, so the track that hit the
                // limit is not counted and the remaining entries stay queued.
                synchronizer.setServerOutOfStorage(true);
                break;

            } catch (org.apache.http.client.ClientProtocolException cpe) {
                // Protocol and I/O errors are logged, and the loop goes on to count this track and
                // take the next entry.
                logger.error(Utilities.ExceptionLogger(cpe));
            } catch (java.io.IOException ioe) {
                logger.error(Utilities.ExceptionLogger(ioe));
            } catch (java.sql.SQLException sqle) {
                // A database error here can come from the best-art lookup for folder-monitor
                // tracks; it is logged with the entry's id and the loop continues.
                logger.error("Error getting " + trackIDForErrorMsg + " from database for " + server.getIpAddress() + " (" + server.getUDN() + ")");
                logger.error(Utilities.ExceptionLogger(sqle));
            } finally {
                // A garbage collection is requested after every track, whether it succeeded or
                // failed.
                System.gc();
            }


            // Counters are updated under the shared lock because other threads may use the same
            // state.
            syncState.trackSyncLock.lock();
            try {
                syncState.syncedTracksCounter++;
                // Adds the size read from the track, or 0 when the track could not be loaded.
                syncState.bytesProcessed += fileSize;
            } finally {
                syncState.trackSyncLock.unlock();
            }
        }

    }

}
