package com.welnonix.syncapp;

import com.welnonix.syncapp.support.Server;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import mediaserver.MediaServerStandIn;

/**
 * Starts the program as SyncApp.main does, in a fresh home folder. Each test class runs in its own
 * JVM (see the pom), since Globals derives its paths from the home folder once.
 */
public class TestApp {

	public static File start() throws Exception {
		// The program browses mDNS on every interface: never outside the namespace.
		if (NetworkInterface.getByName("veth-app") == null) {
			throw new IllegalStateException("run the tests through stubs/netns.sh (see README)");
		}
		File home = home();
		SyncApp.main(new String[0]);
		waitFor(() -> SyncApp.getUpdateManager() != null && new File(Globals.SERVER_DATABASE).exists(), 20000);
		Thread.sleep(1000);
		return home;
	}

	/** A new home folder for this JVM, set before Globals reads it. */
	public static File home() throws Exception {
		if (System.getProperty("user.home").contains("lumenfield-home")) return new File(System.getProperty("user.home"));
		File home = Files.createTempDirectory("lumenfield-home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		return home;
	}

	public static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(100);
		}
	}

	/** A media server stand-in at this address, with its storage in a new folder. */
	public static MediaServerStandIn standIn(String address, int port, String udn, long capacity, String... more) throws Exception {
		java.util.Map<String, String> settings = new java.util.HashMap<>();
		settings.put("address", address);
		settings.put("port", String.valueOf(port));
		settings.put("udn", udn);
		settings.put("name", "Stand-in " + port);
		settings.put("capacity", String.valueOf(capacity));
		settings.put("storage", Files.createTempDirectory("standin").toString());
		for (int i = 0; i < more.length; i += 2) settings.put(more[i], more[i + 1]);
		return new MediaServerStandIn(settings).start();
	}

	/** A PCM WAV file (8 kHz mono 8-bit) with its tags in a LIST/INFO chunk, and an ID3v2.4 one if frames are given. */
	public static File wav(File file, String title, String artist, String album, int track, int seconds, String... id3Frames) throws Exception {
		java.io.ByteArrayOutputStream info = new java.io.ByteArrayOutputStream();
		info.write("INFO".getBytes());
		String[][] tags = { { "INAM", title }, { "IART", artist }, { "IPRD", album }, { "ITRK", String.valueOf(track) } };
		for (String[] tag : tags) {
			byte[] value = (tag[1] + (tag[1].length() % 2 == 0 ? "\0\0" : "\0")).getBytes();
			info.write(tag[0].getBytes());
			info.write(le(value.length, 4));
			info.write(value);
		}
		byte[] data = new byte[8000 * seconds];
		java.util.Arrays.fill(data, (byte) (title.hashCode() & 0x7f));
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write("WAVEfmt ".getBytes());
		body.write(le(16, 4));
		body.write(le(1, 2));
		body.write(le(1, 2));
		body.write(le(8000, 4));
		body.write(le(8000, 4));
		body.write(le(1, 2));
		body.write(le(8, 2));
		body.write("LIST".getBytes());
		body.write(le(info.size(), 4));
		info.writeTo(body);
		if (id3Frames.length > 0) {
			byte[] tag = id3v24(id3Frames);
			body.write("id3 ".getBytes());
			body.write(le(tag.length, 4));
			body.write(tag);
		}
		body.write("data".getBytes());
		body.write(le(data.length, 4));
		body.write(data);
		java.io.ByteArrayOutputStream riff = new java.io.ByteArrayOutputStream();
		riff.write("RIFF".getBytes());
		riff.write(le(body.size(), 4));
		body.writeTo(riff);
		Files.write(file.toPath(), riff.toByteArray());
		return file;
	}

	/** An AIFF file (8-bit mono), its rate an 80-bit extended float and its tags in an ID3v2.4 chunk. */
	public static File aiff(File file, int rate, int seconds, String... id3Frames) throws Exception {
		byte[] tag = id3v24(id3Frames);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		int exponent = 31 - Integer.numberOfLeadingZeros(rate);
		out.writeBytes("FORM\0\0\0\0AIFFCOMM");
		out.writeInt(18);
		out.writeShort(1);
		out.writeInt(rate * seconds);
		out.writeShort(8);
		out.writeShort(16383 + exponent);
		out.writeLong((long) rate << (63 - exponent));
		out.writeBytes("ID3 ");
		out.writeInt(tag.length);
		out.write(tag);
		out.writeBytes("SSND");
		out.writeInt(8 + rate * seconds);
		out.write(new byte[8 + rate * seconds]);
		byte[] form = bytes.toByteArray();
		java.nio.ByteBuffer.wrap(form).putInt(4, form.length - 8);
		Files.write(file.toPath(), form);
		return file;
	}

	/** An MPEG-1 layer III stream of silent 128 kbps frames, with no tag at all. */
	public static File untaggedMp3(File file, int frames) throws Exception {
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < frames; i++) out.write(frame);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/** An ID3v2.4 tag of Latin-1 text frames (an ID, then its text), its sizes synchsafe: 7 bits a byte. */
	private static byte[] id3v24(String... frames) throws Exception {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			body.write(frames[i].getBytes());
			body.write(synchsafe(1 + frames[i + 1].length()));
			body.write(new byte[3]);
			body.write(frames[i + 1].getBytes());
		}
		java.io.ByteArrayOutputStream tag = new java.io.ByteArrayOutputStream();
		tag.write(new byte[] { 'I', 'D', '3', 4, 0, 0 });
		tag.write(synchsafe(body.size()));
		body.writeTo(tag);
		return tag.toByteArray();
	}

	private static byte[] synchsafe(int value) {
		return new byte[] { (byte) (value >> 21 & 0x7f), (byte) (value >> 14 & 0x7f), (byte) (value >> 7 & 0x7f), (byte) (value & 0x7f) };
	}

	private static byte[] le(int value, int bytes) {
		byte[] out = new byte[bytes];
		for (int i = 0; i < bytes; i++) out[i] = (byte) (value >> (8 * i));
		return out;
	}

	/** Clicks a button of the dialog that shows it, once the dialog is up. */
	public static void click(String text) throws Exception {
		waitFor(() -> shownButton(text) != null, 10000);
		// JOptionPane resets its value once its dialog is shown: a click before that is lost.
		Thread.sleep(500);
		SwingUtilities.invokeLater(shownButton(text)::doClick);
	}

	/** The button with this text on a dialog that is showing, or null. */
	public static javax.swing.AbstractButton shownButton(String text) {
		javax.swing.AbstractButton button;
		for (java.awt.Window window : java.awt.Window.getWindows()) {
			if (window instanceof javax.swing.JDialog && window.isShowing() && (button = find(window, text)) != null) return button;
		}
		return null;
	}

	private static javax.swing.AbstractButton find(java.awt.Container container, String text) {
		for (java.awt.Component child : container.getComponents()) {
			if (child instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) child).getText())) return (javax.swing.AbstractButton) child;
			if (child instanceof java.awt.Container) {
				javax.swing.AbstractButton found = find((java.awt.Container) child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A server with this UDN on loopback, as discovery lists it in the window. */
	public static Server listServer(String udn) throws Exception {
		Server server = new Server("127.0.0.1", "");
		server.setUDN(udn);
		server.setWebPort(9);
		SyncApp.getSyncManager().addAvailableServer(server);
		flushEventThread();
		return server;
	}

	/** Lets the event thread run what was handed to it so far. */
	public static void flushEventThread() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
	}
}
