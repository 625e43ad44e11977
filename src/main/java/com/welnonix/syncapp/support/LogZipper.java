/*
 * Packs the files under the data folder into one zip archive. generateFileList walks a directory
 * tree and records each file's path relative to SOURCE_FOLDER. zipIt then opens each recorded path
 * under SOURCE_FOLDER and streams it into its own entry, so generateFileList must run first.
 */
package com.welnonix.syncapp.support;

import com.welnonix.syncapp.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class LogZipper {
	private Logger logger = Logger.getLogger(getClass());
	List<String> fileList = new ArrayList<String>();
	
	/**
	 * Computed once when the class loads, so every zip made in one run gets the same name; the
	 * timestamp's space becomes T and each colon a dash, e.g. 12:30:05 becomes 12-30-05.
	 */
	public static final String OUTPUT_ZIP_FILE = 
			Globals.HOME + 
			Globals.SEPARATOR + 
			"SyncV2-Logs-" +
			new Timestamp( new Date().getTime() ).toString().replace(" ", "T").replace(":", "-")
			+ ".zip";
	public static final String SOURCE_FOLDER = Globals.DATA_FOLDER + Globals.SEPARATOR;
 
	public void zipIt(String zipFile) throws IOException {
		byte[] buffer = new byte[1024];
 
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
 
			logger.info("Output to Zip : " + zipFile);
			 
			for(String file : this.fileList){
				logger.info("File Added : " + file);
				ZipEntry ze = new ZipEntry(file);
				// putNextEntry closes the previous entry, so one closeEntry after the loop is
				// enough.
				zos.putNextEntry(ze);
	 
				try (FileInputStream in = new FileInputStream(SOURCE_FOLDER + File.separator + file)) {
					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
				}
			}
 
			zos.closeEntry();
 
			logger.info("Done");
		} catch(IOException e){
			// The partial zip is removed and the caller told.
			new File(zipFile).delete();
			throw e;
	    }
	}
 
	/**
	 * Appends to fileList without clearing it, so a second call adds the same paths again.
	 */
	public void generateFileList(File node){
 
		// add file only
                if(node.isFile()){
                       fileList.add(generateZipEntry(node.getAbsoluteFile().toString()));
                }
 
                if(node.isDirectory()){
                       String[] children = node.list();
                       for(String filename : children){
                               generateFileList(new File(node, filename));
                       }
                }
	 
	}
 
	/**
	 * Assumes the path starts with SOURCE_FOLDER: with /d/ and /d/logs/a.log the entry is
	 * logs/a.log.
	 */
	private String generateZipEntry(String file){
		return file.substring(SOURCE_FOLDER.length(), file.length());
	}
}
