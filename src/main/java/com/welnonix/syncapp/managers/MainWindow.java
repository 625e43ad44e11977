/*
 * Builds and drives the main Swing window: a list of known servers on the left, the selected
 * server's page in the centre and a status bar below. Selecting a server makes it currentServer,
 * tells the sync and feedback managers, and loadServerPage fills every control from that server's
 * pending (new*) settings. User edits change only those pending settings and mark them dirty.
 * Apply hands the server to SyncManager.commitServer on the thread pool, and Revert restores the
 * pending settings. Commits, removals, prompt answers and tasks run on SyncApp's thread pool,
 * while updates from the managers arrive through the public methods and propertyChange.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.Branding;
import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.manifest.information.ManifestInformation;
import com.welnonix.syncapp.strings.Localizer;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.SyncProgressMessage;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.about.AboutInfo;
import com.welnonix.syncapp.tasks.ExportLogs;
import com.welnonix.syncapp.tasks.ExternalDrivePermissionRequester;
import com.welnonix.syncapp.tasks.OpenUpdate;
import com.welnonix.syncapp.tasks.SetStartAtLogin;
import com.welnonix.syncapp.ui.controls.CheckBoxList;
import com.welnonix.syncapp.ui.controls.JCheckBoxAC;
import com.welnonix.syncapp.ui.controls.ManifestInformationJList;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.Logger;

/**
 * The program's one window: the server list, the selected server's page with its pending sync
 * settings, and the app-wide status bar. Every public member may be called from any thread and
 * hands its work to the Swing event thread.
 */
public class MainWindow implements PropertyChangeListener {
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * The listed servers are the model's own objects: the selection, the renderer and
	 * currentServer all point at the same instances.
	 */
	JFrame frame;
	DefaultListModel<Server> serverListModel = new DefaultListModel<>();
	JList<Server> serverList = new JList<>(serverListModel);
	/**
	 * The server whose page is shown; null until the user first selects one. It is read and
	 * written on the event thread, apart from the check in propertyChange.
	 */
	Server currentServer = null;

	// Server page
	JLabel serverNameLabel = new JLabel();
	JLabel serverInfoLabel = new JLabel();
	JLabel serverOnlineLabel = new JLabel();
	JLabel serverStatusLabel = new JLabel(" ");
	JProgressBar progressBar = new JProgressBar();
	JCheckBox shouldSyncBox = new JCheckBox("Sync with this server");
	JComboBox<Server.ITUNES_SYNC_TYPE> syncTypeBox = new JComboBox<>(Server.ITUNES_SYNC_TYPE.values());
	JCheckBox checkedOnlyBox = new JCheckBox("Checked music only");
	CheckBoxList playlistList = new CheckBoxList();
	DefaultListModel<String> folderListModel = new DefaultListModel<>();
	JList<String> folderList = new JList<>(folderListModel);
	JButton addFolderButton = new JButton("Add folder...");
	JButton removeFolderButton = new JButton("Remove folder");
	JButton applyButton = new JButton("Apply");
	JButton revertButton = new JButton("Revert");
	JButton stopContributingButton = new JButton("Stop contributing");
	JButton forgetButton = new JButton("Forget server");
	ManifestInformationJList syncDetailsList = new ManifestInformationJList();
	JPanel serverPage = new JPanel();

	// Status bar
	JLabel statusLabel = new JLabel(" ");
	JLabel updateLabel = new JLabel();
	JButton updateButton = new JButton("Download update");
	JCheckBox startAtLoginBox = new JCheckBox("Start at login");
	JButton exportLogsButton = new JButton("Export logs");
	JButton aboutButton = new JButton(Localizer.getString(Localizer.StringResourceId.About));

	/**
	 * A plain field is enough: it is only read and written inside event-thread runnables.
	 */
	private boolean permissionsPromptShowing = false;
	/**
	 * Volatile because a pool thread clears it after storing the user's answer, while the event
	 * thread reads it.
	 */
	private volatile boolean serverCombinePromptShowing = false;

	public MainWindow(boolean isAutorun, boolean isFirstRun, boolean cameFromInstaller) {
		try {
			// Builds on the event thread and waits, so the frame exists before the managers below
			// can push events at it. Starts iconified only for an autorun that is neither the
			// first run nor straight after installing.
			SwingUtilities.invokeAndWait(() -> build(isAutorun && !isFirstRun && !cameFromInstaller));
		} catch (Exception e) {
			logger.error(String.format("MW:BUILD:UHE:%s", Utilities.ExceptionLogger(e)));
		}
		// Subscribed after the build, so no manager event reaches the window before its controls
		// are in place.
		SyncApp.getiTunesManager().subscribe(this);
		SyncApp.getSyncManager().subscribe(this);
	}

	private void build(boolean startIconified) {
		frame = new JFrame(Branding.MAIN_WINDOW_TITLE);
		// Closing the window does not just hide it: the listener ends the whole program through
		// Utilities.appExit with status 0.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				Utilities.appExit("mainWindowClosed", 0);
			}
		});

		serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serverList.addListSelectionListener(e -> {
			// Ignores intermediate selection events, a cleared selection and a reselect of the
			// server already shown, so status and progress are reset only on a real change of
			// server.
			if (!e.getValueIsAdjusting() && serverList.getSelectedValue() != null && serverList.getSelectedValue() != currentServer) {
				selectServer(serverList.getSelectedValue());
			}
		});
		JScrollPane serverScroll = new JScrollPane(serverList);
		serverScroll.setBorder(BorderFactory.createTitledBorder("Servers"));
		serverScroll.setPreferredSize(new Dimension(260, 400));

		shouldSyncBox.addActionListener(e -> edit(() -> currentServer.setNewShouldSync(shouldSyncBox.isSelected())));
		syncTypeBox.addActionListener(e -> {
			// JComboBox.setSelectedItem, which loadServerPage calls, also fires this listener. The
			// comparison keeps that from marking settings dirty and from calling loadServerPage
			// again in a loop. The check boxes need no such guard, since setSelected fires no
			// action event.
			if (currentServer != null && currentServer.getNewSyncType() != syncTypeBox.getSelectedItem()) {
				edit(() -> currentServer.setNewSyncType((Server.ITUNES_SYNC_TYPE) syncTypeBox.getSelectedItem()));
			}
		});
		checkedOnlyBox.addActionListener(e -> edit(() -> currentServer.setNewSyncCheckedMusicOnly(checkedOnlyBox.isSelected())));
		// Added after the list's own listener, which ticks the box first.
		playlistList.addMouseListener(new MouseAdapter() {
			// Rebuilds the whole pending playlist list from every ticked box, as sync id strings,
			// rather than toggling one entry.
			@Override
			public void mousePressed(MouseEvent e) {
				edit(() -> {
					ArrayList<String> syncIds = new ArrayList<>();
					for (int i = 0; i < playlistList.getModel().getSize(); i++) {
						JCheckBoxAC box = playlistList.getModel().getElementAt(i);
						if (box.isSelected()) syncIds.add(box.getPlaylist().getSyncId().toString());
					}
					currentServer.setNewPlaylistsToSync(syncIds);
				});
			}
		});
		addFolderButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// The chooser is modal on the event thread; only an approved folder is added to the
			// shown server's pending locations.
			if (currentServer != null && chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				currentServer.addNewOtherLocation(chooser.getSelectedFile().getAbsolutePath());
				loadServerPage();
			}
		});
		removeFolderButton.addActionListener(e -> {
			if (folderList.getSelectedValue() != null) edit(() -> currentServer.removeOtherLocation(folderList.getSelectedValue()));
		});
		applyButton.addActionListener(e -> {
			// Captured now, so a selection change before the pool runs the task cannot change
			// which server is committed.
			Server server = currentServer;
			SyncApp.getThreadPool().execute(() -> {
				SyncApp.getSyncManager().commitServer(server);
				refreshCurrentServer();
			});
			// Disabled at once to block a second Apply; the refresh after the commit sets them
			// again from the server's dirty flag.
			applyButton.setEnabled(false);
			revertButton.setEnabled(false);
		});
		revertButton.addActionListener(e -> {
			currentServer.revertSettings();
			loadServerPage();
		});
		// Both actions only run for a server that has a synchronizer, and they run on the thread
		// pool.
		stopContributingButton.addActionListener(e -> runOnServer(server -> SyncApp.getSyncManager().stopContributingRemoveContent(server)));
		forgetButton.addActionListener(e -> runOnServer(server -> SyncApp.getSyncManager().deconfigureServer(server)));

		// Rows stack top to bottom in the order added.
		serverPage.setLayout(new BoxLayout(serverPage, BoxLayout.Y_AXIS));
		serverPage.add(row(serverNameLabel));
		serverPage.add(row(serverInfoLabel, serverOnlineLabel));
		serverPage.add(row(serverStatusLabel));
		serverPage.add(row(progressBar));
		serverPage.add(row(shouldSyncBox, new JLabel("iTunes:"), syncTypeBox, checkedOnlyBox));
		serverPage.add(titled(new JScrollPane(playlistList), "Playlists"));
		serverPage.add(titled(new JScrollPane(folderList), "Monitored folders"));
		serverPage.add(row(addFolderButton, removeFolderButton, new JLabel("   "), applyButton, revertButton));
		serverPage.add(row(stopContributingButton, forgetButton));
		serverPage.add(titled(new JScrollPane(syncDetailsList), Localizer.getString(Localizer.StringResourceId.MainWindowSyncDetailsLabel)));
		// Hidden until a server is selected; loadServerPage shows it.
		serverPage.setVisible(false);

		// Only Mac and Windows builds can set start at login; elsewhere the box stays disabled.
		startAtLoginBox.setEnabled(Globals.IS_MAC || Globals.IS_WINDOWS);
		startAtLoginBox.addActionListener(e -> SyncApp.getThreadPool().execute(new SetStartAtLogin(startAtLoginBox.isSelected())));
		exportLogsButton.addActionListener(e -> SyncApp.getThreadPool().execute(new ExportLogs()));
		aboutButton.addActionListener(e -> showAbout());
		updateButton.addActionListener(e -> SyncApp.getThreadPool().execute(new OpenUpdate()));
		updateButton.setVisible(false);
		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.add(statusLabel, BorderLayout.CENTER);
		statusBar.add(row(updateLabel, updateButton, startAtLoginBox, exportLogsButton, aboutButton), BorderLayout.EAST);

		frame.getContentPane().add(serverScroll, BorderLayout.WEST);
		frame.getContentPane().add(serverPage, BorderLayout.CENTER);
		frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
		frame.setSize(980, 680);
		frame.setLocationRelativeTo(null);
		if (startIconified) frame.setExtendedState(JFrame.ICONIFIED);
		frame.setVisible(true);
	}

	/**
	 * One left-aligned flow row holding the given components in order.
	 */
	private static JPanel row(JComponent... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JComponent component : components) row.add(component);
		return row;
	}

	private static JComponent titled(JComponent component, String title) {
		// Replaces any border the component had, such as a scroll pane's own border.
		component.setBorder(BorderFactory.createTitledBorder(title));
		return component;
	}

	/**
	 * Applies one edit to the shown server's pending settings and marks them dirty.
	 */
	private void edit(Runnable change) {
		// With no server shown, edits are dropped and nothing is marked dirty.
		if (currentServer == null) return;
		change.run();
		currentServer.setSettingsDirty(true);
		loadServerPage();
	}

	private void runOnServer(Consumer<Server> work) {
		// Captured like Apply; the work and the page refresh after it both run on the thread pool.
		Server server = currentServer;
		if (server != null && SyncApp.getSyncManager().serverHasSyncer(server.getUDN())) {
			SyncApp.getThreadPool().execute(() -> {
				work.accept(server);
				refreshCurrentServer();
			});
		}
	}

	/**
	 * What a user's selection does: updates for this server now reach the window.
	 */
	private void selectServer(Server server) {
		currentServer = server;
		// Both managers learn the new server's UDN; the feedback manager may not exist yet, hence
		// the null checks.
		SyncApp.getSyncManager().setCurrentServerID(server.getUDN());
		FeedbackManager feedbackManager = SyncApp.getFeedbackManager();
		if (feedbackManager != null) feedbackManager.setCurrentServerID(server.getUDN());
		// Clears the last server's status and progress before the new server's latest stored
		// update is shown.
		serverStatusLabel.setText(" ");
		progressBar.setValue(0);
		loadServerPage();
		if (feedbackManager != null) showMessage(feedbackManager.getLatestUpdateForServer(server));
	}

	/**
	 * Shows the selected server's values, pending settings, state and sync details.
	 */
	private void loadServerPage() {
		// Read once so every control below is filled from the same server.
		Server server = currentServer;
		serverPage.setVisible(server != null);
		if (server == null) return;
		showServerInfo();
		showAvailability();
		shouldSyncBox.setSelected(server.newShouldSync());
		syncTypeBox.setSelectedItem(server.getNewSyncType());
		checkedOnlyBox.setSelected(server.isNewSyncCheckedMusicOnly());
		DefaultListModel<JCheckBoxAC> playlists = new DefaultListModel<>();
		// The check boxes come from the iTunes manager and are reused: each is ticked when its
		// sync id string is in the server's pending list.
		for (JCheckBoxAC box : SyncApp.getiTunesManager().getAvailablePlaylistCheckboxes()) {
			box.setSelected(server.getNewPlaylistsToSync().contains(box.getPlaylist().getSyncId().toString()));
			playlists.addElement(box);
		}
		playlistList.setModel(playlists);
		folderListModel.clear();
		for (String folder : server.getNewOtherFoldersToSync()) folderListModel.addElement(folder);
		// Apply and Revert are enabled only while the pending settings differ from the saved ones
		// (dirty).
		applyButton.setEnabled(server.areSettingsDirty());
		revertButton.setEnabled(server.areSettingsDirty());
		// Stop contributing and Forget act through the server's synchronizer, so they are disabled
		// without one.
		boolean hasSyncer = SyncApp.getSyncManager().serverHasSyncer(server.getUDN());
		stopContributingButton.setEnabled(hasSyncer);
		forgetButton.setEnabled(hasSyncer);
		showSyncDetails();
		serverPage.revalidate();
		serverPage.repaint();
	}

	private void showServerInfo() {
		Server server = currentServer;
		if (server == null) return;
		serverNameLabel.setText(server.toString());
		// The %,d gives grouped digits by locale, e.g. 1234567 shows as 1,234,567 in an English
		// locale, and %s%% prints the percent value followed by a literal percent sign.
		serverInfoLabel.setText(String.format("IP %s - storage %,d bytes, %s%% free - firmware %s", server.getIpAddress(), server.getStorage(),
				server.getStorageFreeAsPercent(), server.getFirmwareVersion()));
	}

	private void showAvailability() {
		Server server = currentServer;
		if (server == null) return;
		Synchronizer syncer = SyncApp.getSyncManager().getSyncerForServer(server.getUDN());
		// Empty when no synchronizer exists for the server, since only a synchronizer tracks
		// whether it answers.
		serverOnlineLabel.setText(syncer == null ? "" : (syncer.isAlive() ? "Online" : "Offline"));
	}

	private void showSyncDetails() {
		DefaultListModel<ManifestInformation> infos = new DefaultListModel<>();
		// With no server shown or no synchronizer, the list is emptied.
		Synchronizer syncer = currentServer == null ? null : SyncApp.getSyncManager().getSyncerForServer(currentServer.getUDN());
		if (syncer != null) {
			// Copied once so the count and the items below come from the same snapshot.
			List<ManifestInformation> all = new ArrayList<>(syncer.getManifestInfos());
			// Shows at most MAX_MANIFEST_INFOS_IN_UI entries; with three more infos than that cap,
			// the cap's worth is listed and one AND_MORE row follows in place of the other three.
			for (int i = 0; i < all.size() && i < Globals.MAX_MANIFEST_INFOS_IN_UI; i++) infos.addElement(all.get(i));
			if (all.size() > Globals.MAX_MANIFEST_INFOS_IN_UI) {
				infos.addElement(new ManifestInformation(ManifestInformation.AND_MORE, Localizer.getString(Localizer.StringResourceId.AndMore),
						Localizer.getString(Localizer.StringResourceId.AndMoreHelpUrl)));
			}
		}
		syncDetailsList.setModel(infos);
	}

	private void showMessage(Object message) {
		if (message instanceof SyncProgressMessage) {
			SyncProgressMessage progress = (SyncProgressMessage) message;
			// The maximum is at least 1, so a total of 0 gives an empty bar (maximum 1, value 0)
			// rather than a zero-range one; total 200 with progress 50 fills a quarter.
			progressBar.setMaximum(Math.max(progress.getTotal(), 1));
			progressBar.setValue(progress.getTotal() > 0 ? progress.getProgress() : 0);
			// The action is appended after " - " only when present, e.g. "Copying - song.mp3".
			serverStatusLabel.setText(progress.getDescription() + (progress.getAction() == null || progress.getAction().isEmpty() ? "" : " - " + progress.getAction()));
		} else if (message != null) {
			// A null message leaves the status line as it was.
			serverStatusLabel.setText(message.toString());
		}
	}

	private void showAbout() {
		JEditorPane html = new JEditorPane("text/html", "<html>" + AboutInfo.GetAppInfo().toHtml()
				+ "<p>" + String.format(Globals.COPYRIGHT, Year.now().getValue(), Globals.APP_VERSION) + "</p></html>");
		html.setEditable(false);
		html.setCaretPosition(0);
		html.addHyperlinkListener(e -> {
			// Activated links open in the system browser; a failure is logged, not shown.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (Exception ex) {
					logger.warn(String.format("MW:ABOUT:LINK:%s", Utilities.ExceptionLogger(ex)));
				}
			}
		});
		JScrollPane scroll = new JScrollPane(html);
		scroll.setPreferredSize(new Dimension(520, 420));
		// Modal, so the caller waits on the event thread until the dialog is closed.
		JOptionPane.showMessageDialog(frame, scroll, Localizer.getString(Localizer.StringResourceId.About), JOptionPane.PLAIN_MESSAGE);
	}

	/** App-wide status line. */
	public void statusUpdate(String status) {
		SwingUtilities.invokeLater(() -> statusLabel.setText(status));
	}

	/** Sets the box without running SetStartAtLogin: an action listener fires on clicks only. */
	public void setStartAtLogin(boolean startAtLogin) {
		SwingUtilities.invokeLater(() -> startAtLoginBox.setSelected(startAtLogin));
	}

	public void refreshServerList() {
		SwingUtilities.invokeLater(() -> {
			// A repaint suffices: the list holds the server objects themselves, so changed values
			// show in place.
			serverList.repaint();
			showServerInfo();
		});
	}

	public void addServerToList(Server server) {
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < serverListModel.size(); i++) {
				// Any listed entry that isSameServer as this one means the new one is dropped.
				if (serverListModel.get(i).isSameServer(server)) return;
			}
			serverListModel.addElement(server);
		});
	}

	public void setSelectedServer(Server server) {
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < serverListModel.size(); i++) {
				// Same-server entries are swapped for this instance, so the selection below finds
				// it by equals.
				if (serverListModel.get(i).isSameServer(server)) serverListModel.set(i, server);
			}
			if (!serverListModel.contains(server)) serverListModel.addElement(server);
			// Selecting a different instance fires the list listener, which makes it the current
			// server.
			serverList.setSelectedValue(server, true);
		});
	}

	/** A String goes to the server's status line; a SyncProgressMessage drives the progress bar. */
	public void messageFromSynchronizers(Object message) {
		SwingUtilities.invokeLater(() -> showMessage(message));
	}

	public void updateServerInfo() {
		SwingUtilities.invokeLater(this::showServerInfo);
	}

	public void updateServerAvailability() {
		SwingUtilities.invokeLater(this::showAvailability);
	}

	public void updateSyncUpdate() {
		SwingUtilities.invokeLater(() -> {
			// The version text comes from the update manager when the runnable runs.
			updateLabel.setText("Update available: " + SyncApp.getUpdateManager().getAvailableVersion());
			updateButton.setVisible(true);
		});
	}

	public void refreshCurrentServer() {
		SwingUtilities.invokeLater(this::loadServerPage);
	}

	/** Offers the permissions article and a new request for drive access, one prompt at a time. */
	public void promptForOsPermissionsRepair() {
		SwingUtilities.invokeLater(() -> {
			// A modal dialog keeps running event-thread runnables while it is open, so a second
			// request could otherwise open a second prompt.
			if (permissionsPromptShowing) return;
			permissionsPromptShowing = true;
			String[] buttons = { "Request access", "More Info", "Close" };
			int choice = JOptionPane.showOptionDialog(frame, "<html>" + Branding.MAIN_WINDOW_TITLE + " could not read some of your music folders.<br>"
					+ "Select \"Request access\" and allow access when asked.</html>", Branding.MAIN_WINDOW_TITLE, JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]);
			// Choice 0 asks for drive access on the thread pool and 1 opens the article; Close or
			// a dismissed dialog does nothing.
			if (choice == 0) {
				SyncApp.getThreadPool().execute(new ExternalDrivePermissionRequester());
			} else if (choice == 1) {
				try {
					Desktop.getDesktop().browse(URI.create(Localizer.getString(Localizer.StringResourceId.AccessPermissionsArticle)));
				} catch (Exception e) {
					logger.warn(String.format("MW:PERMS:LINK:%s", Utilities.ExceptionLogger(e)));
				}
			}
			permissionsPromptShowing = false;
		});
	}

	/**
	 * A saved server at oldMatchingMacIP seems replaced by a new one at newIP: Replace moves the
	 * settings to the new server, Not now asks again next start, Never stops asking. One prompt at a
	 * time: the asks of later mDNS answers are dropped until the answer is stored.
	 */
	public void promptForServerCombine(String oldMatchingMacIP, String newIP) {
		SwingUtilities.invokeLater(() -> {
			if (serverCombinePromptShowing) return;
			SyncManager syncManager = SyncApp.getSyncManager();
			Server oldServer = null;
			Server newServer = null;
			for (int i = 0; i < serverListModel.size(); i++) {
				Server listed = serverListModel.get(i);
				boolean saved = syncManager.serverHasSyncer(listed.getUDN());
				// The old server is the first listed one with a synchronizer at the old address,
				// the new one the first listed without a synchronizer at the new address.
				if (saved && oldServer == null && listed.getIpAddress().equals(oldMatchingMacIP)) oldServer = listed;
				if (!saved && newServer == null && listed.getIpAddress().equals(newIP)) newServer = listed;
			}
			// If either cannot be found, no prompt is shown and the flag is left clear.
			if (oldServer == null || newServer == null) return;
			serverCombinePromptShowing = true;
			// UDNs are taken on the event thread before the answer is stored elsewhere.
			String oldUDN = oldServer.getUDN();
			String newUDN = newServer.getUDN();
			String[] buttons = { "Replace", "Not now", "Never" };
			int choice = JOptionPane.showOptionDialog(frame, String.format("<html>The server at %s answers with a new identity.<br>"
					+ "Move the settings of %s to it?</html>", newIP, oldServer), Branding.MAIN_WINDOW_TITLE, JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]);
			Server replaced = newServer;
			// The answer is stored on the thread pool; the flag is cleared only after that, so
			// asks in between are dropped. A dismissed dialog (-1) stores nothing but still clears
			// the flag.
			SyncApp.getThreadPool().execute(() -> {
				if (choice == 0) {
					syncManager.replaceServer(oldUDN, newUDN);
					// The replaced entry is removed from the list on the event thread, since the
					// list model is not touched from the pool.
					SwingUtilities.invokeLater(() -> serverListModel.removeElement(replaced));
					refreshCurrentServer();
				} else if (choice == 1) {
					syncManager.askToReplaceLater(oldUDN);
				} else if (choice == 2) {
					syncManager.neverReplace(oldUDN);
				}
				serverCombinePromptShowing = false;
			});
		});
	}

	/**
	 * iTunes progress goes to the status line; new playlists reload the boxes; changed sync
	 * details of the shown server reload its list.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events may come from manager threads; any other property name is ignored.
		switch (event.getPropertyName()) {
		case "itunesProgress":
			statusUpdate(String.valueOf(event.getNewValue()));
			break;
		case "syncersCanSync":
			refreshCurrentServer();
			break;
		case "syncerStatusDetailsChanged":
			// The new value is the UDN whose details changed, compared without case against the
			// shown server.
			if (currentServer != null && currentServer.getUDN().equalsIgnoreCase(String.valueOf(event.getNewValue()))) {
				SwingUtilities.invokeLater(this::showSyncDetails);
			}
			break;
		}
	}
}
