/*
 * Watches the local network over multicast DNS for services of type "_ac-mcs._tcp.local." and
 * hands each resolved one to an MMSInfoRetriever on the app's thread pool. run() builds the
 * service listener, obtains the JmmDNS instance and registers a topology listener; the service
 * listener is attached only from that topology listener's callbacks, and re-attached on each
 * interface change. run() then returns while the registered listeners keep receiving events.
 */
package com.welnonix.syncapp.discovery;

import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.support.Server;

import javax.jmdns.JmmDNS;
import javax.jmdns.NetworkTopologyEvent;
import javax.jmdns.NetworkTopologyListener;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.apache.log4j.Logger;

public class MMSDiscovery implements Runnable{
	private Logger logger = Logger.getLogger(this.getClass());
	private JmmDNS jmmDNS;
	private ServiceListener listener;
	private String mDNSTag = "_ac-mcs._tcp.local.";
	
	@Override
	public void run() {
		logger.info("Discovery service started...");
		this.listener = new ServiceListener()
		{
			public void serviceAdded(ServiceEvent event)
			{
				// serviceAdded carries only a name; requesting info with a 1 ms timeout starts
				// resolution, whose result arrives in serviceResolved.
				MMSDiscovery.this.jmmDNS.requestServiceInfo(event.getType(), event.getName(), 1L);
			}

			public void serviceRemoved(ServiceEvent event)
			{
			}

			public void serviceResolved(ServiceEvent event) {
				// IPv4 addresses come first; an IPv6 one is bracketed, as a URL needs it. A
				// service that resolved with no address can't be reached.
				final String[] hosts = event.getInfo().getHostAddresses();
				if (hosts.length == 0) {
					logger.warn("Resolved with no address: " + event.getInfo().getName());
					return;
				}
				final String resolved = "Resolved: " + event.getInfo().getName() + " port:" + event.getInfo().getPort() + " info:" + event.getInfo().getServer() + " @ " + hosts[0];
				// The server name loses ".local.", so "den.local." becomes "den".
				Server s = new Server(hosts[0],event.getInfo().getServer().toString().replace(".local.", ""));
				
	            // Ports come from the "wsp" and "csp" text properties; a missing or empty value
	            // falls back to 80 and 5004.
	            final String webPortString = event.getInfo().getPropertyString("wsp");
				final String ctrlPortString = event.getInfo().getPropertyString("csp");
				// Braces are stripped, so "{AB-12}" becomes "AB-12"; an empty name leaves the UDN
				// unset.
				final String udn = event.getInfo().getName().replace("{", "").replace("}","");
				if (webPortString != null && webPortString.length() > 0) {
					s.setWebPort(webPortString);
				} else {
					s.setWebPort(80);
				}
				
				if (ctrlPortString != null && ctrlPortString.length() > 0) {
					s.setCtrlPort(ctrlPortString);
				} else {
					s.setCtrlPort(5004);
				}
				if (udn.length() > 0) {
					s.setUDN(udn);
				}
				
				logger.info(resolved);
				SyncApp.getThreadPool().execute(new MMSInfoRetriever(s, MMSInfoRetriever.Source.DISCOVERY));
			}
		};
		
		this.jmmDNS = JmmDNS.Factory.getInstance();
		this.jmmDNS.addNetworkTopologyListener(new NetworkTopologyListener()
		{
			public void inetAddressRemoved(NetworkTopologyEvent event)
			{
				// Removing before adding keeps the same listener from being registered twice for
				// the tag.
				MMSDiscovery.this.jmmDNS.removeServiceListener(MMSDiscovery.this.mDNSTag, listener);
				MMSDiscovery.this.jmmDNS.addServiceListener(mDNSTag, listener);
			}

			public void inetAddressAdded(NetworkTopologyEvent event)
			{
				MMSDiscovery.this.jmmDNS.removeServiceListener(MMSDiscovery.this.mDNSTag, listener);
				MMSDiscovery.this.jmmDNS.addServiceListener(mDNSTag, listener);
			}
		});
		
		Thread.yield();
	}
}
