package com.welnonix.syncapp.discovery;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Asks a server for its information (manifestSync?a=getServerInfo) and fills a Server with it.
 * A discovered server is handed to the SyncManager; for a synchronizer the saved server is
 * updated and the synchronizer told whether the server answered.
 */
public class MMSInfoRetriever implements Runnable {
	public enum Source { DISCOVERY, SYNCHRONIZER }

	private Logger logger = Logger.getLogger(this.getClass());
	private Server server;
	private Synchronizer synchronizer;
	private Source source;

	public MMSInfoRetriever(Server server, Source source) {
		this(server, null, source);
	}

	public MMSInfoRetriever(Server server, Synchronizer synchronizer, Source source) {
		this.server = server;
		this.synchronizer = synchronizer;
		this.source = source;
	}

	/**
	 * Never throws: for a synchronizer this runs on a fixed schedule, which an exception would
	 * cancel.
	 */
	@Override
	public void run() {
		try {
			if (source == Source.DISCOVERY) {
				if (retrieveInto(server)) {
					SyncApp.getSyncManager().addAvailableServer(server);
					checkForReplacedServer();
				}
			} else {
				Server answer = new Server(server.getIpAddress(), server.getDnsName());
				answer.setWebPort(server.getWebPort());
				boolean alive = retrieveInto(answer);
				if (alive) {
					server.updateValues(answer);
					SyncApp.getFeedbackManager().serverInfoUpdate(server);
				}
				synchronizer.setAlive(alive);
			}
		} catch (Throwable e) {
			logger.error(String.format("MMSIR:%s:%s:UHE:%s", source, server.getIpAddress(), Utilities.ExceptionLogger(e)));
		}
	}

	/**
	 * A saved server that answers at this address under another UDN may have been replaced by
	 * this one: ask the user, unless they said never or not now.
	 */
	private void checkForReplacedServer() throws Exception {
		for (Map.Entry<String, Server> saved : SyncApp.getSyncManager().getServerSQLManager().getAllServersFromDB().entrySet()) {
			Server savedServer = saved.getValue();
			if (savedServer.getIpAddress().equals(server.getIpAddress())
					&& !savedServer.isSameServer(server)
					&& savedServer.neverReplace() == Server.SERVER_REPLACEMENT_MODE.SCHRODINGER) {
				logger.info(String.format("MMSIR:REPLACE?:%s:%s:%s", server.getIpAddress(), savedServer.getUDN(), server.getUDN()));
				SyncApp.getFeedbackManager().serverIpAddressMatchConfirmation(savedServer.getIpAddress(), server.getIpAddress());
			}
		}
	}

	/**
	 * @return true when the server answered with its information
	 */
	private boolean retrieveInto(Server target) {
		String url = "http://" + target.getIpAddress() + ":" + target.getWebPort() + "/manifestSync?a=getServerInfo";
		try (CloseableHttpClient httpClient = Utilities.getDefaultHttpClientBuilder().build();
			 CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.warn(String.format("MMSIR:%s:HTTP:%d", url, response.getStatusLine().getStatusCode()));
				return false;
			}
			Document info = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.getEntity().getContent());

			target.setFriendlyName(value(info, "friendlyName"));
			target.setDeviceDescription(value(info, "deviceDescription"));
			target.setDeviceType(value(info, "deviceType"));
			target.setManufacturer(value(info, "manufacturer"));
			target.setModelName(value(info, "modelName"));
			target.setModelNumber(value(info, "modelNumber"));
			target.setSerialNumber(value(info, "serialNumber"));
			target.setURLBase(value(info, "URLBase"));
			target.setStorage(value(info, "storage"));
			target.setStorageFree(value(info, "storageFree"));
			target.setSupportedFormats(value(info, "supportedFormats"));
			target.setSupportedPlaylists(value(info, "supportedPlaylists"));
			if (target.getUDN().isEmpty()) {
				target.setUDN(value(info, "UDN"));
			}
			return true;
		} catch (Exception e) {
			logger.info(String.format("MMSIR:%s:NO ANSWER:%s", url, e));
			return false;
		}
	}

	private static String value(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}
}
