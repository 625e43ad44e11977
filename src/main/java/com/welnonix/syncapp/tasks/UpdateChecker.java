/*
 * Fetches the latest available version from a fixed update URL and hands it to the owning
 * UpdateManager through setAvailableVersion. On Windows the first line of a plain-text body is the
 * version. On macOS the body is parsed as an appcast-style XML feed, and the sparkle:version
 * attribute of the first enclosure of the first item of the first channel is used. Non-200
 * responses and every exception leave the owner untouched; exceptions are only logged.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.managers.UpdateManager;
import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpdateChecker implements Runnable {

	private Logger logger = Logger.getLogger(this.getClass());
	private UpdateManager owner;

	public UpdateChecker (UpdateManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			URL url = new URL("http://updates.vendor.example/clients/syncapp/Mirage/" + (Globals.IS_WINDOWS ? "MediaSyncSetup.version" : "MediaSyncMac.xml"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);  
			connection.setRequestMethod("GET");
			// Only HTTP 200 is handled; any other status falls out of the switch with no version
			// set.
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				try {
					
					if (Globals.IS_MAC) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						//The feed is fetched remotely, so no DOCTYPE or external entities are allowed
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(connection.getInputStream());
						doc.getDocumentElement().normalize();
						// If the channel, item, enclosure or attribute is absent, item(0) or
						// getNamedItem returns null and the next getNodeType throws; the catch
						// below logs it and no version is set.
						Node channelNode = doc.getElementsByTagName("channel").item(0);
						if (channelNode.getNodeType() == Node.ELEMENT_NODE) {
							Element channel = (Element) channelNode;
							Node itemNode = channel.getElementsByTagName("item").item(0);
							if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
								Element item = (Element) itemNode;
								Node enclosureNode = item.getElementsByTagName("enclosure").item(0);
								if (enclosureNode.getNodeType() == Node.ELEMENT_NODE) {
									Element enclosure = (Element) enclosureNode;
									// The factory is not namespace-aware by default, so the
									// prefixed name is matched literally: <enclosure
									// sparkle:version="2.3.1"/> yields "2.3.1".
									Node versionNode = enclosure.getAttributes().getNamedItem("sparkle:version");
									if (versionNode.getNodeType() == Node.ATTRIBUTE_NODE) {
										String availableVersion = versionNode.getNodeValue();
										logger.info("Available version on server is " + availableVersion);
										owner.setAvailableVersion(availableVersion);
									}
								}
							}
						}
					}
					
					else if (Globals.IS_WINDOWS) {
						try(
								InputStreamReader isr = new InputStreamReader(connection.getInputStream());
								BufferedReader br = new BufferedReader(isr);
								) {
							String thisLine = null;
                            // Only the first line is read; an empty body leaves the version unset.
                            if((thisLine = br.readLine()) != null) {
                                owner.setAvailableVersion(thisLine);
                            }
						}catch (Exception e) {
							logger.error(Utilities.ExceptionLogger(e));
						}
					}
					
				} catch (Exception e) {
					logger.error(Utilities.ExceptionLogger(e));
				}
				
				break;
			}
		} catch (Exception e) {
			logger.error(Utilities.ExceptionLogger(e));
		}

		Thread.yield();
	}

}
