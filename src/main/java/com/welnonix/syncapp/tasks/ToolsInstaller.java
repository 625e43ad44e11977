/*
 * On macOS, writes a bash script into the data folder that installs the command line developer
 * tools, runs it through osascript and logs its merged output line by line. Exit code 0 either
 * starts a ToolsInstallationMonitor on the SyncApp thread pool (prompt path) or calls
 * SyncApp.setUpStep2 directly (softwareupdate path). Any other exit code, or a failure to launch,
 * calls SyncApp.toolInstallationError. The static toolInstallationRequired check stands apart and
 * reads only the Swift check, the OS version and two files on disk.
 */
package com.welnonix.syncapp.tasks;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.SyncApp;
import com.welnonix.syncapp.itunesinterop.AiTunes;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.support.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

//Installs the command line tools on macOS
public class ToolsInstaller implements Runnable {

	//True = Launch Install UI
	//False = Run softwareupdate to install latest tools
	boolean uiMethodRequired = false;

	private Logger logger = Logger.getLogger(this.getClass());

	public ToolsInstaller () { }

	@Override
	public void run() {
		
		// On any other platform run returns without calling back into SyncApp, so neither the next
		// setup step nor the error handler fires.
		if (Globals.IS_MAC) {
			try {
				uiMethodRequired = true;
			} catch (Exception uhe) {
				uiMethodRequired = true;
				logger.error(Utilities.ExceptionLogger(uhe));
			}

			//Build script
			StringBuilder script = new StringBuilder();
			script.append("#!/bin/bash\n");
			script.append("\n");
			if (uiMethodRequired) {
				// Success here only means the prompt was launched, so completion is left to the
				// monitor started on exit code 0.
				script.append("/usr/bin/xcode-select --install\n");
			}
			else {
				script.append("touch /tmp/.com.apple.dt.CommandLineTools.installondemand.in-progress\n");
				script.append("\n");
				// Lists available updates, keeps the starred label lines near 'Command Line
				// Tools', strips the 'Label: ' prefix and leading spaces, and version-sorts so
				// tail keeps the newest; given labels ending -13.4 and -14.2, TARGET is the -14.2
				// one.
				script.append("TARGET=\"$(/usr/sbin/softwareupdate -l | grep -B 1 -E 'Command Line Tools' | awk -F '*' '/^ *\\*/ {print $2}' | sed -e 's/^ *Label: //' -e 's/^ *//' | sort -V | tail -n1)\"\n");
				script.append("/usr/sbin/softwareupdate -i \"${TARGET}\"\n");
				script.append("\n");
				script.append("rm -f /tmp/.com.apple.dt.CommandLineTools.installondemand.in-progress\n");
				script.append("\n");
				//Switch to the installed tools
				script.append("/usr/bin/xcode-select --switch /Library/Developer/CommandLineTools\n");
			}
			
			//Save script to disk
			File file = new File(Globals.DATA_FOLDER + Globals.SEPARATOR + "installtools.sh");
			try {
				FileUtils.deleteQuietly(file);
				file.createNewFile();
				try (PrintWriter writer = new PrintWriter(file)) {
					writer.print(script.toString());
				} catch (FileNotFoundException fnfe) {
					logger.error(String.format("TSI:SCRIPT:FNFE:%s", Utilities.ExceptionLogger(fnfe)));
				}
			} catch (Exception uhe) {
				logger.error(String.format("TSI:SCRIPT:UHE:%s", Utilities.ExceptionLogger(uhe)));
			}
			
			// The script path sits in single quotes inside an AppleScript string; only the
			// softwareupdate path appends 'with administrator privileges', which makes macOS ask
			// for an admin password.
			String[] command = new String[]{
					"osascript", 
					"-e", 
					String.format("do shell script \"bash '%s'\" %s", 
							file.getAbsolutePath(), 
							uiMethodRequired ? "" : "with administrator privileges")
					};
			
			try {
				ProcessBuilder builder = new ProcessBuilder(command);
				// Merging stderr into stdout lets the single reader below drain both, so the child
				// cannot stall on an unread error pipe.
				builder.redirectErrorStream(true);
				Process p = builder.start();
				String line = null;
				try(
					InputStreamReader isr = new InputStreamReader(p.getInputStream());
					BufferedReader br = new BufferedReader(isr);
				) {
					while ((line = br.readLine()) != null) {
						logger.info(String.format("TSI:SCRIPT:OUTPUT:%s", line));
					}
				} catch (Exception ioe) {
					logger.error(String.format("TSI:SCRIPT:EXEC:READ:UHE:%s", Utilities.ExceptionLogger(ioe)));
				}
				p.waitFor();
				switch (p.exitValue()) {
				case 0: 
					if (uiMethodRequired) {
						SyncApp.getThreadPool().execute(new ToolsInstallationMonitor());
					} else {
						SyncApp.setUpStep2();
					}
					break;
				default:
					SyncApp.toolInstallationError();
					break;
				}
			} catch (Exception uhe) {
				logger.error(String.format("TSI:SCRIPT:EXEC:UHE:%s", Utilities.ExceptionLogger(uhe)));
				SyncApp.toolInstallationError();
			}
		}
	}

	/**
	 * Returns true only when the Swift check fails, the OS is 10.13 or later and the tools look
	 * missing: 10.13.6 with git present but no /usr/include/iconv.h gives true, while 10.15 with
	 * git present gives false.
	 */
	public static boolean toolInstallationRequired () {
		if (AiTunes.isSwiftVersionFiveOrHigher()) {
			return false;
		}
		
		else if (Globals.OS_VERSION.compareTo(Version.parseFromString("10.13")) < 0) {
			return false;
		}
		
		else {
			boolean osVersionAtLeast1013 = Globals.OS_VERSION.compareTo(Version.parseFromString("10.13")) >= 0;
			boolean osVersionBelow1014 = Globals.OS_VERSION.compareTo(Version.parseFromString("10.14")) < 0;
			
			boolean is1013To1014 = osVersionAtLeast1013 && osVersionBelow1014;
			boolean toolsInstalled = false;
			
			File gitFile = new File("/Library/Developer/CommandLineTools/usr/bin/git");
			File iconvHeader = new File("/usr/include/iconv.h");
			
			if (gitFile.exists()) {
				if (is1013To1014) {
					toolsInstalled = iconvHeader.exists();
				}
				else {
					toolsInstalled = true;
				}
			}
			
			return !toolsInstalled;
		}

	}
	
}
