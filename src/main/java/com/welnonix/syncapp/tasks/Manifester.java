/*
 * Builds the XML manifest for one server, keyed by its UDN, and hands it to the Synchronizer for
 * submission. run() first resets the synchronizer's change flags and writes an unclosed manifest
 * header. It then pulls tracks and playlists from the per-server SQL stores: the AiTunes side only
 * when it is ready and being synced, the folder side always. Their XML goes through one
 * StringBuilder and is appended to the file in chunks. Every later write opens the file in append
 * mode, so the header write has to come first.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.itunesinterop.AiTunes;
import com.welnonix.syncapp.managers.FeedbackManager;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.SyncProgressMessage;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AiTunesPlaylist;
import com.welnonix.syncapp.syncables.IPlaylist;
import com.welnonix.syncapp.syncables.SimpleTrack;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Manifester implements Runnable
//	The process of manifesting is the process of producing the manifest file, pulling the information from the synchronizer.  This happens on destination change
{
	private Logger logger = Logger.getLogger(getClass());
	
	private Server server;
	private Synchronizer synchronizer;
	private FeedbackManager feedbackManager = SyncApp.getFeedbackManager();
	
	public Manifester(Server server, Synchronizer synchronizer)
	{
		this.server = server;
		this.synchronizer = synchronizer;
	}
	
	public Manifester()
	{}

	public void run()
	{
		String udn = server.getUDN();
		// Clears the pending-change flags and the previous manifest infos, and marks the
		// synchronizer as MANIFESTING, before any data is read.
		synchronizer.setiTunesHasPendingChange(false);
		synchronizer.getFmManager().setChangedDuringProcessing(false);
		synchronizer.syncState = Synchronizer.SYNCHRONIZER_STATE.MANIFESTING;
		synchronizer.clearManifestInfos();
		
		// Globals.MANIFEST is a format pattern filled with the UDN, so each server gets its own
		// manifest file.
		File m = new File(String.format(Globals.MANIFEST, udn));
		Collection<SimpleTrack> tracks = null;
		ArrayList<IPlaylist> playlists = null;
		BufferedWriter fileOut = null;
		FileWriter fstream = null;

		//Open a text file for writing and write the tracks themselves
		//  The first time into the file, we need a different method
		
		try {
			feedbackManager.sendUpdateToUI(server, "Writing manifest...");
			
			//  Copy the database to a special location for this manifest
			if (AiTunes.isiTunesReady() && synchronizer.isSyncingiTunes())
			{
				logger.info("Copying master iTunes database for " + udn);
				// Copies the master database to a per-UDN file built from ITUNES_DATABASE_PATTERN,
				// under the same readiness and sync check used later for pulling AiTunes data.
				FileUtils.copyFile(new File(Globals.DATABASE), new File(String.format(Globals.ITUNES_DATABASE_PATTERN, udn)));
			}
		
			logger.info("Writing manifest for " + udn);
			//also clear out the previous information - basically overwrite the file at the beginning, then append afterwards
			//Hopefully, only one thread accessing the manifesting is generated at a time
			if (!m.exists())
			{
				// Both branches leave an empty file; the FileWriter below also opens without
				// append, so it writes from the start.
				m.createNewFile();
			}
			else
			{
				m.delete();
				m.createNewFile();
					
			}
			
			SimpleDateFormat format = new SimpleDateFormat();
			Date date = new Date();
			// The stamp is taken in GMT, and the space is later replaced by T, giving the form
			// yyyy-MM-ddTHH:mm:ss.
			format.applyPattern("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			// The opening manifest tag is deliberately left without its closing >: the trackCount
			// attribute and the > are added to the StringBuilder later and land in the first
			// appended chunk.
			String str = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\r\n<manifest version=\"1.0.0.0\" destId=\"" + udn + 
					"\" stamp=\"" + format.format(date).replace(" ", "T") + 
					"\" srceId=\""+ Globals.CONTRIBUTOR_ID + 
					"\" srceName=\"" + Globals.CONTRIBUTOR_NAME +
					"\" srceDescription=\"" + Globals.CONTRIBUTOR_DESC + 
					"\" appName=\"UnifiedSync\" appVersion=\"" + Globals.APP_VERSION + "\" ";
			
			fstream = new FileWriter(m.getAbsoluteFile());
			fileOut = new BufferedWriter(fstream);
			
			fileOut.write(str);
			
			fileOut.close();
			fstream.close();
		
		} catch (IOException e) {
			// A failed header write is only logged; the run goes on and appends to whatever file
			// exists.
			logger.error(Utilities.ExceptionLogger(e));
		} 

		logger.info("Pulling tracks and playlists from database for " + udn);
		
		// An interrupt at this point leaves only the header in the file, and submitManifest is not
		// called.
		if (!Thread.currentThread().isInterrupted())
		{
			//Pull all the information from the Synchronizer objects - iTunes and folder are separated out

			synchronizer.getFmManager().getSqlManager().openFolderForServer(udn);

			if (AiTunes.isiTunesReady() && synchronizer.isSyncingiTunes())
			{
				synchronizer.getSQLManager().openiTunesForServer(udn);
				// The sync type picks the AiTunes tracks. ALL takes every syncable track,
				// ALL_PLAYLISTS only tracks in some playlist, and SELECTED_PLAYLISTS only tracks
				// of the server's chosen playlists. ALL and ALL_PLAYLISTS both take every
				// playlist, and any other type adds nothing from AiTunes.
				switch (server.getSyncType())
				{
				case ALL:
					try {
						logger.info("Pulling tracks from database for " + udn);
						tracks = synchronizer.getSQLManager().getAllSyncableiTunesTracks();
						logger.info("Pulling playlists from database for " + udn);
						playlists = synchronizer.getSQLManager().getAlliTunesPlaylists();
					} catch (SQLException e) {
						logger.error(Utilities.ExceptionLogger(e));
					}
					break;
				case ALL_PLAYLISTS:
					try {
						logger.info("Pulling playlist tracks from database for " + udn);
						tracks = synchronizer.getSQLManager().getAlliTunesPlaylistTracks();
						logger.info("Pulling playlists from database for " + udn);
						playlists = synchronizer.getSQLManager().getAlliTunesPlaylists();
					} catch (SQLException e) {
						logger.error(Utilities.ExceptionLogger(e));
					}
					break;
				case SELECTED_PLAYLISTS:
					try
					{
						AiTunesPlaylist playlist = null;
						logger.info("Pulling playlists from database for " + udn);
						// The cast needs getPlaylistsToSync to return an ArrayList. With an empty
						// list, playlists stays empty and tracks stays null, so only folder data
						// is written.
						ArrayList<String> playlistNames = (ArrayList<String>) server.getPlaylistsToSync();
						playlists = new ArrayList<IPlaylist>();
						
						if (playlistNames.size() > 0)
						{
							for (String playlistName : playlistNames)
							{
								try
								{
									// A playlist that throws or comes back null is skipped without
									// stopping the others. Its tracks can still arrive through
									// getAllSelectediTunesPlaylistsTracks, which takes the names
									// rather than the loaded playlists.
									logger.info("Getting playlist from DB for manifest" + (": " + playlistName));
									playlist = synchronizer.getSQLManager().getiTunesPlaylistFromDB(playlistName);
									if (playlist != null)
									{
										playlists.add(playlist);
									}
								}
								catch (Exception e)
								{
									logger.warn(String.format("Exception getting playlist %s from DB for manifest: %s", playlistName, Utilities.ExceptionLogger(e)));
								}
							}
							
							logger.info("Pulling playlist tracks from database for " + udn);
							tracks = synchronizer.getSQLManager().getAllSelectediTunesPlaylistsTracks(playlistNames);
						}
					}
					catch (SQLException e)
					{
						logger.error(Utilities.ExceptionLogger(e));
					}
					break;
				default:
					break;
				}
			}
			
			//add the folder information to the information already gathered from iTunes
			try
			{
				// A null here means no AiTunes tracks were pulled. Otherwise folder tracks are
				// added into the collection the AiTunes query returned.
				if (tracks==null) {
					tracks = synchronizer.getFmManager().getSqlManager().getAllFolderTracksFromDB();
				} else {
					tracks.addAll(synchronizer.getFmManager().getSqlManager().getAllFolderTracksFromDB());
				}
				ArrayList<IPlaylist> folderPlaylists = (ArrayList<IPlaylist>) synchronizer.getFmManager().getSqlManager().getAllFolderPlaylistsFromDB();
				
				if (playlists==null) {
					playlists = folderPlaylists;
				} else {
					playlists.addAll(folderPlaylists);
				}
			}
			catch (SQLException e)
			{
				logger.error(Utilities.ExceptionLogger(e));
			}
			
			// totalTracks counts AiTunes plus folder tracks and becomes the trackCount attribute.
			int totalTracks = (tracks == null) ? 0 : tracks.size();
			logger.info("There are " + totalTracks + " tracks to process");
			
			StringBuilder sb = new StringBuilder();
			
			// Completes the header's opening tag; this text and <tracks> go out with the first
			// chunk written.
			sb.append("trackCount=\"" + totalTracks + "\">\n\t<tracks>\n");
			
			int playlistSongs = 0;
			if (tracks!=null)
			{
				int trackCount = tracks.size();
				int current = 0;
				
				logger.info("Writing tracks to manifest file");
				
				for (SimpleTrack temp : tracks) {
					current++;
					feedbackManager.sendUpdateToUI(server, new SyncProgressMessage(current, trackCount, temp.getTrackTitle(), "Writing manifest tracks"));
					
					sb.append("\t\t" + temp.getTrackAsXML() + "\n");
					// Flushes every 10000 tracks so the builder stays bounded: 25000 tracks give
					// writes at 10000 and 20000, and the 5000 left go out after the loop. println
					// ends each chunk with a newline. The builder is reset in finally, so a failed
					// write drops that chunk.
					if (current%10000==0)
					{
						logger.info("Writing tracks chunk to manifest file");
						try {
							fstream = new FileWriter(m.getAbsoluteFile(), true);
							fileOut = new BufferedWriter(fstream);
							
							PrintWriter pw = new PrintWriter(fileOut);
							
							pw.println(sb.toString());
							
							pw.close();
							fileOut.close();
							fstream.close();
						} catch (IOException e) {
							logger.error(Utilities.ExceptionLogger(e));
						} finally {
							//  Reset string builder
							sb.setLength(0);
						}
					}
				}
				
				// Writes the tracks left over after the last full chunk.
				if (sb.length()>0)
				{
					logger.info("Writing tracks chunk to manifest file");
					try {
						fstream = new FileWriter(m.getAbsoluteFile(), true);
						fileOut = new BufferedWriter(fstream);
						
						PrintWriter pw = new PrintWriter(fileOut);
						
						pw.println(sb.toString());
						
						pw.close();
						fileOut.close();
						fstream.close();
					} catch (IOException e) {
						logger.error(Utilities.ExceptionLogger(e));
					} finally {
						sb.setLength(0);
					}
				}
				// A 0/0 progress message clears the progress shown for this server.
				feedbackManager.sendUpdateToUI(server, new SyncProgressMessage(0, 0, ""));
			}

			// If tracks was null, the builder still holds the trackCount and <tracks> text, which
			// now travel with the playlist output.
			sb.append("\t</tracks>\n\t<playlists>\n");
			
			if (playlists != null)
			{
				int trackCount = playlists.size();
				int currentTrack = 0;
				IPlaylist temp;	
				
				logger.info("Writing playlists to manifest file");
				
				for( Iterator<IPlaylist> i = playlists.iterator(); i.hasNext(); ) {
					// On interrupt the method returns before the closing tags are written and
					// before submitManifest.
					if (Thread.currentThread().isInterrupted())
					{
						Thread.yield();
						return;
					}
					
					temp = i.next();

					// Songs are counted before the local-track check, so playlists that end up
					// left out still count toward the flush threshold.
					playlistSongs = playlistSongs + temp.getTrackCount();
					
					currentTrack++;
					
					logger.info("Constructing " + temp.getName() + " with " + temp.getTrackCount() + " tracks");
					feedbackManager.sendUpdateToUI(server, new SyncProgressMessage(currentTrack, trackCount, temp.getName() + " (" + temp.getTrackCount() + " tracks)", "Writing manifest playlists"));
					
					// toXMLString runs for every playlist, but its output is kept only when the
					// playlist has local tracks.
					String xml = temp.toXMLString(synchronizer);

				
					// Playlists with no local tracks are left out of the manifest.
					if (temp.getLocalTrackCount()==0)
					{

					} else {	
						// The flush threshold is counted in songs, not playlists: playlists of
						// 6000 and 5000 songs reach 11000, which is above 10000, so both are
						// written and the counter goes back to 0.
						sb.append(xml + "\n");
	
						// Chunk up the playlist writing to the file in case it is too big to work at one time
						if (playlistSongs > 10000)
						{
							logger.info("Writing playlist chunk to manifest file");
							try
							{
								fstream = new FileWriter(m.getAbsoluteFile(), true);
								fileOut = new BufferedWriter(fstream);
								
								PrintWriter pw = new PrintWriter(fileOut);
								
								pw.println(sb.toString());
								
								pw.close();
								fileOut.close();
								fstream.close();
							}
							catch (IOException e)
							{
								logger.error(Utilities.ExceptionLogger(e));
							}
							finally
							{
								//  Reset song count and string builder
								sb.setLength(0);
								playlistSongs = 0;
							}
						}
					}
				}
				
				// Writes the playlists left over after the last threshold flush.
				if (sb.length()>0)
				{
					logger.info("Writing playlist chunk to manifest file");
					try
					{
						fstream = new FileWriter(m.getAbsoluteFile(), true);
						fileOut = new BufferedWriter(fstream);
						
						PrintWriter pw = new PrintWriter(fileOut);
						
						pw.println(sb.toString());
						
						pw.close();
						fileOut.close();
						fstream.close();
					}
					catch (IOException e)
					{
						logger.error(Utilities.ExceptionLogger(e));
					}
					finally
					{
						sb.setLength(0);
					}
				}
				
				feedbackManager.sendUpdateToUI(server, new SyncProgressMessage(0, 0, ""));
			}
			
			// The closing playlists tag stays in the builder and goes out in the final write
			// below, along with any leftover text.
			sb.append("\t</playlists>");
		
			// The database is closed once all data has been read; the remaining steps only touch
			// the file.
			synchronizer.getSQLManager().close();

			//close back down
			try {
				// Appends whatever the builder still holds, which at least includes the closing
				// tracks and playlists tags.
				fstream = new FileWriter(m.getAbsoluteFile(), true);
				fileOut = new BufferedWriter(fstream);
				
				PrintWriter pw = new PrintWriter(fileOut);
				
				pw.println(sb.toString());
				
				pw.close();
				fileOut.close();
				fstream.close();
			} catch (IOException e) {
				logger.error(Utilities.ExceptionLogger(e));
			} 
			
			// A separate append writes </manifest> on its own line, finishing the document before
			// submitManifest is called.
			try {
				fstream = new FileWriter(m.getAbsoluteFile(), true);
				fileOut = new BufferedWriter(fstream);
				
				PrintWriter pw = new PrintWriter(fileOut);

				pw.println("</manifest>");
				
				pw.close();
				fileOut.close();
				fstream.close();
			} catch (IOException e) {
				logger.error(Utilities.ExceptionLogger(e));
			}

			//Tell the synchronizer that it is time to submit the manifest
			synchronizer.submitManifest();
		}
		
		Thread.yield();
	}
}
