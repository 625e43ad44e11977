/*
 * Starts the desktop sync app as a chain of steps. main installs crash and shutdown handling,
 * logging and the look and feel, then CheckPermissions probes the data folder. A usable folder
 * leads straight to setUp. An unusable one leads to a fix-it dialog; its Boolean result comes back
 * through PermissionsFixEvent into PermissionsFixed, which either resumes setUp or ends the app.
 * setUp parses arguments, configures logging and loads strings on the shared thread pool, and on
 * macOS checks for tools on the Swing event thread. setUpStep2 then builds the managers and queues
 * background tasks on the same pool, and static getters expose what it built.
 */
package com.welnonix.syncapp;

import com.welnonix.syncapp.discovery.MMSDiscovery;
import com.welnonix.syncapp.itunesinterop.AiTunes;
import com.welnonix.syncapp.managers.AiTunesManager;
import com.welnonix.syncapp.managers.FeedbackManager;
import com.welnonix.syncapp.managers.MainWindow;
import com.welnonix.syncapp.managers.SyncManager;
import com.welnonix.syncapp.managers.UIManager;
import com.welnonix.syncapp.managers.UpdateManager;
import com.welnonix.syncapp.observables.Event;
import com.welnonix.syncapp.strings.Localizer;
import com.welnonix.syncapp.support.ShutdownHandler;
import com.welnonix.syncapp.support.UnhandledExceptionHandler;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.tasks.AiTunesLibraryFinder;
import com.welnonix.syncapp.tasks.FixPermissions;
import com.welnonix.syncapp.tasks.GetStartAtLogin;
import com.welnonix.syncapp.tasks.SetStartAtLogin;
import com.welnonix.syncapp.tasks.ToolsInstaller;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;

public class SyncApp {

	/**
	 * The logger is named after EXEC_NAME rather than this class, so this class's output appears
	 * under the app name.
	 */
	private static Logger logger = Logger.getLogger(Branding.EXEC_NAME);
	private static UIManager uiManager;
	private static MainWindow mainWindow;
	private static SyncManager syncManager;
	private static AiTunesManager iTunesManager;
	private static FeedbackManager feedbackManager;
	private static UpdateManager updateManager;
	private static PoolingHttpClientConnectionManager poolingHttpManager;
	/**
	 * One shared pool, created at class load with core size TP_MAXCOUNT (50). Every start-up stage
	 * and background task in this class runs on it.
	 */
	private static ScheduledThreadPoolExecutor scheduledThreadPool = new ScheduledThreadPoolExecutor(Globals.TP_MAXCOUNT);
	/**
	 * Kept from main because setUp and setUpStep2 read the arguments later, on pool threads.
	 */
	private static String[] arguments;
	
   	/**
   	 * Carries the Boolean outcome of a permission fix to PermissionsFixObserver. setUp sets it to
   	 * null, so the event only exists until set-up begins.
   	 */
   	public static Event PermissionsFixEvent = new Event(); 	
   	private static PermissionsFixObserver permissionsFixObserver;
	
	public static void main(String[] args) {		
		// These handlers go in first so that failures and exits during any later start-up step
		// still reach them.
		Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler());
		Runtime.getRuntime().addShutdownHook(new ShutdownHandler());
		Utilities.configureConsoleLogging();
		// The look and feel is installed before any dialog or window exists, because Swing
		// components take the look and feel that is active when they are created.
		setTheme();
		// Stored before CheckPermissions, which can lead straight into setUp and its pool task
		// that reads the arguments.
		arguments = args;
		CheckPermissions();
	}
	
	public static void CheckPermissions(){
		// The observer is registered before any fix can start, so a result posted on
		// PermissionsFixEvent cannot arrive unobserved.
		permissionsFixObserver = new PermissionsFixObserver();
		PermissionsFixEvent.addObserver(permissionsFixObserver);
		File file = new File(Globals.DATA_FOLDER);
		try {	
			// The return value of mkdirs is ignored, since it is false for a folder that already
			// exists; the checks below test the folder directly. The finally block runs them even
			// if mkdirs throws, though that exception still propagates afterwards.
			file.mkdirs();			
		}		
		finally {
			Globals.HAS_DATA_FOLDER = file.exists();
			Globals.CAN_READ_DATA_FOLDER = file.canRead();
			Globals.CAN_WRITE_DATA_FOLDER = file.canWrite();
			// All three conditions must hold. A folder that exists but is read-only, for example,
			// goes to the error dialog.
			if(Globals.HAS_DATA_FOLDER && Globals.CAN_READ_DATA_FOLDER && Globals.CAN_WRITE_DATA_FOLDER){
				setUp();
			}
			else {
				String message = "";
				if(Globals.IS_MAC){
					message = "<html>Due to a permissions issue in your home folder we are experiencing difficulties creating our data directory.<br>"
						+ "<br>"
						+ "Select \"Fix it\" to attempt to resolve the issue or \"Quit\" to close the program.<html>";
				}
				else if(Globals.IS_WINDOWS){
					message = "<html>Due to a permissions issue in your home folder we are experiencing difficulties creating our data directory.<br>"
						+ "<br>"
						+ "Please contact technical support for assistance.<html>";
				}
				String[] buttons = { "Fix it", "Quit" };
				// showOptionDialog returns the index of the clicked button: 0 for "Fix it", 1 for
				// "Quit", and -1 if the dialog is closed. buttons[1] only sets which button starts
				// selected.
				int choice = JOptionPane.showOptionDialog(null, message, Branding.MAIN_WINDOW_TITLE, JOptionPane.YES_NO_OPTION, 
				        JOptionPane.ERROR_MESSAGE, null, buttons, buttons[1]);
				
				switch (choice) {
			      // OK_OPTION is 0, which matches the first button. The fix runs on the pool and
			      // its outcome arrives later through PermissionsFixEvent; this thread does not
			      // wait for it.
			      case JOptionPane.OK_OPTION:
			    	  SyncApp.getThreadPool().execute(new FixPermissions(Globals.DATA_FOLDER));		        
			          break;
			      default:
			    	  // Quit (1) and a closed dialog (-1) both exit, passing the button index to
			    	  // appExit.
			    	  Utilities.appExit("permissions", choice);
			  }
			}
			
		}
	}
	
	/**
	 * Receives the fix outcome from PermissionsFixObserver. true resumes the normal start-up path.
	 * false offers a help article, and every path through that branch ends the app.
	 */
	public static void PermissionsFixed(boolean fixed){
		if(fixed){
			setUp();
		}
		else {				
			String message = "<html>Unfortunately, we were unable to resolve the issue. Click \"More Info\" to read a knowledgebase article about additional troubleshooting steps.</html>";
			String[] buttons = { "More Info", "Quit"};
			// Same index rule as in CheckPermissions: 0 is "More Info", and anything else,
			// including a closed dialog (-1), quits.
			int n = JOptionPane.showOptionDialog(null, message, Branding.MAIN_WINDOW_TITLE, JOptionPane.YES_NO_OPTION, 
			        JOptionPane.ERROR_MESSAGE, null, buttons, buttons[1]);
			switch (n) {
		      case JOptionPane.OK_OPTION:
		    	  // Set-up never ran, so the strings are loaded here. The app exits whether or not
		    	  // the browser opened.
		    	  try{
		              Localizer.loadStrings();
		              Desktop.getDesktop().browse(URI.create(Localizer.getString(Localizer.StringResourceId.DiskPermissionsErrorArticle)));
		          }
		          catch(Exception e){
		              logger.error(Utilities.ExceptionLogger(e));
		          }
		          Utilities.appExit("permissionsFixFailMoreInfo",1);
		          break;
		      default:
		    	  Utilities.appExit("permissionsFixFail",1);
		  }
		}
	}
	
	/**
	 * Reads the article link through Localizer without loading strings first, so it depends on
	 * setUp having loaded them. Either button, or closing the dialog, ends the app.
	 */
	public static void toolInstallationError()
	{
		String message = "<html>Unfortunately, we were unable to install the required tools. Click \"More Info\" to read a knowledgebase article about additional troubleshooting steps.</html>";
		String[] buttons = { "More Info", "Quit"};
		int n = JOptionPane.showOptionDialog(null, message, Branding.MAIN_WINDOW_TITLE, JOptionPane.YES_NO_OPTION, 
		        JOptionPane.ERROR_MESSAGE, null, buttons, buttons[1]);
		switch (n) {
	      case JOptionPane.OK_OPTION:
	    	  try {
	              Desktop.getDesktop().browse(URI.create(Localizer.getString(Localizer.StringResourceId.SwiftToolsInstallationArticle)));
	          }
	          catch(Exception e){
	              logger.error(Utilities.ExceptionLogger(e));
	          }
	          Utilities.appExit("toolsFixFailMoreInfo", 1);
	          break;
	      default:
	    	  Utilities.appExit("toolsFixFail", 1);
	  }
	}
	
	private static void setUp(){
		// Once the folder is usable, the observer and the event are dropped. From here on the
		// event field is null.
		PermissionsFixEvent.deleteObservers();
		permissionsFixObserver = null;
		PermissionsFixEvent = null;
		
		// The rest of set-up moves off whichever thread called setUp and onto the shared pool.
		scheduledThreadPool.execute(new Runnable() {	
			
			public void run() {
				
				// Matching is a case-insensitive substring test, and the else lets one argument
				// set only one flag: "--autorun-debug" sets IS_AUTORUN but not DEBUG. Arguments
				// matching neither word are ignored here.
				for(int i = 0; i < arguments.length; i++){
					if(arguments[i].toLowerCase().contains("autorun")) Globals.IS_AUTORUN = true;
					else if(arguments[i].toLowerCase().contains("debug")) Globals.DEBUG = true;
				}	
				// The flags are parsed first, so they are already set when logging is configured
				// and the start-up lines below are written.
				Utilities.configureLogging();
				if(Globals.IS_WINDOWS) Utilities.getInstallInfoForWindows();
				logger.info("-------------APP START-------------");
				logger.info("APV:" + Branding.EXEC_NAME + ":" + Globals.APP_VERSION);
				logger.info("Home directory:" + Globals.HOME);
				logger.info("OS:" + System.getProperty("os.name"));
				if(Globals.IS_WINDOWS) logger.info("IS64BITWINDOWS:" + Globals.IS_64_BIT_WINDOWS);
				logger.info("INSTALL_ROOT: " + Globals.INSTALL_ROOT);
				logger.info("WORKING_DIR: " + Globals.WORKING_DIR);
				logger.info("JRE_VENDOR: " + Globals.JRE_VENDOR);
				logger.info("JRE_VENDOR_URL: " + Globals.JRE_VENDOR_URL);
				logger.info("JRE_VERSION: " + Globals.JRE_VERSION);
				logger.info("RUNNING_IN_JAR: " + Utilities.runningInJar());
				logger.info("Loading strings...");
				// A failure to load strings only logs a warning; start-up carries on without them.
				if(!Localizer.loadStrings()){
					logger.warn("Error loading strings");
				}
				else logger.info("Loaded strings");
				
				if(!Localizer.loadLocaleStrings()){
					logger.warn("Error loading locale specific strings (HEY SUPPORT, THIS IS FINE)");
				}
				else logger.info("Loaded locale specific strings");
		
				if(Globals.IS_MAC) {
					// The tools check and its dialog run on the Swing event thread, where
					// JOptionPane belongs, while this pool thread continues to its end.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							logger.info("Checking for tools...");
							if(ToolsInstaller.toolInstallationRequired()) {
								logger.info("We need the tools");
								String message = "<html>We need to install some additional libraries. You may be prompted for your password.</html>";
								String[] buttons = { "Proceed", "More Info", "Quit"};
								// Button indexes are 0 Proceed, 1 More Info and 2 Quit. "More
								// Info" starts selected, and closing the dialog (-1) falls to the
								// default case and exits.
								int n = JOptionPane.showOptionDialog(null, message, Branding.MAIN_WINDOW_TITLE, 
									JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[1]);
								switch (n) {
									case JOptionPane.YES_OPTION:
										// Only the branch that needs no tools calls setUpStep2
										// directly; this branch hands over to ToolsInstaller on
										// the pool.
										getThreadPool().execute(new ToolsInstaller());
										break;
									case JOptionPane.NO_OPTION:
										try {
											Desktop.getDesktop().browse(URI.create(Localizer.getString(Localizer.StringResourceId.SwiftToolsInstallationArticle)));
											Utilities.appExit("toolsMoreInfo", 1);
										} catch(Exception e){ }
										break;
									default:
										Utilities.appExit("tools", 1);
								}
							}
							else {
								logger.info("We don't need the tools");
								setUpStep2();
							}
						}
					});
				} else {
					// Other systems skip the tools check and go straight to the second stage.
					setUpStep2();
				}
	
				Thread.yield();
			}
		});
	}
	
	/**
	 * Second start-up stage, reached from setUp, either directly or through the tools check on
	 * macOS. It queues its work on the shared pool and returns at once.
	 */
	public static void setUpStep2(){
		scheduledThreadPool.execute(new Runnable() {				
			@Override
			public void run() {
				// Get the iTunes interop mode ASAP
				AiTunes.ConfigureInteropMode();
                
				if(Globals.IS_MAC) {
					logger.info("Swift Version: " + AiTunes.getSwiftVersion());
					logger.info("iTunes Version: " + AiTunes.getiTunesVersion());
				}
				logger.info("iTunes Interop Mode: " + AiTunes.getInteropMode());
				
				for(int i = 0; i < arguments.length; i++){
					logger.debug("ARG " + i + ": " + arguments[i]);
				}
				
				File file = new File(Globals.DATA_FOLDER + Globals.SEPARATOR + "breadcrumb.preference");
				// The breadcrumb file shows the app has started before. If it is absent, this is a
				// first run, and creating it makes the next start a normal one. If creation fails,
				// the error is logged and the next start counts as a first run again.
				if(!file.exists()){
					Globals.IS_FIRST_RUN = true;
					try {
						file.createNewFile();
					} catch (IOException e) {
						logger.error(Utilities.ExceptionLogger(e));
					}
				}
				
				if(Globals.IS_FIRST_RUN){
					// Start at login is switched on only on a first run and is not re-applied on
					// later starts.
					scheduledThreadPool.execute(new SetStartAtLogin(true));
				}
				
				File justInstalledFile = new File(Globals.DATA_FOLDER + Globals.SEPARATOR + "justInstalled.preference");
				// The installer marker is consumed by deleting it, so only this start sees
				// CAME_FROM_INSTALLER. If the delete fails, the next start sees the marker too.
				if(justInstalledFile.exists()){
					Globals.CAME_FROM_INSTALLER = true;
					try {
						FileUtils.forceDelete(justInstalledFile);
					} catch (IOException e) {
						logger.warn(String.format("SA:CFI:TRYDELETE:FAIL:%s", Utilities.ExceptionLogger(e)));
					}
				}
						
				Globals.CONTRIBUTOR_ID = Utilities.getContributorGuid().toString();
				Globals.CONTRIBUTOR_NAME = Utilities.getComputerName();
				Globals.CONTRIBUTOR_DESC = Utilities.getComputerDescription();		
				
				scheduledThreadPool.setKeepAliveTime(Globals.TP_KPATIME, TimeUnit.MILLISECONDS);
				
				try {
					logger.info("Cleaning up any latent temporary files...");				
					File dataFolder = new File(Globals.DATA_FOLDER);
					// A null directory filter makes listFiles look only at the top level of the
					// data folder, so files inside subfolders such as LOG_DIR are untouched.
					Collection<File> filesToDelete = FileUtils.listFiles(dataFolder, new WildcardFileFilter("itunes-temp*"), null);
					filesToDelete.addAll(FileUtils.listFiles(dataFolder, new WildcardFileFilter("folder-*.db3"), null));
					filesToDelete.addAll(FileUtils.listFiles(dataFolder, new WildcardFileFilter("*journal"), null));
					// The wildcard also matches DATABASE, master-itunes-database.db3, so that file
					// is removed on every start; server-database.db3 matches no pattern.
					filesToDelete.addAll(FileUtils.listFiles(dataFolder, new WildcardFileFilter("*itunes-*.db3"), null));
					// *.xml covers TEMP_ITUNES_LIB_LOC and every MANIFEST and MANIFEST_RESPONSE
					// file. A file matching two patterns, such as the temp library, can be listed
					// twice; a failed delete only logs a warning, and the loop moves on.
					filesToDelete.addAll(FileUtils.listFiles(dataFolder, new WildcardFileFilter("*.xml"), null));
					if (filesToDelete.size() > 0) {
						for (final File f : filesToDelete) {
							try {
								FileUtils.forceDelete(f);
							} catch (IOException e) {
								logger.warn(String.format("SA:TEMP:DEL:FAIL:%s", f.getName()));
							}
						}
					}
				}
				catch (Exception e) {
					logger.error(Utilities.ExceptionLogger(e));
				}
				logger.info("Cleaned up any latent temporary files");
				
				logger.info("Building Managers");
				
				logger.info("Building Http Connection Manager");
				poolingHttpManager = new PoolingHttpClientConnectionManager();
				
				logger.info("Building iTunesManager");
				iTunesManager = new AiTunesManager();
				
				logger.info("Building SyncManager");
				syncManager = new SyncManager();

				logger.info("Building UIManager");
		

				// MainWindow receives the three start-up flags computed above, so it must be built
				// after them.
				mainWindow = new MainWindow(Globals.IS_AUTORUN, Globals.IS_FIRST_RUN, Globals.CAME_FROM_INSTALLER);
				
				logger.info("Building FeedbackManager");
				feedbackManager = new FeedbackManager();
						
				logger.info("Building UpdateManager");
				updateManager = new UpdateManager();
				
				logger.info("Managers built");
				
				// These tasks are queued only after the managers exist; the server task below, for
				// one, uses syncManager.
				scheduledThreadPool.execute(new GetStartAtLogin());			
				
				scheduledThreadPool.execute(new Runnable() {					
					public void run() {
						// Open, initialize and load run in this order inside one task, so saved
						// servers are only read from a database that is open and initialized.
						syncManager.getServerSQLManager().open();		
						syncManager.getServerSQLManager().initialize();
						syncManager.retrieveSavedServers();		
						Thread.yield();
					}
				});
				
				if (Globals.DEBUG) {
					scheduledThreadPool.execute(new AiTunesLibraryFinder());
				}
				else {
					scheduledThreadPool.execute(new AiTunesLibraryFinder());
				}			
			
				scheduledThreadPool.execute(new MMSDiscovery());			
					
				Thread.yield();
			}
		});
	}
	
	
	/**
	 * Follows the OS dark mode at the moment main runs. If installing the theme fails, the error
	 * is logged and whatever look and feel was already active stays in use.
	 */
	public static void setTheme(){	
		try {
			if (Utilities.IsOsDarkMode()) {
				FlatDarkLaf.install();
			} else {
				FlatLightLaf.install();
			}
		}
		catch(Exception e){
			logger.error(Utilities.ExceptionLogger(e));
		}
	}	
	/**
	 * mainWindow and the managers stay null until setUpStep2 builds them, so early callers must
	 * allow for null. The thread pool exists from class load.
	 */
	public static MainWindow getMainWindow(){
		return mainWindow;
	}
	
	public static UIManager getUiManager(){
		return uiManager;
	}
	public static SyncManager getSyncManager(){
		return syncManager;
	}
	public static ScheduledThreadPoolExecutor getThreadPool(){
		return scheduledThreadPool;
	}
	public static AiTunesManager getiTunesManager(){
		return iTunesManager;
	}
	public static FeedbackManager getFeedbackManager(){
		return feedbackManager;
	}
	public static UpdateManager getUpdateManager(){
		return updateManager;
	}
	
	public static PoolingHttpClientConnectionManager getPoolingHttpManager() { return poolingHttpManager; }

   	  /**
   	   * Bridges PermissionsFixEvent to PermissionsFixed. The posted result must be a non-null
   	   * Boolean: any other type fails the cast, and null fails unboxing with a
   	   * NullPointerException.
   	   */
   	  private static class PermissionsFixObserver implements Observer {
   	      @Override
   	      public void update(Observable o, Object result) {		         
  	         PermissionsFixed((Boolean)result);	         
   	      }
   	    }
}
