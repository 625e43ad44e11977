/*
 * Reads an M3U playlist file into an AFolderMonitorPlaylist. The playlist is named from the file's
 * base name, and its entries are track GUID strings. Each non-blank line that does not start with
 * "#" or "http" is turned into a file path in one of three ways: from a file: URI, from an
 * absolute path, or as a path relative to the playlist's folder. That path is resolved to its real
 * location and passed to FolderMonitorHelper.parseFileToTrack. processingStep records how far the
 * parsing got, so each log message shows where a line failed. An error on one line is logged and
 * that line is skipped. A missing playlist, or an error outside the line loop, returns null.
 */
package com.welnonix.syncapp.support.m3u;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.managers.FolderMonitorHelper;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class M3uFactory {

    private static Logger logger = Logger.getLogger(M3uFactory.class);

    public static AFolderMonitorPlaylist process(String M3uFilename) {
        return process(new File(M3uFilename));
    }

    public static AFolderMonitorPlaylist process(File m3uFile) {

        // Holds the last step reached. It is only read by the log messages, which makes a failure
        // easy to locate.
        int processingStep = 0;

        AFolderMonitorPlaylist folderMonitorPlaylist = new AFolderMonitorPlaylist();

        try {
            logger.debug("M3U:PROC:EXISTS?");
            // A playlist file that does not exist gives null rather than an empty playlist.
            if (!m3uFile.exists()) return null;
            logger.debug("M3U:PROC:EXISTS");
            try {
                String playlistName = FilenameUtils.getBaseName(m3uFile.getName());
                // "my_road-trip.m3u" becomes the name "my road trip".
                playlistName = playlistName.replace("_", " ").replace("-", " ");
                folderMonitorPlaylist.setName(playlistName);
            } catch (Exception e) {
                logger.error(String.format("M3U:PROC:PLNAME:EX:%s", Utilities.ExceptionLogger(e)));
                // If building the name fails, the full file name, extension included, is used
                // instead.
                folderMonitorPlaylist.setName(m3uFile.getName());
            }
            folderMonitorPlaylist.setOriginalM3u(m3uFile);
            logger.debug("M3U:PROC:PARENT?");
            // Relative entries are resolved against this folder. If the File has no parent part,
            // this is null, the next line throws, and the outer catch returns null.
            File m3uParentFolder = m3uFile.getParentFile();
            logger.debug(String.format("M3U:PROC:PARENT:%s", m3uParentFolder.getAbsolutePath()));

            processingStep = 1;
            try (BufferedReader br = new BufferedReader(new FileReader(m3uFile))) {
                processingStep = 2;
                String line;
                while ((line = br.readLine()) != null) {
                    try {
                        processingStep = 3;
                        line = line.trim();
                        processingStep = 4;
                        // Blank lines and lines that are only whitespace are skipped.
                        if (line.length() == 0) {
                            processingStep = 5;
                            continue;
                        }
                        processingStep = 6;
                        if (Globals.DEBUG) {
                            processingStep = 7;
                            logger.warn(String.format("M3U:LINE:%s", line));
                            processingStep = 8;
                        }

                        processingStep = 9;
                        if (!line.startsWith("#") && !line.startsWith("http")) { // skip M3U comment lines and remote URLs
                            processingStep = 10;
                            File trackFileFromLine = null;
                            try {
                                processingStep = 11;
                                Path trackFilePath = null;
                                processingStep = 12;
                                try {
                                    processingStep = 13;
                                    // A plus is a plus in a path, and a line that isn't percent-encoded is taken
                                    // as it is.
                                    String decodedLine = line;
                                    try {
                                        // The plus is encoded first because URLDecoder turns "+"
                                        // into a space. With this, "My%20Song+1.mp3" decodes to
                                        // "My Song+1.mp3". A malformed escape such as "%zz"
                                        // throws, and the raw line is kept.
                                        decodedLine = URLDecoder.decode(line.replace("+", "%2B"), StandardCharsets.UTF_8);
                                    } catch (IllegalArgumentException e) {
                                    }
                                    processingStep = 14;
                                    // The check for a full path uses the decoded text, but the
                                    // file: branch below builds its URI from the raw line. This is
                                    // because URI parsing expects the percent escapes to still be
                                    // present.
                                    boolean isFullPath = decodedLine.startsWith("file:") || Utilities.pathIsAbsolute(decodedLine);
                                    processingStep = 15;

                                    if (isFullPath) {
                                        processingStep = 16;
                                        if (line.startsWith("file:")) {
                                            processingStep = 17;
                                            URI u = new URI(line);
                                            processingStep = 18;
                                            trackFilePath = Paths.get(u);
                                            processingStep = 19;
                                        } else {
                                            processingStep = 20;
                                            trackFilePath = Paths.get(decodedLine);
                                            processingStep = 21;
                                        }
                                    } else {
                                        processingStep = 22;
                                        // A relative entry "sub/a.mp3" in a playlist under /music
                                        // becomes /music/sub/a.mp3.
                                        trackFilePath = Paths.get(m3uParentFolder.getAbsolutePath(), decodedLine);
                                        processingStep = 23;
                                    }
                                } catch (Exception e) {
                                    // After this warning, trackFilePath is still null, so the
                                    // toFile call below throws and its catch leaves
                                    // trackFileFromLine null.
                                    logger.warn(String.format("M3U:PROC:URL1:%d:%s:%s", processingStep, Utilities.ExceptionLogger(e), line));
                                }
                                processingStep = 24;
                                trackFileFromLine = trackFilePath.toFile();
                                processingStep = 25;
                            } catch (Exception e) {
                                logger.warn(String.format("M3U:PROC:URL2:%d:%s:%s", processingStep, Utilities.ExceptionLogger(e), line));
                            }
                            processingStep = 26;
                            // This fallback runs when the path could not be built. It decodes
                            // without protecting the plus, so here "+" becomes a space.
                            if (trackFileFromLine == null) {
                                processingStep = 27;
                                try {
                                    processingStep = 28;
                                    line = URLDecoder.decode(line, StandardCharsets.UTF_8);
                                    processingStep = 29;
                                    if (Utilities.pathIsAbsolute(line)) {
                                        processingStep = 30;
                                        trackFileFromLine = new File(line);
                                    } else {
                                        processingStep = 31;
                                        trackFileFromLine = new File(m3uParentFolder, line);
                                    }
                                    processingStep = 32;
                                } catch (Exception e) {
                                    logger.warn(String.format("M3U:PROC:LINE:DECODE:%s", line));
                                    processingStep = 33;
                                }
                            }
                            // toRealPath follows symbolic links and "..". It throws when the file
                            // is missing, and that exception goes to the per-line catch below.
                            if (trackFileFromLine != null) {
                                processingStep = 34;
                                Path realTrackPath = trackFileFromLine.toPath().toRealPath().toAbsolutePath();
                                processingStep = 35;
                                File realTrackPathFile = realTrackPath.toFile();
                                processingStep = 36;
                                if (realTrackPathFile.exists()) {
                                    processingStep = 37;
                                    // parseFileToTrack can return null, and such a track is left
                                    // out of the playlist.
                                    AFolderMonitorTrack folderMonitorTrack = FolderMonitorHelper.parseFileToTrack(realTrackPathFile);
                                    processingStep = 38;
                                    if (folderMonitorTrack != null) {
                                        processingStep = 39;
                                        // The GUID is built first because the playlist stores only
                                        // the GUID string returned on the next call.
                                        folderMonitorTrack.buildGuid();
                                        processingStep = 40;
                                        folderMonitorPlaylist.addTrack(folderMonitorTrack.getGuidAsString());
                                        processingStep = 41;
                                    }
                                }
                            } else {
                                logger.warn(String.format("M3U:PROC:LOOP:INNER:UNLOADABLETRACK:%s", line));
                                processingStep = 42;
                            }
                        }
                    } catch (Exception e) {
                        // This catch lets one bad line be skipped while the rest of the file is
                        // still read.
                        logger.warn(String.format("M3U:PROC:PROTECTLOOP:EX:%s:%s", line, Utilities.ExceptionLogger(e)));
                    }
                }
            } catch (IOException e) {
                // A read error stops the loop, but the playlist is still returned with the tracks
                // gathered so far.
                logger.error(String.format("M3U:PROC:LOOP:EX:%s", Utilities.ExceptionLogger(e)));
                processingStep = 43;
            }
        } catch (Exception e) {
            // Any other failure, such as the null parent folder, discards the playlist and returns
            // null.
            logger.error(String.format("M3U:PROC:EX:%d:%s", processingStep, Utilities.ExceptionLogger(e)));
            return null;
        }
        return folderMonitorPlaylist;
    }

}
