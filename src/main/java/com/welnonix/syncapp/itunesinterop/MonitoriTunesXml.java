/*
 * Watches the library file named by Globals.ITUNESLIBRARY and relays its deletion, creation and
 * change events to the IHandleiTunesChanges given at construction. monitoriTunes resolves the file
 * through the VFS manager and starts a DefaultFileMonitor whose listener forwards each event to
 * the handler. initialScan, independent of any file event, asks the handler to process the library
 * once by passing true.
 */
package com.welnonix.syncapp.itunesinterop;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Utilities;

import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;
import org.apache.log4j.Logger;

public class MonitoriTunesXml implements IMonitoriTunes {

	private Logger logger = Logger.getLogger(this.getClass());

	private IHandleiTunesChanges changeHandler = null;

	private FileSystemManager fsManager = null;
	private FileObject fileObject = null;
	private FileListener fileListener = null;
	private DefaultFileMonitor defaultFileMonitor = null;

	public MonitoriTunesXml(IHandleiTunesChanges changeHandler) {
		this.changeHandler = changeHandler;
	}

	public void monitoriTunes() {
		try {
			fsManager = VFS.getManager();
			fileObject = fsManager.resolveFile(Globals.ITUNESLIBRARY);

			fileListener = new FileListener() {
				public void fileDeleted(final FileChangeEvent event) throws Exception {
					changeHandler.iTunesLibraryDeleted(event);
				}

				public void fileCreated(final FileChangeEvent event) throws Exception {
					changeHandler.iTunesLibraryCreated(event);
				}

				public void fileChanged(final FileChangeEvent event) throws Exception {
					changeHandler.iTunesLibraryChanged(event);
				}
			};
			defaultFileMonitor = new DefaultFileMonitor(fileListener);
			defaultFileMonitor.setRecursive(true);
			defaultFileMonitor.addFile(fileObject);
			defaultFileMonitor.start();

		} catch (FileSystemException e) {
			// If the file cannot be resolved or the monitor cannot be set up, the error is only
			// logged and no file events will reach the handler.
			logger.error(Utilities.ExceptionLogger(e));
		}
	}

	public void initialScan() {
		changeHandler.iTunesLibraryChanged(true);
	}

}
