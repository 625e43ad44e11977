/*
 * Uploads one server's manifest file with an HTTP PUT and, on a 200 reply, saves the response body
 * to a per-server file, then has the synchronizer process it. Along the way it moves
 * synchronizer.syncState through its submission stages. On newer firmware it also starts a status
 * monitor before the blocking call. Status 413 and any other non-200 code become exceptions that
 * record a ManifestError and disable syncing, while I/O failures return to MONITORING and trigger
 * a retry. Whatever the outcome, the finally block resets the shared syncAllowed semaphore to a
 * single permit.
 */
package com.welnonix.syncapp.manifest;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.exceptions.ManifestSubmissionException;
import com.welnonix.syncapp.exceptions.ServerOutOfStorageException;
import com.welnonix.syncapp.managers.FeedbackManager;
import com.welnonix.syncapp.manifest.information.ManifestError;
import com.welnonix.syncapp.strings.Localizer;
import com.welnonix.syncapp.strings.Localizer.StringResourceId;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Synchronizer.SYNCHRONIZER_STATE;
import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Each instance covers one submission to one server, and run holds all of the work.
 */
public class ManifestSubmitter implements Runnable {

  private Logger logger = Logger.getLogger(getClass());

  private Server server;
  private Synchronizer synchronizer;
  /**
   * Fetched once when the object is built, so every UI update in run goes to the same manager.
   */
  private FeedbackManager feedbackManager = SyncApp.getFeedbackManager();

  public ManifestSubmitter(Server server, Synchronizer synchronizer) {
    this.server = server;
    this.synchronizer = synchronizer;
  } 

  public void run() {
    String udn = server.getUDN();
    String address = server.getIpAddress();
    // The same MANIFEST_WAIT_MS bounds the pool lease, the connect and each socket read, so a
    // server that stays silent longer while processing the manifest ends in the IOException
    // branch.
    CloseableHttpClient httpClient = Utilities.getDefaultHttpClientBuilder()
                                              .setDefaultRequestConfig(Utilities.getDefaultHttpRequestConfigBuilder()
                                                                                .setConnectionRequestTimeout(Globals.MANIFEST_WAIT_MS)
                                                                                .setConnectTimeout(Globals.MANIFEST_WAIT_MS)
                                                                                .setSocketTimeout(Globals.MANIFEST_WAIT_MS)
                                                                                .build())
                                              .build();
    HttpEntity entity = null;
    CloseableHttpResponse response = null;
    // Only the IOException branch sets this, and it is read after finally, so any retry starts
    // once the permit has been restored.
    boolean failed = false;
    
    try {
      feedbackManager.sendUpdateToUI(server, "Submitting manifest...");

      logger.info("Submitting manifest to " + server.getIpAddress() + " (" + server.getUDN() + ")...");
      
      
      
      HttpPut request = new HttpPut("http://" + address + ":" + server.getWebPort() + "/manifestSync?a=submitManifest&srce=" + Globals.CONTRIBUTOR_ID);      
      
      // Set before the upload begins, so anything reading the state during the PUT sees
      // SUBMITTING_MANIFEST.
      synchronizer.syncState = SYNCHRONIZER_STATE.SUBMITTING_MANIFEST;
      
      // Globals.MANIFEST is a format pattern filled with the UDN, so each server has its own
      // manifest file, which is streamed as the request body.
      request.setEntity(new FileEntity(new File(String.format(Globals.MANIFEST, udn))));
      
      feedbackManager.sendUpdateToUI(server, "Waiting for manifest response from server...");
      
      // The monitor is handed to synchronizer.execute before the blocking execute below, so it can
      // report processing status while the PUT waits.
      if (server.getFirmwareVersion().isGreaterThan(Globals.MIN_MMS_FW_BIG_LIBRARY_SUPPORT)) {
        logger.info(String.format("Server at %s (%s) supports manifest processing status feedback", server.getIpAddress(), server.getUDN()));
        ManifestSubmissionMonitor monitor = new ManifestSubmissionMonitor(server, synchronizer);
        synchronizer.execute(monitor);
      } 
      else {
        logger.warn(String.format("Server at %s (%s) does NOT support manifest processing status feedback", server.getIpAddress(), server.getUDN()));
      }
      
      response = httpClient.execute(request);
     
      logger.info("Manifest submitted to " + server.getIpAddress() + " (" + server.getUDN() + ")");
      
      int statusCode = response.getStatusLine().getStatusCode(); 
      
      // If the thread was interrupted, the reply is ignored: no state change, no file, no
      // processResponse, and failed stays false, so no retry follows.
      if (!Thread.currentThread().isInterrupted()) {
        switch(statusCode) {
          case HttpStatus.SC_OK: {
            synchronizer.syncState = SYNCHRONIZER_STATE.RECEIVING_RESPONSE;
            synchronizer.resetFailedManifestAttempts(); // failures count only in a row
            logger.info("Writing manifest response to disk for " + server.getIpAddress() + " (" + server.getUDN() + ")...");
            feedbackManager.sendUpdateToUI(server, "Writing manifest response to disk...");
            entity = response.getEntity();
          
            Header encoding = entity.getContentEncoding();
            // Without a Content-Encoding header, UTF-8 is used. Otherwise the header value is
            // taken as a charset name, and an unknown name throws an IOException from
            // InputStreamReader.
            String encodingString = encoding == null ? "UTF-8" : encoding.getValue();
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), encodingString));
            
            File manifestResponseFile = new File(String.format(Globals.MANIFEST_RESPONSE, udn));
          
            // The old response is deleted and recreated so that the append-mode writer below
            // starts from an empty file.
            if (!manifestResponseFile.exists()) {
              manifestResponseFile.createNewFile();
            } 
            else {
              manifestResponseFile.delete();
              manifestResponseFile.createNewFile();
            }
          
            FileWriter fw = new FileWriter(manifestResponseFile.getAbsolutePath(), true);
            BufferedWriter bw = new BufferedWriter(fw);
            PrintWriter out = new PrintWriter(bw);
            String currentLine;
            // readLine drops the server's line terminators, so println rewrites every line with
            // the platform separator.
            while ((currentLine = br.readLine()) != null) {
              // Checked on every line, and at most one leading character is removed per check.
              if(currentLine.startsWith("\ufeff")) {
                logger.error("Found UTF-16 BE BOM");
                currentLine = currentLine.substring(1); //UTF-16 big-endian byte-order-mark
              }
              if(currentLine.startsWith("\ufffe")) {
                logger.error("Found UTF-16 LE BOM");
                currentLine = currentLine.substring(1); //UTF-16 little-endian byte-order-mark
              }
              out.println(currentLine);
            }
            // Closing the PrintWriter also closes the writers it wraps, so the next two closes do
            // nothing further.
            out.close();
            bw.close();
            fw.close();
            logger.info("Manifest response written to disk for " + server.getIpAddress() + " (" + server.getUDN() + ")...");
            feedbackManager.sendUpdateToUI(server, "Manifest response written to disk");
            // Runs only after the file is closed, so processResponse reads the complete response.
            synchronizer.processResponse();
          }
          break;
          // A 413 status is taken to mean the server has no storage left.
          case HttpStatus.SC_REQUEST_TOO_LONG: {
            throw new ServerOutOfStorageException();
          }
          
          // Any other status, including other 2xx codes, counts as a submission failure.
          default: {
            logger.error("HTTP error response: " + statusCode + " (" + response.getStatusLine().getReasonPhrase() + ")");
            throw new ManifestSubmissionException(statusCode);
          }
        }
        
      }
      try
      {
        response.close();
      }
      catch(Exception e){}  
    } 
    catch (MalformedURLException e) {
      // MalformedURLException is a subclass of IOException and is caught first, so this case only
      // logs; the state and failed stay as they were.
      logger.error(Utilities.ExceptionLogger(e));
    } 
    catch (IOException e) {
      logger.error(Utilities.ExceptionLogger(e));
      // Returns to MONITORING and marks the attempt for a retry after the permit is released.
      synchronizer.syncState = SYNCHRONIZER_STATE.MONITORING;
      failed = true;
    } 
    catch (ManifestSubmissionException e) {
      logger.error(String.format("MS:SMSE:There was a problem submitting a manifest to %s @ %s. Either the manifest is formatted incorrectly "
                                 + "or the server is having an internal error.", server.getUDN(), server.getIpAddress()));
      synchronizer.addManifestInfo(new ManifestError("manifestsubmission", Localizer.getString(StringResourceId.ManifestSubmissionError), 
                                                     Localizer.getString(StringResourceId.ManifestSubmissionErrorHelpUrl)));
      synchronizer.syncState = SYNCHRONIZER_STATE.MONITORING;
      // Unlike the I/O path, failed stays false here, so syncing is disabled with no retry.
      synchronizer.disableSyncForError();
    }
    catch (ServerOutOfStorageException e) {
      logger.info(String.format("Halted syncing to %s (%s), no storage left.", server.getIpAddress(), server.getUDN()));
      synchronizer.addManifestInfo(new ManifestError("exceedingstoragecapacity",
                                                     Localizer.getString(StringResourceId.MMSOutOfStorage),
                                                     Localizer.getString(StringResourceId.MMSOutOfStorageHelpUrl)));
      // SERVER_FULL, rather than MONITORING, lets the rest of the app tell a full server apart
      // from other errors.
      synchronizer.syncState = SYNCHRONIZER_STATE.SERVER_FULL;
      synchronizer.disableSyncForError(); 
    }
    finally {
      // entity is set only on the 200 path, and consumeQuietly accepts null and releases any
      // unread content.
      EntityUtils.consumeQuietly(entity);
      try {
        if (response != null) response.close();
        httpClient.close();
      } catch (IOException e) {
        logger.error(Utilities.ExceptionLogger(e));
      }
      // Draining and then releasing one permit leaves exactly one, whatever the count was before,
      // so the next sync can proceed.
      synchronizer.syncAllowed.drainPermits();
      synchronizer.syncAllowed.release(1);
    }
    // Retries, up to five times in a row, once the permit is back.
    if (failed) synchronizer.manifestSubmitReceiveFailed();
  } 

}
