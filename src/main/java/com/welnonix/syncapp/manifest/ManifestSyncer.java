/*
 * Reads the manifest response XML saved for one server, records which local tracks the server
 * flags as needing a sync, then uploads each of those tracks to the server by HTTP PUT. Marking
 * happens inside SQL transactions on the iTunes and folder-monitor stores: all statuses are reset,
 * then only the flagged IDs are set, and the required IDs and byte totals are read back
 * afterwards. Each upload carries Base64 track metadata and album-art headers, and the server's
 * reply can slow the loop, hand art off to a ManifestArtSyncer, or stop syncing for lack of
 * storage. The run finishes by setting the shared synchronizer state and leaving one permit in its
 * syncAllowed semaphore.
 */
package com.welnonix.syncapp.manifest;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.exceptions.ServerOutOfStorageException;
import com.welnonix.syncapp.managers.FeedbackManager;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.SyncProgressMessage;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Synchronizer.SYNCHRONIZER_STATE;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;
import com.welnonix.syncapp.syncables.ITrack;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Meant to run on its own thread; all of its work happens in run, against state shared through the
 * Synchronizer.
 */
public class ManifestSyncer implements Runnable 
{	
	private Logger logger = Logger.getLogger(getClass());
	private Server server;
	private Synchronizer synchronizer;
	/**
	 * Fetched from SyncApp once, when the syncer is constructed.
	 */
	private FeedbackManager feedbackManager = SyncApp.getFeedbackManager();
	
	
	/**
	 * Only stores its arguments; nothing is read or opened until run.
	 */
	public ManifestSyncer(Server server, Synchronizer synchronizer) 
	{
		this.server = server;
		this.synchronizer = synchronizer;
	}
	

	@Override
	public void run() 
	{
		// Counts consecutive replies whose throttle header is 1; a header of 0 or no header resets
		// it.
		int throttle = 0;
		long totalSyncTime = 0;
		long bytesTransferred = 0;
		long totalTransferSize = 0;
		// Estimate refreshed after each track and shown in the next progress message.
		long millisToSyncRemaining = 0;
		long sleepyTime = 0;
		
		String serverUDN = "";
		String serverIP = "???";
		// The UDN names the manifest response file and selects the per-server databases.
		serverUDN = server.getUDN();
		serverIP = server.getIpAddress();
		
		logger.info("Processing manifest response and syncing to " + server.getIpAddress() + " (" + server.getUDN() + ")...");
		
		//Tell everybody that we're processing the manifest response too
		synchronizer.syncState = SYNCHRONIZER_STATE.SYNCING;
		
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			//Never resolve external entities or DTDs from the manifest response
			dBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			
			// MANIFEST_RESPONSE is a format string filled with the UDN, so each server has its own
			// response file.
			Document doc = dBuilder.parse(new File(String.format(Globals.MANIFEST_RESPONSE, serverUDN)));
			doc.getDocumentElement().normalize();

			// Matches track elements at any depth, in document order.
			NodeList nList = doc.getElementsByTagName("track");
			int iNumTracksFromServer = nList.getLength();
			
			logger.info("Must process manifest response of " + iNumTracksFromServer + " tracks for " + server.getIpAddress() + " (" + server.getUDN() + ")");
			feedbackManager.sendUpdateToUI(server, "Must process " + iNumTracksFromServer + " tracks");
			
			if(synchronizer.isSyncingiTunes())
				synchronizer.getSQLManager().openiTunesForServer(serverUDN);
			
			synchronizer.getFmManager().getSqlManager().openFolderForServer(serverUDN);
			
			LinkedList<String> listAllIDsSyncRequired = new LinkedList<>();			
			
			try
			{
				// iTunes work happens only when iTunes is both ready and being synced; the same
				// test guards endTransaction and the query below, so begin and end stay paired.
				if(Utilities.isiTunesReady() && synchronizer.isSyncingiTunes())
				{
					synchronizer.getSQLManager().beginTransaction();
					// Every track is reset to no-sync first, so after the loop only tracks flagged
					// by this manifest are marked as required.
					synchronizer.getSQLManager().setNoSyncStatusForAlliTunes();
				}
				
				synchronizer.getFmManager().getSqlManager().beginTransaction();
				synchronizer.getFmManager().getSqlManager().setNoSyncStatusForAllFolder();
				
				for(int s = 0; s < iNumTracksFromServer; s++) 
				{					
					// On interrupt or a dead synchronizer the loop stops early, but the
					// transactions are still ended, so tracks not yet reached stay in the no-sync
					// state.
					if (Thread.currentThread().isInterrupted() || !synchronizer.isAlive())
						break;
					
					Node ndNode = nList.item(s);
					if (ndNode.getNodeType() == Node.ELEMENT_NODE) 
					{
						Element eElement = (Element) ndNode;
						
						//If the manifest response has this track marked as requiring a sync, we must match it up
						String strIDSplit[] = eElement.getAttribute("syncId").split(":");
						String strSyncType = strIDSplit[0];
						String strSyncId = strIDSplit[1];
						
						if ("SyncRequired".equalsIgnoreCase(eElement.getAttribute("status")))
						{
							// Any other type is ignored, and iTunes IDs are also ignored when
							// iTunes is not being synced.
							if("itunes music".equalsIgnoreCase(strSyncType.toLowerCase()) && synchronizer.isSyncingiTunes())
								synchronizer.getSQLManager().setiTunesSyncRequiredForSyncID(strSyncId);
							else if("folder monitor".equalsIgnoreCase(strSyncType.toLowerCase()))
								synchronizer.getFmManager().getSqlManager().setFolderSyncRequiredForSyncID(strSyncId);
						}
					}
				}
				
				if(Utilities.isiTunesReady() && synchronizer.isSyncingiTunes())
					synchronizer.getSQLManager().endTransaction();
				
				synchronizer.getFmManager().getSqlManager().endTransaction();
				
				//List of all the IDs we must sync
				if(Utilities.isiTunesReady() && synchronizer.isSyncingiTunes())
				{
					listAllIDsSyncRequired = synchronizer.getSQLManager().getAlliTunesIDsSyncRequired();
					totalTransferSize = synchronizer.getSQLManager().getiTunesBytesToTransfer();
				}
				
				// iTunes IDs come first when iTunes is synced, and folder IDs are appended after
				// them. If the SQL block failed before this point, the list stays empty.
				if(listAllIDsSyncRequired == null)
					listAllIDsSyncRequired = synchronizer.getFmManager().getSqlManager().getAllFolderIDsSyncRequired();
				else
					listAllIDsSyncRequired.addAll(synchronizer.getFmManager().getSqlManager().getAllFolderIDsSyncRequired());
				
				// The byte total drives the time-remaining estimate below.
				totalTransferSize += synchronizer.getFmManager().getSqlManager().getFolderBytesToTransfer();
			}
			catch(SQLException sqle)
			{
				logger.error(Utilities.ExceptionLogger(sqle));
			}
			
			int syncd = 0;
			long fileSize = 0;
			int allTracksToSync = listAllIDsSyncRequired.size();
			
			logger.info("Must sync " + allTracksToSync + " tracks for " + server.getIpAddress() + " (" + server.getUDN() + ")");
			feedbackManager.sendUpdateToUI(server, "Must sync " + allTracksToSync + " tracks");
			
			// One client serves every upload and is closed after the loop.
			CloseableHttpClient httpClient = Utilities.getDefaultHttpClientBuilder().build();
			
			for(String strID : listAllIDsSyncRequired)
			{
				// The upload loop stops on interrupt or when the synchronizer asks threads to
				// stop.
				if (Thread.currentThread().isInterrupted() || synchronizer.shouldStopThreads())
					break;
				
				long syncTimeStart = System.currentTimeMillis();
				// IDs read back from the databases use the same type:id form as the manifest.
				String strIDSplit[] = strID.split(":");
				ITrack track = null;
				String strSyncType = strIDSplit[0];
				String strSyncId = strIDSplit[1];
		
				try
				{
					// An unknown type, or an iTunes ID while iTunes is not synced, skips the track
					// without counting it or pausing.
					if("itunes music".equalsIgnoreCase(strSyncType.toLowerCase()) && synchronizer.isSyncingiTunes())    //Sync the iTunes music
						track = synchronizer.getSQLManager().getiTunesTrackFromDB(strSyncId);
					else if("folder monitor".equalsIgnoreCase(strSyncType.toLowerCase()))
						track = synchronizer.getFmManager().getSqlManager().getFolderTrackFromDB(strSyncId);
					else
						continue;
					
					// A sync ID with no row in the database is skipped.
					if(track == null)
						continue;
					
					// The size is taken before the existence check, so a missing file still adds
					// its size to the progress totals.
					fileSize = track.getFileSize();
					
					if(track != null && track.doesExist())
					{
						logger.info("Synchronizing [" + (syncd + 1) + "/" + allTracksToSync + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + track.getFileLoc());
						feedbackManager.sendUpdateToUI(server, new SyncProgressMessage(syncd + 1, allTracksToSync, track.getTrackTitle(), "Synchronizing", millisToSyncRemaining, track.getFileSize()));
						
						// The metadata XML is encoded as UTF-8 and then Base64 so it fits in a
						// single header value.
						String encodedBytes = new String(Base64.encodeBase64(track.toXMLString().getBytes("UTF-8")));
						String strURL = "http://" + serverIP + ":" + server.getWebPort() + "/manifestSync?a=submitFile" + "&srce=" + Globals.CONTRIBUTOR_ID;
						
						HttpPut httpPut = new HttpPut(strURL);
						httpPut.addHeader("X-AC-METADATA-64", encodedBytes);
						
						String strArtLoc = track.getArtLoc();
						// A "xyzzy" token in the stored art path is replaced with the iTunes
						// library root.
						strArtLoc = strArtLoc.replace("xyzzy", SyncApp.getiTunesManager().getLibraryRoot());
						// The alternate path is the track's own art path with "2" appended, e.g.
						// "cover.jpg" gives "cover.jpg2"; it is built before the folder art
						// lookup, so that lookup does not change it.
						String strAltArtLoc = strArtLoc + "2";						
						File fileArt = new File(strArtLoc);
						File fileAltArt = new File(strAltArtLoc);
								
						// For folder-monitor tracks, the best art recorded for the track's parent
						// directory takes the place of the track's own art path.
						if(track instanceof AFolderMonitorTrack)
						{
							File fileTrackLocal = new File(track.getFileLoc());
							AFolderTrackArt bestArtInFolder = 
									synchronizer.getFmManager().getSqlManager().getBestArtForFolderFromDB(fileTrackLocal.getParent());
							
							if(bestArtInFolder != null)
							{
								fileArt = new File(bestArtInFolder.getFileLoc());
								strArtLoc = bestArtInFolder.getFileLoc();
							}
						}
						
						// The alternate art is used only when the chosen art file is missing.
						if(false == fileArt.exists() && fileAltArt.exists())
						{
							fileArt = fileAltArt;
							strArtLoc = strAltArtLoc;
						}
						
						if(fileArt.exists())
						{
							logger.info("*Art headers [" + (syncd + 1) + "/" + allTracksToSync + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + track.getFileLoc());
							String strArtFileName = fileArt.getName();
							String strArtSize = String.valueOf(fileArt.length());
							
							// The modification time is written in GMT and then changed from
							// "yyyy-MM-dd HH:mm:ss" to the "yyyy-MM-ddTHH:mm:ssZ" form.
							SimpleDateFormat sdfORIG = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							sdfORIG.setTimeZone(TimeZone.getTimeZone("GMT"));
							String strTimeStamp = sdfORIG.format(fileArt.lastModified());
							strTimeStamp = strTimeStamp.replace(" ", "T") + "Z";
							
							httpPut.addHeader("X-AC-ARTFILE", strArtFileName);
							httpPut.addHeader("X-AC-ARTSIZE", strArtSize);
							httpPut.addHeader("X-AC-ARTSTAMP", strTimeStamp);
						}
						else
							httpPut.addHeader("X-AC-NOART", "1");
						
						// Every track is sent as audio/mpeg, whatever its file type.
						httpPut.addHeader("Content-Type", "audio/mpeg");								
								
						httpPut.setEntity(new FileEntity(new File(track.getFileLoc())));
						
						CloseableHttpResponse httpResponse = httpClient.execute(httpPut);						
						HttpEntity httpEntity = httpResponse.getEntity();					
						// The body is consumed so the connection can be reused for the next PUT.
						EntityUtils.consumeQuietly(httpEntity);
						
						// Header values other than 0 and 1 leave throttle and sleepyTime as they
						// were after the previous track.
						Header throttleHeader = httpResponse.getFirstHeader("X-AC-THROTTLE");
						
						if(throttleHeader == null)
						{
							throttle = 0;
							sleepyTime = 0;
						}	
						else 
						{
							switch(Integer.parseInt(throttleHeader.getValue()))
							{							
								case 0: throttle = 0;
										sleepyTime = 0;
										break;

								case 1: throttle ++;
										
										// The pause grows linearly: on the third 1 in a row it is
										// 3 × THROTTLE_VALUE ms, and it is capped at 60000 ms (one
										// minute).
										sleepyTime = Globals.THROTTLE_VALUE * throttle;
										if(sleepyTime >= 60000)
											sleepyTime = 60000;
										
										logger.warn(String.format("Throttling %d seconds after syncing %s to %s",
												TimeUnit.MILLISECONDS.toSeconds(sleepyTime), 
												track.getFileLoc(),
												server.getIpAddress()));
										break;		
							}
						}

						// 205 means the server wants the art, which a ManifestArtSyncer sends
						// separately using the chosen art file. 200 is a plain success. 413 throws
						// out of the loop to the out-of-storage handler. Any other status is
						// reported, and the loop moves on.
						switch(httpResponse.getStatusLine().getStatusCode()) 
						{

						case HttpStatus.SC_RESET_CONTENT:

							synchronizer.setServerOutOfStorage(false);						
							synchronizer.execute(new ManifestArtSyncer(synchronizer, track, fileArt));
							break;
							
						case HttpStatus.SC_OK:

							synchronizer.setServerOutOfStorage(false);
							break;

						case HttpStatus.SC_REQUEST_TOO_LONG:

							throw new ServerOutOfStorageException();

						default:

							feedbackManager.sendUpdateToUI(server, 
									new SyncProgressMessage(syncd + 1, allTracksToSync, (track.getTrackTitle() + " - " + track.getAlbum() + " - " + track.getArtist()), "Error syncing", millisToSyncRemaining));
							
							logger.error(httpResponse.getStatusLine().getStatusCode() + " - Failed to sync to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + track.getTrackTitle());
							
							break;
						}
						
						// Close failures are ignored; the track has already been handled.
						try
						{
							httpResponse.close();
						}
						catch(Exception e)
						{
							
						}
					}
					else
					{
						//File doesn't exist any more
						logger.warn("Synchronizing [" + (syncd + 1) + "/" + allTracksToSync + "] to " + server.getIpAddress() + " (" + server.getUDN() + ") - " + track.getFileLoc() + " - File not on disk, can't sync");
						// A file missing on disk is only reported; it still counts toward syncd
						// and the byte totals below.
						feedbackManager.sendUpdateToUI(server, new SyncProgressMessage(syncd + 1, allTracksToSync, track.getTrackTitle(), "Not on disk", millisToSyncRemaining));
					}
				}
				catch(SQLException sqle)
				{
					logger.error("Error getting " + strSyncId + " from database for " + server.getIpAddress() + " (" + server.getUDN() + ")");
					logger.error(Utilities.ExceptionLogger(sqle));
				}
				catch(MalformedURLException mue)
				{
					logger.error(Utilities.ExceptionLogger(mue));
				} 
				catch(IOException ioe) 
				{
					logger.error(Utilities.ExceptionLogger(ioe));
				}
				catch(OutOfMemoryError memError)
				{
					logger.error(Utilities.ExceptionLogger(memError));
				}
				finally
				{
					// Runs after every track, including failed ones.
					System.gc();
				}
				
				// Counts every handled track, including failures and missing files; the continue
				// paths above skip this count and the pauses.
				syncd ++;
				
				totalSyncTime += (System.currentTimeMillis() - syncTimeStart);
				bytesTransferred += (fileSize * 1L);
				
				// Time left is extrapolated from the share of bytes done: 25 MB of 100 MB done in
				// 60 s gives 0.25, an estimated total of 240 s, and 180 s remaining.
				float percentSyncd = ((1F * bytesTransferred) / (1F * totalTransferSize));
				float estimateTotalMillisToSync = ((1F * totalSyncTime) / (1F * percentSyncd));
						
				millisToSyncRemaining = (long)(estimateTotalMillisToSync - totalSyncTime);
				
		
				//If we're throttling, let it out a bit before attempting to sync again
				if(sleepyTime > 0)
				{
					// The coming pause is added to the estimate; the UI is told only when the
					// pause is longer than 15 seconds.
					millisToSyncRemaining += sleepyTime;
					
					if(sleepyTime > 15000)
					{
						feedbackManager.sendUpdateToUI(server, 
								new SyncProgressMessage(syncd + 1, allTracksToSync, 
										String.format("Server is busy, pausing for %d seconds", TimeUnit.MILLISECONDS.toSeconds(sleepyTime)),
										"Syncing", 
										millisToSyncRemaining));	
					}					
					
					try {
						// An InterruptedException from sleep clears the thread's interrupt status
						// and is only logged, so the loop keeps going.
						Thread.sleep(sleepyTime);
					} catch (InterruptedException e) {
						logger.error(Utilities.ExceptionLogger(e));
					}
				}
				
				//Let's be nice and give other threads some time
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					logger.error(Utilities.ExceptionLogger(e));
				}
			}
			
			// Reached only when the loop ends without an exception escaping it.
			httpClient.close();
		}
		catch (ParserConfigurationException e) 
		{
			logger.error(Utilities.ExceptionLogger(e));
		} 
		catch (SAXException e) 
		{
			logger.error(Utilities.ExceptionLogger(e));
		} 
		catch (IOException e) 
		{
			logger.error(Utilities.ExceptionLogger(e));
		}		
		catch (ServerOutOfStorageException e) 
		{
			//stop other syncing, we are OUT
			synchronizer.setServerOutOfStorage(true);
		}	
		finally
		{
			// Closes the iTunes SQL manager whatever the outcome; the folder-monitor manager is
			// not closed here.
			synchronizer.getSQLManager().close();
		}
		
		// The flag is set by the out-of-storage handler above, and it is cleared by each 200 or
		// 205 reply.
		if(synchronizer.isServerOutOfStorage())
		{
			logger.info("Halted syncing to " + server.getIpAddress() + " (" + server.getUDN() + "), no storage left.");
			feedbackManager.sendUpdateToUI(server, 
					new SyncProgressMessage(0, 0, 
							"Sync is disabled. The server has run out of space. " +
							"Create more space by removing content or adding storage.", 
							"Server Full"));

			// Draining and then releasing one leaves exactly one permit, however many there were
			// before.
			synchronizer.syncAllowed.drainPermits();
			synchronizer.syncAllowed.release(1);
			synchronizer.syncState = SYNCHRONIZER_STATE.SERVER_FULL;
			synchronizer.disableSyncForError();
		}
		else if(!Thread.currentThread().isInterrupted())
		{
			logger.info("Finished syncing to " + server.getIpAddress() + " (" + server.getUDN() + ")");
			feedbackManager.sendUpdateToUI(server, new SyncProgressMessage(0, 0, "Monitoring..."));

			synchronizer.syncAllowed.drainPermits();
			synchronizer.syncAllowed.release(1);
			synchronizer.syncState = SYNCHRONIZER_STATE.MONITORING;
			
			// A folder-monitor catch-up takes precedence; pending iTunes changes are checked only
			// when the folder monitor saw no change.
			if(synchronizer.getFmManager().didChangeDuringProcessing()) //Folder monitor Changes have occured during processing
			{
				logger.info("Folder monitor for " + server.getIpAddress() + " (" + server.getUDN() + ") changed during sync, catching up...");

				synchronizer.getFmManager().catchUp();
			}
			else if(synchronizer.doesiTunesHavePendingChange())
			{
				logger.info("iTunes library changed while syncing to " + server.getIpAddress() + " (" + server.getUDN() + "), catching up...");
				
				logger.info("SYNC:NOW:CHANGE:" + server.getIpAddress() + ":" + server.getUDN());
				synchronizer.syncNow();
			}
		}
		
		// Checked after both branches above, so a dead synchronizer sets the state to MONITORING
		// even after it was set to SERVER_FULL.
		if(!synchronizer.isAlive())
		{
			feedbackManager.sendUpdateToUI(server, 
					new SyncProgressMessage(0, 0, 
							"Server went offline, sync will resume once it returns..."));

			synchronizer.syncAllowed.drainPermits();
			synchronizer.syncAllowed.release(1);
			synchronizer.syncState = SYNCHRONIZER_STATE.MONITORING;
		}
		
		Thread.yield();
	}	
}
