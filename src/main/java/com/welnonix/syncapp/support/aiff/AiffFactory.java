/*
 * Reads an AIFF file and turns its header, COMM chunk and embedded ID3 tag into an
 * AFolderMonitorTrack. process fills in the file location, extension, size and a UTC modification
 * time, then walks the file's chunks with getNextChunk. getNextChunk skips sound data and decodes
 * only COMM (channels, frames, sample size, rate, kbps) and ID3 (text frames keyed by frame ID)
 * into Chunk properties. After the stream is closed, process derives duration, bit rate and sample
 * rate from the COMM properties and fills the tag fields from the ID3 properties. The current
 * track and both chunks live in static fields that each call resets first, so every call replaces
 * the previous call's results.
 */
package com.welnonix.syncapp.support.aiff;

import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class AiffFactory {
    private static Logger logger = Logger.getLogger(AiffFactory.class);
    private static AFolderMonitorTrack track = null;
    private static int fileSize = 0;

    private static Chunk id3Chunk = new Chunk();
    private static Chunk commChunk = new Chunk();


    /**
     * Convenience overload that wraps the path in a File and delegates.
     */
    public static AFolderMonitorTrack process(String file){
        return(process(new File(file)));
    }

    public static AFolderMonitorTrack process(File file){
        logger.info("AF:" + file.getAbsolutePath());

        RandomAccessFile stream = null;
        // A new track and fresh empty chunks are created before any reading, so a file lacking a
        // COMM or ID3 chunk is never read against the previous file's chunk.
        track = new AFolderMonitorTrack();

        id3Chunk = new Chunk();
        commChunk = new Chunk();

        track.setFileLoc(file.getAbsolutePath());
        track.setFileExt(FilenameUtils.getExtension(file.getName()));
        track.setFileSize(file.length());

        // Because its in a printed out format:
        //  i.e. "1982-11-16 08:17:53"
        SimpleDateFormat iso = new SimpleDateFormat();
        iso.applyPattern("yyyy-MM-dd HH:mm:ss");
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date last = new Date(file.lastModified());

        // Convert to the ISO 8601 UTC form
        // Example: "1982-11-16T08:17:53Z"
        track.setFileTimeUTC(iso.format(last).replace(" ", "T") + "Z");

        try {
            //region Get File Stream
            stream = new RandomAccessFile(file, "r");

            // The first 12 bytes are read as three 4-byte fields (container type, size and form
            // type); the first and last are only logged.
            byte[] hdr = new byte[4];
            stream.read(hdr);
            logger.debug("AF:TYPE:" + new String(hdr).trim());

            byte[] sizeBytes = new byte[4];
            stream.read(sizeBytes);
            fileSize = 0;

            // Assembles the size with the first byte lowest: bytes 00 00 10 00 give 0x10 << 16 =
            // 1,048,576.
            for (int i=0; i<sizeBytes.length; i++)
            {
                int n = (sizeBytes[i] & 0xFF);
                fileSize += (n << (i * 8));
            }
            logger.debug("AF:FLESZE:" + fileSize);

            byte[] format = new byte[4];
            stream.read(format);
            logger.debug("AF:HDR:" + new String(format).trim());
            //endregion

            long totalBytes = stream.length();

            // Each pass drops zero padding bytes between chunks and parses the next chunk. Only
            // the last ID3 chunk and the last COMM chunk seen are kept, since other types come
            // back null.
            while(stream.getFilePointer() < totalBytes){
                try {
                    while (stream.read() == 0x00) {
                        // keep reading nulls until no more
                    }
                    // The zero-skipping read consumed the first non-zero byte, which begins the
                    // chunk type, so the pointer steps back one to let getNextChunk read the whole
                    // type.
                    stream.seek(stream.getFilePointer() - 1);

                    Chunk chunk = getNextChunk(stream);

                    if (chunk != null) {
                        if ("ID3".equalsIgnoreCase(chunk.getType())) {
                            id3Chunk = chunk;
                        } else if ("COMM".equalsIgnoreCase(chunk.getType())) {
                            commChunk = chunk;
                        }
                    }
                } catch (IllegalArgumentException e){
                    // An IllegalArgumentException while parsing any chunk abandons the whole file
                    // with null, rather than skipping that chunk.
                    logger.error(Utilities.ExceptionLogger(e));
                    return (null);
                }
            }

            logger.info("AF:END:CHUNKS:" + file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            logger.error(Utilities.ExceptionLogger(e));
            return(null);
        } catch (IOException e) {
            logger.error(Utilities.ExceptionLogger(e));
            return(null);
        } finally {
            // Closing in finally releases the file handle on every path, including the early null
            // returns above.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                logger.error(Utilities.ExceptionLogger(e));
            }
        }

        int sampleRate = (int)commChunk.getProperty("SMPLRATE");
        int sampleFrames = (int)commChunk.getProperty("SMPLFRMS");
        int bitRate = (int)commChunk.getProperty("KBPS");

        logger.debug("AF:DURATION:" + sampleFrames/sampleRate);
        // Duration is in 100 ns units: whole seconds times 10,000,000. Integer division drops the
        // fraction first, so 1,323,000 frames at 44,100 Hz gives 30 s and 300,000,000, and
        // 1,330,000 frames gives the same.
        track.setTrackTime((sampleFrames/sampleRate)*10000000L);
        track.setBitRate(bitRate);
        track.setSampleRate(sampleRate);

        //region Metadata

        String album = "";
        String albumArtist = "";
        String artist = "";
        String composer = "";
        String genre = "";
        String title = "";
        String trackNumber = "";
        boolean compilation = false;

        //region Metadata Read
        // Fall back to the three-character ID3v2.2 frame IDs when the four-character ones are missing

        album = (String)id3Chunk.getProperty("TALB");
        albumArtist = (String)id3Chunk.getProperty("TPE2");
        artist = (String)id3Chunk.getProperty("TPE1");
        composer = (String)id3Chunk.getProperty("TCOM");
        genre = (String)id3Chunk.getProperty("TCON");
        title = (String)id3Chunk.getProperty("TIT2");
        trackNumber = (String)id3Chunk.getProperty("TRCK");
        // Compilation is true whenever the TCMP text is non-empty; its content is not inspected.
        compilation = ((String)id3Chunk.getProperty("TCMP")).length() != 0;

        if (album.length() == 0) album = (String)id3Chunk.getProperty("TAL");
        if (albumArtist.length() == 0) albumArtist = (String)id3Chunk.getProperty("TP2");
        if (artist.length() == 0) artist = (String)id3Chunk.getProperty("TP1");
        if (composer.length() == 0) composer = (String)id3Chunk.getProperty("TCM");
        if (genre.length() == 0) genre = (String)id3Chunk.getProperty("TCO");
        if (title.length() == 0) title = (String)id3Chunk.getProperty("TT2");
        if (trackNumber.length() == 0) trackNumber = (String)id3Chunk.getProperty("TRK");

        track.setAlbum(album);
        track.setArtist(artist);
        track.setAlbumArtist(albumArtist);
        track.setComposer(composer);
        track.setGenre(genre);
        track.setTrackTitle(title);
        track.setTrackNumber(trackNumber);
        track.setCompilation(compilation);
        //endregion

        //endregion
        return(track);
    }

    /**
     * Reads one chunk at the current position: a 4-byte type, a 4-byte big-endian size, then the
     * body. SSND bodies are skipped, and other bodies are read into memory. Only COMM and ID3
     * bodies are decoded into a Chunk; every other type returns null, as does an IOException once
     * logged. The stream is left after the body, which process relies on for its next pass.
     */
    private static Chunk getNextChunk(RandomAccessFile stream){
        Chunk ret = null;
        try {
            byte[] typeBytes = new byte[4];
            stream.read(typeBytes);
            // trim drops the trailing space of a padded type, so "ID3 " compares equal to "ID3".
            String type = new String(typeBytes).trim();
            logger.debug("AF:GNC:" + type);

            byte[] sizeBytes = new byte[4];
            stream.read(sizeBytes);
            int chunkSize = 0;

            // Big-endian, unlike the header size: bytes 00 00 00 12 give 18, the usual COMM body
            // size.
            for (int i = 0; i < sizeBytes.length; i++) {
                int n = (sizeBytes[i] & 0xFF);
                chunkSize += (n << (((sizeBytes.length - 1) - i) * 8));
            }

            logger.debug("AF:GNC:CHNKSZE:" + chunkSize);

            byte[] data = null;

            if ("SSND".equalsIgnoreCase(type)) {
                // Sound data is never loaded; skipping its length leaves the pointer at the next
                // chunk.
                stream.skipBytes(chunkSize);
                logger.debug("AF:SSNDSZE:" + chunkSize);
                return (null);
            } else {
                long remaining = stream.length() - stream.getFilePointer();
                // Clamps a negative or oversized length to the bytes left, so a chunk claiming
                // 5,000 bytes with 1,200 remaining reads 1,200.
                if (chunkSize < 0 || chunkSize > remaining) {
                    chunkSize = (int) Math.min(Math.max(remaining, 0L), Integer.MAX_VALUE);
                }
                data = new byte[chunkSize];
                stream.read(data);
            }

            if (data != null) {
                //region comm
                if ("COMM".equalsIgnoreCase(type.toUpperCase())) {
                    // The COMM body is read in sequence from offset n: channels (2 bytes), sample
                    // frames (4), sample size in bits (2), then the 10-byte extended-precision
                    // rate.
                    logger.debug("AF:GNC:STRT:CHUNK:" + type);
                    ret = new Chunk(type);
                    int n = 0;
                    int value = 0;

                    //region Channels

                    byte[] chnls = new byte[2];
                    byte[] copyChnl = Arrays.copyOfRange(data, n, n+2);
                    n += copyChnl.length;

                    value = 0;
                    // Each field is assembled big-endian, first byte highest; 00 02 gives 2
                    // channels.
                    for (int i=0; i<copyChnl.length; i++)
                    {
                        int u = (copyChnl[i] & 0xFF);
                        value += (u << (((copyChnl.length - 1) - i) * 8));
                    }

                    logger.debug("AF:GNC:COMM:CHNLS:" + value);
                    ret.putProperty("CHNLS", value);

                    //endregion

                    //region Sample Frames (# Samples/Channel?)

                    byte[] copySmplFrms = Arrays.copyOfRange(data, n, n+4);
                    n += copySmplFrms.length;

                    value = 0;
                    for (int i=0; i<copySmplFrms.length; i++)
                    {
                        int u = (copySmplFrms[i] & 0xFF);
                        value += (u << (((copySmplFrms.length - 1) - i) * 8));
                    }

                    logger.debug("AF:GNC:COMM:SMPLFRMS:" + value);
                    ret.putProperty("SMPLFRMS", value);

                    //endregion

                    //region Sample Size (bits/sample)

                    byte[] copySmplSze = Arrays.copyOfRange(data, n, n+2);
                    n += copySmplSze.length;

                    value = 0;
                    for (int i=0; i<copySmplSze.length; i++)
                    {
                        int u = (copySmplSze[i] & 0xFF);
                        value += (u << (((copySmplSze.length - 1) - i) * 8));
                    }

                    logger.debug("AF:GNC:COMM:SMPLSZE:" + value);
                    ret.putProperty("SMPLSZE", value);

                    //endregion

                    // The rate is an 80-bit extended float: sign and 15-bit exponent (bias 16383),
                    // then the mantissa, whose top 4 bytes are shifted down by the exponent.
                    int exponent = (((data[n] & 0x7F) << 8) | (data[n+1] & 0xFF)) - 16383;
                    n+=2;
                    //region Sample Rate (Hz)

                    byte[] copySmplRate = Arrays.copyOfRange(data, n, n+4);
                    n += chnls.length;

                    value = 0;
                    for (int i=0; i<copySmplRate.length; i++)
                    {
                        int u = (copySmplRate[i] & 0xFF);
                        value += (u << (((copySmplRate.length - 1) - i) * 8));
                    }
                    // For 44,100 Hz the rate bytes begin 40 0E AC 44 00 00. The exponent is 0x400E
                    // - 16383 = 15, and the top four mantissa bytes form 0xAC440000, which
                    // overflows to a negative int. The unsigned shift by 31 - 15 = 16 ignores that
                    // sign and leaves 0xAC44 = 44,100.
                    value >>>= (31 - exponent);

                    logger.debug("AF:GNC:COMM:SMPLRATE:" + value);
                    ret.putProperty("SMPLRATE", value);

                    //compute bitrate, bits/sec
                    int sampleRate = value;

                    //endregion

                    value = (sampleRate * (Integer)ret.getProperty("SMPLSZE") * (Integer)ret.getProperty("CHNLS"));
                    // With the product above, this gives rate × bits × channels in whole kbps:
                    // 44,100 × 16 × 2 = 1,411,200, which becomes 1,411.
                    value = (value/1000); //convert to kbps

                    logger.debug("AF:GNC:COMM:KBPS:" + value);
                    ret.putProperty("KBPS", value);
                }
                //endregion

                //region id3
                else if("ID3".equalsIgnoreCase(type.trim().toUpperCase())){
                    logger.debug("AF:GNC:STRT:CHUNK:" + type);
                    ret = new Chunk(type);

                    // lastIndex ends as the position of the final non-zero byte, so frame parsing
                    // stops before trailing zero padding.
                    int lastIndex = 0;

                    for(int i=0; i<chunkSize; i++){
                        if (data[i] != (byte)0x00)
                        {
                            lastIndex = i;
                        }
                    }

                    int n = 0;

                    String tagId = new String(Arrays.copyOfRange(data, n, n+3)).trim();
                    n = n+3;

                    // Only a body that starts with "ID3" and is longer than 3 bytes is parsed;
                    // otherwise the method returns null. The next byte is the major version, which
                    // picks 3-byte IDs and sizes for version 2 and 4-byte ones above that.
                    if ("ID3".equalsIgnoreCase(tagId) && data.length > n) {
                        int version = data[n];
                        n++;

                        logger.debug("AF:GNC:ID3v2:" + version);

                        int idLength = (version < 0x03) ? 3 : 4;
                        // Jumps past the 10-byte tag header (identifier, two version bytes, flags
                        // and four size bytes) to the first frame.
                        n = 10;
                        int frameSize = 0;
                        String frameText = "";

                        // Each pass reads one frame header, decodes a text frame into a property
                        // keyed by its frame ID, and moves n to the next frame. An empty frame, or
                        // one that runs past the body, ends the loop.
                        while(n < lastIndex){
                            //region Frame Processing
                            byte[] frameId = Arrays.copyOfRange(data, n, n+idLength);
                            frameText = new String(frameId);

                            n += idLength;

                            byte[] frameSizeBytes = Arrays.copyOfRange(data, n, n + idLength);

                            // Skip the size (and flag) bytes, then any zero bytes before the frame data
                            int dataStart;
                            // Past the ID bytes, this skips idLength bytes for version 2, or 7 bytes
                            // otherwise, then any zero bytes. The loop stays within data.length.
                            for (dataStart = n + ((version < 0x03) ? idLength : 7); dataStart < data.length && data[dataStart] == 0; dataStart++) {
                            }

                            // Version 4 frame sizes are synchsafe: 7 bits a byte.
                            for (int i=0; i<frameSizeBytes.length; i++) {
                                // Example: 00 00 00 0B gives 11 in versions 2 and 3, while in
                                // version 4 the bytes 00 00 01 00 give 1 << 7 = 128.
                                int c = (frameSizeBytes[i] & 0xFF);
                                frameSize += (c << (((frameSizeBytes.length - 1) - i) * (version > 0x03 ? 7 : 8)));
                            }
                            // frameSize is built up over several frames and is reset to 0 at the end of
                            // each one. The decrement drops one byte from the counted size.
                            frameSize--;
                            //endregion

                            if (frameSize > 0 && dataStart <= chunkSize - frameSize){
                                //region Data Copy
                                int padding = 0;

                                // Reaching here needs a positive size and a frame that ends within
                                // the chunk body. Picture frames (APIC, or PIC in version 2) are
                                // not decoded, though n still moves past them.
                                if (!"APIC".equalsIgnoreCase(frameText) && !("PIC").equalsIgnoreCase(frameText)){
                                    // In a version 3 frame, dataStart lies one byte past the
                                    // encoding byte, and the decremented size counts from there: a
                                    // TIT2 frame of size 11 holding ISO-8859-1 text yields 10
                                    // bytes starting at the first character.
                                    byte[] frameData = Arrays.copyOfRange(data, dataStart, dataStart+frameSize);

                                    for(int i=0; i<frameData.length; i++){
                                        if(i<=2) logger.debug("AF:GNC:ID3:" + (i+1) + "BYTE:" + frameText + ":" + frameData[i] + ":" + Integer.toHexString(frameData[i]));
                                    }

                                    boolean hasBom = false;

                                    //region Find Character Encoding
                                    byte encoding = frameData[0];

                                    int encodingByte = 0;
                                    int byteOrderMark = 0;
                                    Charset usedChars = StandardCharsets.UTF_16;
                                    // The first byte is matched against the ID3 text-encoding
                                    // codes (0 ISO-8859-1, 1 UTF-16 with a byte order mark, 2
                                    // UTF-16BE, 3 UTF-8), each of which skips that one byte. When
                                    // dataStart is already past the encoding byte, this byte is a
                                    // text character or a byte order mark, and the default branch
                                    // decides.
                                    switch(encoding){
                                    case (byte)0x00:
                                        usedChars= StandardCharsets.ISO_8859_1;
                                        encodingByte = 1;
                                        break;
                                    case (byte)0x01:
                                        usedChars= StandardCharsets.UTF_16;
                                        encodingByte = 1;
                                        // The last byte of the frame is left out of the text, and
                                        // n later moves one byte beyond the frame's counted size.
                                        padding = 1;
                                        break;
                                    case (byte)0x02:
                                        usedChars= StandardCharsets.UTF_16BE;
                                        encodingByte = 1;
                                        break;
                                    case (byte)0x03:
                                        usedChars= StandardCharsets.UTF_8;
                                        encodingByte = 1;
                                        break;
                                    default:
                                        // Reads the first two bytes as a big-endian pair, so FF FE
                                        // selects UTF-16LE and FE FF selects UTF-16BE, both
                                        // skipping the two mark bytes; anything else is decoded as
                                        // UTF-8 from the first byte.
                                        byteOrderMark = (frameData.length > 1) ? (((frameData[0] & 0xFF) << 8) | (frameData[1] & 0xFF)) : 0;

                                        switch (byteOrderMark){
                                            case 0xfffe:
                                                usedChars = StandardCharsets.UTF_16LE;
                                                encodingByte = 2;
                                                break;
                                            case 0xfeff:
                                                usedChars = StandardCharsets.UTF_16BE;
                                                encodingByte = 2;
                                                break;
                                            default:
                                                usedChars = StandardCharsets.UTF_8;
                                                encodingByte = 0;
                                                break;
                                        }
                                    }

                                    logger.debug("AF:GNC:ID3:CHARSET:" + frameText + ":" + usedChars.toString());

                                    //endregion

                                    byte[] textBytes = new byte[Math.max(0, frameData.length - encodingByte - padding)];

                                    // Copies the bytes between the skipped encoding bytes and the
                                    // dropped padding byte; the size floor above keeps the array
                                    // non-negative when the frame is shorter than those.
                                    for(int i=encodingByte; i<frameData.length-padding; i++){
                                        textBytes[i-encodingByte] = frameData[i];
                                    }

                                    // trim also strips trailing NUL terminators, since String.trim
                                    // removes every character at or below U+0020.
                                    String text = new String(textBytes, usedChars).trim();

                                    // Keys are the frame IDs exactly as read from the tag: three
                                    // characters in version 2, four otherwise.
                                    ret.putProperty(frameText, text);

                                    logger.debug("AF:GNC:ID3:" + hasBom + ":" + frameText + ":" + frameSize + ":" + text);
                                } else {
                                    logger.debug("AF:GNC:ID3:" + frameText + ":" + frameSize + ":IMGDATA");
                                }

                                // The next frame starts right after this one's counted data plus
                                // any UTF-16 padding byte.
                                n = dataStart + (frameSize + padding);
                                //endregion
                            } else {
                                // Setting n to chunkSize ends parsing, because lastIndex is always
                                // below chunkSize.
                                n = chunkSize;
                            }
                            frameSize = 0;
                        }

                    } else {
                        return (null);
                    }
                }
                //endregion
            }
        } catch (IOException e) {
            logger.error(Utilities.ExceptionLogger(e));
        }

        return(ret);
    }
}
