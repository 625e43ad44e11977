/*
 * Reads a WAV (RIFF) file into an AFolderMonitorTrack. The track gets file details, tags taken
 * from an ID3 chunk or a LIST INFO chunk, and rate and duration taken from the fmt chunk. process
 * reads the RIFF header, stores its size in fileSize, and then calls getNextChunk once for each
 * chunk until the end of the file. getNextChunk returns parsed chunks, which process stores in the
 * static chunk fields. For the fmt chunk, getNextChunk also writes the rate and duration directly
 * into the static track. Because that duration depends on fileSize, the header must be read before
 * any chunk. The static fields are replaced at the start of each process call.
 */
package com.welnonix.syncapp.support.wave;

import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class WavFactory {

    private static Logger logger = Logger.getLogger(WavFactory.class);

    /**
     * These are replaced with empty chunks at the start of each call. When a file lacks a chunk
     * type, the tag lookups after the loop then read from an empty chunk instead of a previous
     * file's data.
     */
    private static ListChunk infoChunk = new ListChunk();
    private static ID3Chunk id3Chunk = new ID3Chunk();
    private static FmtChunk fmtChunk = new FmtChunk();

    /**
     * This is the result being built. getNextChunk writes the fmt values into it, so it must be
     * created before the chunk loop runs.
     */
    private static AFolderMonitorTrack track = null;
    /**
     * The RIFF size field from the header. getNextChunk divides it by the bytes per second to get
     * the duration.
     */
    private static int fileSize = 0;

    public static AFolderMonitorTrack process(String wavName) {
        return process(new File(wavName));
    }
    /**
     * Returns the track even when reading fails partway. In that case it holds the file details
     * and whatever tags were parsed before the error.
     */
    public static AFolderMonitorTrack process(File wavFh) {
        logger.info("WF:" + wavFh.getAbsolutePath());
        RandomAccessFile wavRaw = null;

        track = new AFolderMonitorTrack();

        infoChunk = new ListChunk();
        id3Chunk = new ID3Chunk();
        fmtChunk = new FmtChunk();

        track.setFileLoc(wavFh.getAbsolutePath());

        track.setFileExt(FilenameUtils.getExtension(wavFh.getName()));
        track.setFileSize(wavFh.length());
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        // Formats the modification time in GMT and then turns it into the "yyyy-MM-ddTHH:mm:ssZ"
        // form.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d = new Date(wavFh.lastModified());
        track.setFileTimeUTC(sdf.format(d).replace(" ", "T") + "Z");
        try
        {
            // Create a read-only random access file
            wavRaw = new RandomAccessFile(wavFh, "r");

            // Read the first four bytes of the file.
            byte[] bytes = new byte[4];
            // These four bytes are the RIFF id. They are logged but not checked.
            wavRaw.read(bytes);
            logger.debug("WF:TYPE:"+ new String(bytes).trim());

            // Read the next 4 bytes (RIFF size).
            byte[] chunkSizeBytes = new byte[4];
            wavRaw.read(chunkSizeBytes);
            // Convert the little-endian bytes to an int.
            fileSize = 0;
            for(int i=0; i< chunkSizeBytes.length; i++)
            {
                // Little-endian: the bytes 24 08 00 00 give 0x24 + (0x08 << 8) = 36 + 2048 = 2084.
                fileSize += (chunkSizeBytes[i] & 0xFF) << (8 * i);
            }

            logger.debug("WF:FLESZE:"+fileSize);

            // Read the next four bytes (format header).
            byte[] lastTag = new byte[4];
            // The form type, such as "WAVE", is logged but not checked either.
            wavRaw.read(lastTag);
            logger.debug("WF:HDR:"+new String(lastTag).trim());

            long length = wavRaw.length();
            while(wavRaw.getFilePointer() < length){
                try
                {
                    // skip padding bytes
                    while (wavRaw.read() == 0) ;
                    // The skip loop has already used up the first nonzero byte, so stepping back
                    // one puts the pointer at the start of the chunk id.
                    wavRaw.seek(wavRaw.getFilePointer() -1);
                    // A null result means a chunk that is not kept, such as data, or one whose
                    // body was not a recognized INFO or ID3 block.
                    IChunk chunk = getNextChunk(wavRaw);
                    if (chunk != null) {
                        // store for later
                        if (chunk instanceof ListChunk) {
                            infoChunk = (ListChunk) chunk;
                        } else if (chunk instanceof ID3Chunk) {
                            id3Chunk = (ID3Chunk) chunk;
                        } else if (chunk instanceof FmtChunk) {
                            fmtChunk = (FmtChunk) chunk;
                        }
                    }
                }catch (IllegalArgumentException ie) {
                    logger.error(Utilities.ExceptionLogger(ie));
                }
            }

            logger.debug("WF:END:CHUNKS:" + wavFh.getAbsolutePath());

            // The ID3 frame is preferred. The LIST INFO field is used only when the ID3 value is
            // empty.
            String value = (String) id3Chunk.getProperty("TALB");
            if(value.length() > 0){
                track.setAlbum(value);
            }else{
                value = (String) infoChunk.getProperty("IPRD");
                track.setAlbum(value);
            }

            // Album artist and composer come only from ID3 and have no INFO fallback.
            value = (String) id3Chunk.getProperty("TPE2");
            track.setAlbumArtist(value);

            value = (String) id3Chunk.getProperty("TPE1");
            if(value.length() > 0){
                track.setArtist(value);
            }else{
                value = (String) infoChunk.getProperty("IART");
                track.setArtist(value);
            }

            value = (String) id3Chunk.getProperty("TCOM");
            track.setComposer(value);

            // Genre is tried in order: ID3 TCON, then INFO GENR, then INFO IGNR.
            value = (String) id3Chunk.getProperty("TCON");
            if(value.length() > 0){
                track.setGenre(value);
            }else{
                value = (String) infoChunk.getProperty("GENR");
                if(value.length() > 0){
                    track.setGenre(value);
                }else{
                    value = (String) infoChunk.getProperty("IGNR");
                    track.setGenre(value);
                }
            }

            value = (String) id3Chunk.getProperty("TIT2");
            if(value.length() > 0){
                track.setTrackTitle(value);
            }else{
                value = (String) infoChunk.getProperty("INAM");
                track.setTrackTitle(value);
            }

            value = (String) id3Chunk.getProperty("TRCK");
            if(value.length() > 0){
                track.setTrackNumber(value);
            }else{
                value = (String) infoChunk.getProperty("ITRK");
                track.setTrackNumber(value);
            }

        }
        catch(FileNotFoundException e)
        {
            logger.error(Utilities.ExceptionLogger(e));
        }
        catch(IOException e)
        {
            logger.error(Utilities.ExceptionLogger(e));
        }
        finally
        {
            try
            {
                if(wavRaw != null)
                {
                    // The file is closed in finally, so the handle is released whether or not
                    // parsing failed.
                    wavRaw.close();
                    wavRaw = null;
                }
            }
            catch(IOException e)
            {
                logger.error(Utilities.ExceptionLogger(e));
            }
        }
        // This same object stays in the static field until the next process call replaces it.
        return track;
    }

    /**
     * Reads one chunk starting at the file pointer: a 4-byte id, a 4-byte little-endian size, then
     * the body. It leaves the pointer at the end of the body. LIST INFO, ID3 and fmt bodies are
     * parsed into a chunk object, which is returned. The data chunk and the _PMX chunk return
     * null. Any other id has its body read and the method returns null.
     */
    private static IChunk getNextChunk(RandomAccessFile wavRaw){

        IChunk chunk = null;

        try {
            byte[] bytes = new byte[4];

            wavRaw.read(bytes);

            // trim removes the padding space from ids such as "fmt " and "ID3 ", so they match
            // "FMT" and "ID3" without regard to case.
            String name = new String(bytes).trim();
            logger.debug("WF:GNC:"+name);
            if ("LIST".equalsIgnoreCase(name)) {
                chunk = new ListChunk();
                logger.debug("WF:GNC:STRT:CHUNK:"+name);
            } else if ("ID3".equalsIgnoreCase(name)) {
                chunk = new ID3Chunk();
                logger.debug("WF:GNC:STRT:CHUNK:"+name);
            } else if ("FMT".equalsIgnoreCase(name)){
                chunk = new FmtChunk();
                logger.debug("WF:GNC:STRT:CHUNK:"+name);
            } else if("DATA".equalsIgnoreCase(name)){
                // handled below
            } else if("CUE".equalsIgnoreCase(name)){

            } else if("QCUE".equalsIgnoreCase(name)){

            } else if("FACT".equalsIgnoreCase(name)){

            } else if("PLST".equalsIgnoreCase(name)){

            } else if("LABL".equalsIgnoreCase(name)){

            } else if("NOTE".equalsIgnoreCase(name)){

            } else if("SMPL".equalsIgnoreCase(name)){

            } else if("LTXT".equalsIgnoreCase(name)){

            } else if("INST".equalsIgnoreCase(name)){

            } else if("JUNK".equalsIgnoreCase(name)){

            }

            byte[] chunkSizeBytes = new byte[4];
            wavRaw.read(chunkSizeBytes);
            // Convert the little-endian bytes to an int.
            int chunkSize = 0;
            for(int i=0; i<chunkSizeBytes.length; i++)
            {
                chunkSize += (chunkSizeBytes[i] & 0xFF) << (8 * i);
            }

            logger.debug("WF:GNC:CHNKSZE:"+chunkSize);
            byte[] chunkBytes = null;

            // note anything tagged data should not be read, otherwise you get an OOME
            if ("DATA".equalsIgnoreCase(name)) {
                // the file size was already recorded from the RIFF header
                wavRaw.skipBytes(chunkSize);
                logger.debug("WF:GNC:DATASZE:" + chunkSize);
                return null;
            } else {
                // Read the whole chunk body, limited to what the file still holds.
                if (chunkSize < 0) {
                    throw new IllegalArgumentException("WF:GNC:CHNKSZE:INVALID:" + chunkSize);
                }
                long remaining = wavRaw.length() - wavRaw.getFilePointer();
                if (chunkSize > remaining) {
                    // The read is capped at the bytes still left in the file. A declared size of
                    // 1000 with 600 bytes left reads 600.
                    chunkSize = (int) Math.max(0L, remaining);
                }
                chunkBytes = new byte[chunkSize];
                wavRaw.read(chunkBytes);
            }

            // A _PMX chunk is only logged as UTF-8 text and is not kept.
            if("_PMX".equalsIgnoreCase(name)){
                logger.debug("WF:GNC:PMX:"+new String(chunkBytes, "UTF-8"));
                return null;
            }else {
                if (chunk instanceof ListChunk) {

                    // Finds the index of the last nonzero byte. Sub-chunk parsing stops once the
                    // offset reaches it, so trailing zero padding is never read as an entry.
                    int lastDataByte = 0;
                    for(int i=0; i < chunkSize ; i++){
                        if(chunkBytes[i] != 0){
                            lastDataByte = i;
                        }
                    }

                    int chunkOffset = 0;

                    String infoString = new String(Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + 4));
                    // Only a list of type INFO is parsed. Any other list type returns null.
                    if (!"INFO".equalsIgnoreCase(infoString)) {
                        return null;
                    } else {
                        chunkOffset += 4;
                    }

                    String subChunkName = "";
                    byte[] subChunkSizeBytes = new byte[4];
                    int subChunkSizeAsInt = 0;
                    String subChunkValue = "";

                    while (true) {
                        if(chunkOffset >= lastDataByte){
                            break;
                        }
                        // Each entry is a 4-byte id, a 4-byte little-endian size and the value.
                        // For example, "INAM", size 6 and "Title\0" store INAM as "Title", because
                        // trim also removes the NUL.
                        byte[] subChunkIdBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + 4);
                        subChunkName = new String(subChunkIdBytes);
                        chunkOffset += subChunkIdBytes.length;

                        subChunkSizeBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + subChunkSizeBytes.length);

                        // Convert the little-endian bytes to an int.
                        for(int i=0; i<subChunkSizeBytes.length; i++)
                        {
                            subChunkSizeAsInt += (subChunkSizeBytes[i] & 0xFF) << (8 * i);
                        }
                        chunkOffset += subChunkSizeBytes.length;

                        byte[] subChunkValueAsBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + subChunkSizeAsInt);
                        subChunkValue = new String(subChunkValueAsBytes).trim();
                        chunkOffset += subChunkValueAsBytes.length;

                        logger.debug("WF:GNC:LST:"+subChunkName+":"+subChunkSizeAsInt+":"+subChunkValue);
                        chunk.putProperty(subChunkName, subChunkValue);

                        // The size is reset because the conversion loop adds onto it.
                        subChunkSizeAsInt = 0;

                        // Moves past zero pad bytes, such as the byte that pads an odd-length
                        // value, to the start of the next entry id.
                        for(; chunkOffset < chunkBytes.length; chunkOffset++){
                            if(chunkBytes[chunkOffset] != 0){
                                break;
                            }
                        }

                    }

                } else if (chunk instanceof ID3Chunk) {

                    int lastDataByte = 0;
                    for(int i=0; i < chunkSize ; i++){
                        if(chunkBytes[i] != 0){
                            lastDataByte = i;
                        }
                    }

                    int chunkOffset = 0;

                    // The first four bytes are "ID3" followed by the version byte. trim strips a
                    // version byte such as 03, so only "ID3" is compared.
                    String infoString = new String(Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + 4)).trim();
                    if (!"ID3".equalsIgnoreCase(infoString)) {
                        return null;
                    }

                    int ver = chunkBytes[3];
                    logger.debug("WF:GNC:ID3v2:"+ver);
                    int tagLen = 4;
                    int sizeLen = 4;
                    // Versions below 3 use 3-byte frame ids and sizes, while versions 3 and 4 use
                    // 4-byte ones.
                    if(ver < 3){
                        tagLen = 3;
                        sizeLen = 3;
                    }

                    // Skips the 10-byte tag header to reach the first frame.
                    chunkOffset += 10;

                    String subChunkName = "";
                    byte[] subChunkSizeBytes = new byte[4];
                    int subChunkSizeAsInt = 0;
                    String subChunkValue = "";

                    while (true) {
                        if(chunkOffset >= lastDataByte){
                            break;
                        }
                        byte[] subChunkIdBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + tagLen);
                        subChunkName = new String(subChunkIdBytes);
                        chunkOffset += tagLen;

                        subChunkSizeBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + sizeLen);

                        // skip flag bytes as well for now
                        chunkOffset += sizeLen;
                        if(ver >= 3){
                            // Skips three bytes after the size for versions 3 and up. Then any
                            // zero bytes are skipped as well.
                            chunkOffset += 3;
                        }

                        for(; chunkOffset < chunkBytes.length; chunkOffset++){
                            if(chunkBytes[chunkOffset] != 0){
                                break;
                            }
                        }

                        // Convert the big-endian bytes to an int; version 4 sizes are synchsafe, 7 bits a byte.
                        for(int i=0; i< subChunkSizeBytes.length; i++)
                        {
                            // Big-endian: 00 00 01 02 gives 258 for version 3, and (1 << 7) + 2 =
                            // 130 for version 4. Together with the skips above, a TIT2 frame of
                            // size 6 holding encoding 00 and "Title" lands on 'T' and reads 6 - 1
                            // = 5 bytes.
                            subChunkSizeAsInt += (subChunkSizeBytes[i] & 0xFF) << ((ver > 3 ? 7 : 8) * (subChunkSizeBytes.length - 1 - i));
                        }
                        // needed for the tag header byte
                        subChunkSizeAsInt -= 1;

                        // Stops at a frame that would run past the chunk, so copying stays inside
                        // the data that was read.
                        if(chunkOffset + subChunkSizeAsInt > chunkSize){
                            break;
                        }

                        // Picture frames are passed over by size and not decoded.
                        if("APIC".equalsIgnoreCase(subChunkName)){
                            logger.debug("WF:GNC:" + subChunkName + ":" + subChunkSizeAsInt + ":IMGDATA");
                        }else{
                            byte[] subChunkValueAsBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + subChunkSizeAsInt);
                            boolean isUnicode = false;
                            // Leading bytes FF FE or 02 FF make the value decode as UTF-16. Any
                            // other value decodes as UTF-8.
                            if(subChunkValueAsBytes.length > 1 && subChunkValueAsBytes[0] == -1 && subChunkValueAsBytes[1] == -2){
                                isUnicode = true;
                            } else if(subChunkValueAsBytes.length > 1 && subChunkValueAsBytes[0] == 2 && subChunkValueAsBytes[1] == -1){
                                isUnicode = true;
                            }
                            if(!isUnicode){
                                for (int j=0; j<subChunkValueAsBytes.length; j++){
                                    if(subChunkValueAsBytes[j] == 0){
                                        // In single-byte text, NUL separators become spaces, so a
                                        // trailing NUL is removed by trim and inner ones read as
                                        // spaces.
                                        subChunkValueAsBytes[j] = 0x20;
                                    }
                                }
                            }
                            subChunkValue = new String(subChunkValueAsBytes, isUnicode ? "UTF-16" : "UTF-8").trim();

                            chunk.putProperty(subChunkName, subChunkValue);
                            logger.debug("WF:GNC:" + subChunkName + ":" + subChunkSizeAsInt + ":" + subChunkValue);
                        }
                        chunkOffset += subChunkSizeAsInt;

                        subChunkSizeAsInt = 0;

                    }
                } else if (chunk instanceof FmtChunk) {

                    // The fmt body is read in order: format code (2 bytes), channels (2), sample
                    // rate (4), bytes per second (4), block align (2) and bits per sample (2). All
                    // of these are little-endian.
                    int chunkOffset = 0;

                    byte[] typeBytes = new byte[2];
                    typeBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + typeBytes.length);
                    chunkOffset += typeBytes.length;
                    int value = 0;
                    for(int i=0; i<typeBytes.length;i++){
                        value += (typeBytes[i] & 0xFF) << (8 * i);
                    }
                    logger.debug("WF:GNC:TYPE:"+value);
                    chunk.putProperty("TYPE", value);

                    byte[] chanBytes = new byte[2];
                    chanBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + chanBytes.length);
                    chunkOffset += chanBytes.length;
                    int chanLen = 0;
                    for(int i=0; i<chanBytes.length;i++){
                        chanLen += (chanBytes[i] & 0xFF) << (8 * i);
                    }
                    logger.debug("WF:GNC:CHNLS:"+chanLen);
                    chunk.putProperty("CHNLS", chanLen);

                    byte[] rateBytes = new byte[4];
                    rateBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + rateBytes.length);
                    chunkOffset += rateBytes.length;
                    int rate = 0;
                    for(int i=0; i<rateBytes.length;i++){
                        rate += (rateBytes[i] & 0xFF) << (8 * i);
                    }
                    logger.debug("WF:GNC:SMPLRATE:"+rate);
                    chunk.putProperty("SMPLRATE", rate);

                    byte[] bpsBytes = new byte[4];
                    bpsBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + bpsBytes.length);
                    chunkOffset += bpsBytes.length;
                    int bps = 0;
                    for(int i=0; i<bpsBytes.length;i++){
                        bps += (bpsBytes[i] & 0xFF) << (8 * i);
                    }
                    logger.debug("WF:GNC:BITRATE:"+bps);
                    // This value is bytes per second, stored under the BITRATE key.
                    chunk.putProperty("BITRATE", bps);
                    chunkOffset += 2; // block align

                    byte[] bitsBytes = new byte[2];
                    bitsBytes = Arrays.copyOfRange(chunkBytes, chunkOffset, chunkOffset + bitsBytes.length);
                    chunkOffset += bitsBytes.length;
                    int bitsPer = 0;
                    for(int i=0; i<bitsBytes.length;i++){
                        bitsPer += (bitsBytes[i] & 0xFF) << (8 * i);
                    }
                    logger.debug("WF:GNC:BITDEPTH:"+bitsPer);
                    chunk.putProperty("BITDEPTH", bitsPer);

                    // Bits per second divided by 1000, with the remainder dropped. For example,
                    // 44100 × 16 × 2 / 1000 = 1411.
                    long kbps = (rate * bitsPer * chanLen) / 1000;

                    logger.debug("WF:GNC:KBPS:" + kbps);
                    track.setBitRate(kbps);
                    track.setSampleRate(rate);
                    // Gives the duration in 100-nanosecond units: fileSize divided by the bytes
                    // per second, times 10,000,000. For example, 1,764,000 / (1,411,200 / 8) = 10
                    // seconds, which becomes 100,000,000.
                    track.setTrackTime((long)Math.floor(fileSize / ((float)(rate * bitsPer * chanLen)/8) * 10000000));
                    logger.debug("WF:GNC:DURATION:" + fileSize / ((float)(rate * bitsPer * chanLen)/8));
                }
            }
            logger.debug("WF:GNC:END:CHUNK:"+name);
        } catch (IOException e) {
            // After an I/O error the chunk is still returned, possibly only partly filled.
            logger.error(Utilities.ExceptionLogger(e));
        }

        return chunk;
    }

}
