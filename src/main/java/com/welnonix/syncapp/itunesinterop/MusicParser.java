/*
 * Runs the external library tool and turns its standard output into UI progress messages, using a
 * producer thread and a consumer thread. parse starts a MusicParserWorker, then reads the tool's
 * output line by line on the calling thread and appends each line to eventQueue under eventLock.
 * The worker drains that queue and forwards every line that builds into an iTunesProgressMessage
 * to the manager. Setting productionOver tells the worker to stop once the queue is empty, and
 * parse waits for it with join.
 */
package com.welnonix.syncapp.itunesinterop;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.managers.AiTunesManager;
import com.welnonix.syncapp.strings.Localizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.itunesprogress.iTunesGeneralMessage;
import com.welnonix.syncapp.support.itunesprogress.iTunesProgressMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class MusicParser implements IParseiTunes {

	private Logger logger = Logger.getLogger(this.getClass());

	private AiTunesManager iTunesManager;

	/**
	 * Lines read from the tool that the worker has not yet taken; both threads touch it only while
	 * holding eventLock.
	 */
	protected LinkedList<String> eventQueue = new LinkedList<String>();
	protected final Object eventLock = new Object();
	protected boolean productionOver = false;

	public MusicParser(AiTunesManager iTunesManager) {
		this.iTunesManager = iTunesManager;
	}

	public MusicParser() {
		super();
	}

	public void parse() {

		try {
			// The worker is started before the tool so that it is already draining the queue while
			// output arrives.
			Thread worker = new Thread(new MusicParserWorker(this.iTunesManager));
			worker.start();

			// The tool receives the data folder through a workingDir= argument.
			String[] cmd = { AiTunes.getiTunesCLIPath(), String.format("workingDir=%s", Globals.DATA_FOLDER) };

			long beginParsingNativeLib = System.currentTimeMillis();
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				synchronized (this.eventLock) {
					this.eventQueue.add(line);
				}
			}

			this.productionOver = true;

			// Blocks until the worker has emptied the queue and sent its completion message, so
			// parse returns only after every line has been handled.
			worker.join();

			long endParsingNativeLib = System.currentTimeMillis();
			logger.info("Took " + (endParsingNativeLib - beginParsingNativeLib) + "ms process itunes library with tool");
			
			try {
				SyncApp.getMainWindow().statusUpdate("Successfully parsed iTunes library");
			} catch (Exception e) {
				logger.error(Utilities.ExceptionLogger(e));
			}
		} catch (Exception e) {
			// Any failure, including a tool that cannot be started, is logged; the caller gets no
			// signal.
			logger.error(Utilities.ExceptionLogger(e));
		} finally {
			// Ends the worker whether or not the tool ran.
			this.productionOver = true;
		}

	}

	private class MusicParserWorker implements Runnable {

		private Logger logger = Logger.getLogger(this.getClass());
		private AiTunesManager iTunesManager;

		public MusicParserWorker(AiTunesManager iTunesManager) {
			this.iTunesManager = iTunesManager;
		}

		public void run() {
			LinkedList<String> tempQueue = new LinkedList<String>();

			for (;;) {
				synchronized (MusicParser.this.eventLock) {
					if (MusicParser.this.productionOver && MusicParser.this.eventQueue.size() == 0) {
						logger.info("MPW:DONE");
						break;
					} else {
						// Lines are moved to a local queue so that the lock is released before the
						// slower message building and UI calls run.
						tempQueue.addAll(MusicParser.this.eventQueue);
						MusicParser.this.eventQueue.clear();
					}
				}

				String line;
				while (tempQueue.size() > 0 && ((line = tempQueue.pop()) != null)) {
					logger.info(line);

					iTunesProgressMessage itpm = iTunesProgressMessage.buildMessage(line);
					
					if (itpm != null) {
						this.iTunesManager.sendStatusToUi(itpm);
					}
				}
			}
			
			iTunesGeneralMessage itgm = new iTunesGeneralMessage(iTunesProgressMessage.iTunesProgressMessageType.iTunesLibraryData, Localizer.getString(Localizer.StringResourceId.iTunesParseCompleted));
			this.iTunesManager.sendStatusToUi(itgm);
		}

	}

}
