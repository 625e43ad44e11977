/*
 * Uploads one track's art file to a server with a single HTTP PUT and logs the result. The
 * constructor takes the server's address and ID from the synchronizer and builds an HTTP client.
 * run sends the file along with headers that describe the track and the file, then closes the
 * client in its finally block, so an instance is good for one upload.
 */
package com.welnonix.syncapp.manifest;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.ITrack;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ManifestArtSyncer implements Runnable
	{
	private Logger logger = Logger.getLogger(this.getClass());
	ITrack trackForArt;
	File artForTrack;
	Synchronizer syncer;
	Server server;
	String targetServer;
	String targetServerID;
	CloseableHttpClient client;

	public ManifestArtSyncer(Synchronizer syncer, ITrack track, File art)
		{
		this.trackForArt = track;
		this.artForTrack = art;
		this.syncer = syncer;
		this.server = syncer.getServer();
		this.targetServer = server.getIpAddress();
		this.targetServerID = server.getUDN();
		// Each instance builds its own client, which run closes at the end.
		client = Utilities.getDefaultHttpClientBuilder().build();
		}

	@Override
	public void run() 
		{
		logger.info("*Art upload to "+server.getIpAddress() +" ("+server.getUDN()+") - Uploading art for "+trackForArt.getFileLoc());
		try 
			{
			// The target is built from the server address and web port, with
			// Globals.CONTRIBUTOR_ID passed as the srce query parameter.
			HttpPut put = new HttpPut("http://"+targetServer+":"+server.getWebPort()+"/manifestSync?a=submitArt&srce="+Globals.CONTRIBUTOR_ID);
			CloseableHttpResponse response = null;
			String name = null;
			String size = null;
			String stamp = null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Formatting in GMT, then replacing the space with T and appending Z, gives the stamp
			// an ISO 8601 UTC form.
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			// If the art file is missing, no request is sent and only a warning is logged.
			if(artForTrack.exists()) 
				{
				name = artForTrack.getName();
				size = String.valueOf(artForTrack.length());
				stamp = format.format(artForTrack.lastModified()).replace(" ", "T")+"Z";
				// The track's XML is encoded as UTF-8 and then Base64, so it fits in a single
				// header value.
				put.addHeader("X-AC-METADATA-64",new String(Base64.encodeBase64(trackForArt.toXMLString().getBytes("UTF-8"))));
				put.addHeader("X-AC-ARTFILE", name);
				put.addHeader("X-AC-ARTSIZE", size);
				put.addHeader("X-AC-ARTSTAMP", stamp);
				put.addHeader("Content-Type", "image/png");
				put.setEntity(new FileEntity(artForTrack));
				response = client.execute(put);
				// The response body is consumed before the status is read and the response is
				// closed, which releases the connection.
				EntityUtils.consumeQuietly(response.getEntity());
				int code = response.getStatusLine().getStatusCode();
				try 
					{
					response.close();
					} 
				catch (Exception e1) 
					{
					logger.error("*Art upload to "+server.getIpAddress() +" ("+server.getUDN()+") - Exception closing HTTP connection for "+trackForArt.getFileLoc()+" "+Utilities.ExceptionLogger(e1));
					}
				// Only 200 is logged as success; 500 is logged as a failure, and any other code is
				// logged as a warning that includes the code.
				switch(code)
					{
					case HttpStatus.SC_OK:
						logger.info("*Art upload to "+server.getIpAddress() +" ("+server.getUDN()+") - Uploaded art for "+trackForArt.getFileLoc());
						break;
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						logger.error("*Art upload to "+server.getIpAddress() +" ("+server.getUDN()+") - Failed to uploaded art for "+trackForArt.getFileLoc());
						break;
					default:
						logger.warn("*Art upload to "+server.getIpAddress() +" ("+server.getUDN()+") - Unexpected response code while uploading for "+trackForArt.getFileLoc()+" "+code);
						break;
					}
				} 
			else
				{
				logger.warn("*Art upload to "+server.getIpAddress() +" ("+server.getUDN()+") - server requested art, no art on disk: "+trackForArt.getFileLoc());
				}
			} 
		catch (MalformedURLException e) 
			{
			logger.error(Utilities.ExceptionLogger(e));
			} 
		catch (IOException e) 
			{
			logger.error(Utilities.ExceptionLogger(e));
			} 
		finally
			{
			// Runs on every path, including after the caught exceptions, so the per-instance
			// client is always closed.
			try 
				{
				client.close();
				} 
			catch (IOException e) 
				{
				logger.error(Utilities.ExceptionLogger(e));
				}
			}
		return;
		}

	}
