/*
 * Starts a fixed executable through bash -c and echoes each line of its standard output. It then
 * prints the milliseconds from launch until that output closed.
 */
package com.welnonix.syncapp.testers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class ProcessDemo {

	public static void main(String[] args) throws IOException, Exception {
		
		// establish the runtime we are operating in
		Runtime rt = Runtime.getRuntime();
		
		// define the process items
		String[] cmd = new String[] {"bash", "-c", "/Users/devuser/Library/Developer/Xcode/DerivedData/itunes-cli-aunetecqtriywrgmfdqwiyrjjsuy/Build/Products/Debug/itunes-cli"};
		
		// create the process runner
		long start = System.currentTimeMillis();
		Process proc = rt.exec(cmd);
		
		BufferedReader stdInput = new BufferedReader(new 
                InputStreamReader(proc.getInputStream()));
		
		String output = "";
		// readLine returns null only once the child closes its standard output, so the timing
		// spans the whole output phase. Standard error is not read and the exit code is never
		// checked.
		while (((output = stdInput.readLine()) != null)) {
			System.out.println(output);
		}
		
		long finish = System.currentTimeMillis();
		long timeElapsed = finish - start;
		
		// A start of 1000 and a finish of 3500 print 2500.
		System.out.println(timeElapsed);

	}
}
