/*
 * STAND-IN for the media server, another company's device that can't be had here. It is not the
 * device's code: it does what the client's requests ask of it (see README), keeping on disk, per
 * contributor, the tracks, art and last manifest that contributor sent, and answering from that.
 *
 * Run: java -cp target/syncapp-6.4.20220607.0.jar stubs/mediaserver/MediaServerStandIn.java \
 *        --address A --port P --udn U --name N --firmware F --capacity BYTES --storage DIR
 *        [--model-port 80] [--item-ms 0] [--no-mdns]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaServerStandIn {
	public static final String SERVICE_TYPE = "_ac-mcs._tcp.local.";

	private final Map<String, String> settings;
	private final File storage;
	private final long capacity;
	private HttpServer web;
	private HttpServer model;
	private JmDNS jmdns;
	/** Manifest processing state per contributor: text, processed, total. */
	private final Map<String, Object[]> processing = new ConcurrentHashMap<>();

	public MediaServerStandIn(Map<String, String> settings) {
		this.settings = settings;
		this.storage = new File(settings.get("storage"));
		this.capacity = Long.parseLong(settings.get("capacity"));
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			String key = args[i].substring(2);
			settings.put(key, key.equals("no-mdns") ? "true" : args[++i]);
		}
		new MediaServerStandIn(settings).start();
	}

	public MediaServerStandIn start() throws IOException {
		storage.mkdirs();
		InetAddress address = InetAddress.getByName(settings.get("address"));
		web = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(settings.get("port"))), 0);
		web.createContext("/manifestSync", this::manifestSync);
		web.setExecutor(Executors.newCachedThreadPool());
		web.start();
		model = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(settings.getOrDefault("model-port", "80"))), 0);
		model.createContext("/MirageCfg/jsonModel", this::jsonModel);
		model.start();
		if (!settings.containsKey("no-mdns")) {
			jmdns = JmDNS.create(address);
			Map<String, String> txt = new HashMap<>();
			txt.put("wsp", settings.get("port"));
			txt.put("csp", "5004");
			jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, "{" + settings.get("udn") + "}", Integer.parseInt(settings.get("port")), 0, 0, txt));
		}
		System.out.println("Media server stand-in " + settings.get("udn") + " on " + address.getHostAddress() + ":" + settings.get("port"));
		return this;
	}

	public void stop() throws IOException {
		if (jmdns != null) jmdns.close();
		web.stop(0);
		model.stop(0);
	}

	public File contributorFolder(String contributor) {
		return new File(storage, safe(contributor));
	}

	private static String safe(String name) {
		return name.replaceAll("[^A-Za-z0-9.-]", "_");
	}

	private void manifestSync(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? parts[1] : "");
			}
			String contributor = query.getOrDefault("srce", "");
			byte[] body = exchange.getRequestBody().readAllBytes();
			switch (query.getOrDefault("a", "")) {
			case "getServerInfo": answer(exchange, 200, serverInfo()); break;
			case "submitManifest": submitManifest(exchange, contributor, body); break;
			case "submitFile": submitFile(exchange, contributor, body); break;
			case "submitArt": submitArt(exchange, contributor, body); break;
			case "removeContributor":
				deleteTree(contributorFolder(contributor));
				answer(exchange, 200, "");
				break;
			case "getContributors":
				StringBuilder ids = new StringBuilder();
				File[] folders = storage.listFiles(File::isDirectory);
				for (File folder : folders == null ? new File[0] : folders) ids.append(folder.getName()).append('\n');
				answer(exchange, 200, ids.toString());
				break;
			default: answer(exchange, 400, "unknown request");
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer(exchange, 500, String.valueOf(e));
		}
	}

	private String serverInfo() {
		String firmware = settings.getOrDefault("firmware", "6.5");
		return "<?xml version=\"1.0\"?><serverInfo>"
				+ tag("friendlyName", settings.get("name")) + tag("deviceDescription", "Media server stand-in")
				+ tag("deviceType", "MediaServer") + tag("manufacturer", "Stand-in") + tag("modelName", "StandIn")
				+ tag("modelNumber", firmware + " StandIn") + tag("serialNumber", settings.get("udn")) + tag("UDN", settings.get("udn"))
				+ tag("URLBase", "http://" + settings.get("address") + ":" + settings.get("port") + "/")
				+ tag("storage", String.valueOf(capacity)) + tag("storageFree", String.valueOf(capacity - usedBytes()))
				+ tag("supportedFormats", "mp3|flac|m4a|wav|aif|aiff") + tag("supportedPlaylists", "m3u") + "</serverInfo>";
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	private long usedBytes() {
		long used = 0;
		File[] folders = storage.listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			File[] files = new File(folder, "tracks").listFiles((dir, name) -> name.endsWith(".audio"));
			for (File file : files == null ? new File[0] : files) used += file.length();
		}
		return used;
	}

	/**
	 * The manifest is the contributor's whole set: tracks missing from it are dropped; tracks not
	 * held, or held with another size or time, are asked for.
	 */
	private void submitManifest(HttpExchange exchange, String contributor, byte[] body) throws Exception {
		NodeList tracks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getElementsByTagName("track");
		File folder = new File(contributorFolder(contributor), "tracks");
		folder.mkdirs();
		Map<String, Boolean> required = new LinkedHashMap<>();
		Set<String> keep = new HashSet<>();
		long requiredBytes = 0;
		long itemMillis = Long.parseLong(settings.getOrDefault("item-ms", "0"));
		for (int i = 0; i < tracks.getLength(); i++) {
			processing.put(contributor, new Object[] { "Reading manifest", i + 1, tracks.getLength() });
			Thread.sleep(itemMillis);
			Element track = (Element) tracks.item(i);
			String syncId = track.getAttribute("syncId");
			keep.add(safe(syncId));
			Map<String, String> held = heldMetadata(new File(folder, safe(syncId) + ".xml"));
			boolean same = held != null && held.get("FileSize").equals(track.getAttribute("FileSize"))
					&& held.get("FileTimeUtc").equals(track.getAttribute("FileTimeUtc"));
			required.put(syncId, !same);
			if (!same) requiredBytes += Long.parseLong(track.getAttribute("FileSize"));
		}
		processing.remove(contributor);
		File[] heldFiles = folder.listFiles();
		for (File held : heldFiles == null ? new File[0] : heldFiles) {
			if (!keep.contains(held.getName().replaceAll("\\.(xml|audio)$", ""))) held.delete();
		}
		if (requiredBytes > capacity - usedBytes()) {
			answer(exchange, 413, "");
			return;
		}
		Files.write(new File(contributorFolder(contributor), "manifest.xml").toPath(), body);
		StringBuilder response = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifestResponse><tracks>\n");
		for (Map.Entry<String, Boolean> track : required.entrySet()) {
			response.append("<track syncId=\"").append(track.getKey().replace("&", "&amp;").replace("\"", "&quot;"))
					.append("\" status=\"").append(track.getValue() ? "SyncRequired" : "InSync").append("\"/>\n");
		}
		answer(exchange, 200, response.append("</tracks></manifestResponse>\n").toString());
	}

	private static Map<String, String> heldMetadata(File file) throws Exception {
		return file.exists() ? attributes(Files.readAllBytes(file.toPath())) : null;
	}

	private static Map<String, String> attributes(byte[] trackXml) throws Exception {
		Element track = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(trackXml)).getDocumentElement();
		Map<String, String> values = new HashMap<>();
		for (int i = 0; i < track.getAttributes().getLength(); i++) {
			values.put(track.getAttributes().item(i).getNodeName(), track.getAttributes().item(i).getNodeValue());
		}
		return values;
	}

	/** Stores the audio; answers 205 when the announced art is not held yet. */
	private void submitFile(HttpExchange exchange, String contributor, byte[] body) throws Exception {
		if (body.length > capacity - usedBytes()) {
			answer(exchange, 413, "");
			return;
		}
		byte[] metadata = Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("X-AC-METADATA-64"));
		String name = safe(attributes(metadata).get("syncId"));
		File folder = new File(contributorFolder(contributor), "tracks");
		folder.mkdirs();
		Files.write(new File(folder, name + ".audio").toPath(), body);
		Files.write(new File(folder, name + ".xml").toPath(), metadata);
		String artName = exchange.getRequestHeaders().getFirst("X-AC-ARTFILE");
		boolean wantArt = artName != null && !artFile(exchange, contributor).exists();
		answer(exchange, wantArt ? 205 : 200, "");
	}

	private void submitArt(HttpExchange exchange, String contributor, byte[] body) throws Exception {
		File art = artFile(exchange, contributor);
		art.getParentFile().mkdirs();
		Files.copy(new ByteArrayInputStream(body), art.toPath(), StandardCopyOption.REPLACE_EXISTING);
		answer(exchange, 200, "");
	}

	private File artFile(HttpExchange exchange, String contributor) {
		String key = exchange.getRequestHeaders().getFirst("X-AC-ARTFILE") + "-" + exchange.getRequestHeaders().getFirst("X-AC-ARTSIZE")
				+ "-" + exchange.getRequestHeaders().getFirst("X-AC-ARTSTAMP");
		return new File(new File(contributorFolder(contributor), "art"), safe(key));
	}

	private void jsonModel(HttpExchange exchange) throws IOException {
		StringBuilder json = new StringBuilder("{\"Contributors\":[");
		for (Map.Entry<String, Object[]> state : processing.entrySet()) {
			if (json.charAt(json.length() - 1) == '}') json.append(',');
			json.append(String.format("{\"Id\":\"%s\",\"activeSyncText\":\"%s\",\"activeSyncProcessedItem\":%d,\"activeSyncTotalItems\":%d}",
					state.getKey(), state.getValue()[0], state.getValue()[1], state.getValue()[2]));
		}
		answer(exchange, 200, json.append("]}").toString());
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) deleteTree(child);
		file.delete();
	}
}
