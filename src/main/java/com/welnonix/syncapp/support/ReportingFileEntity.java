/*
 * Sends a file as an HTTP entity while counting the bytes written. When Globals.DEBUG is set, it
 * logs the running count against the total.
 */
package com.welnonix.syncapp.support;

import com.welnonix.syncapp.Globals;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

public class ReportingFileEntity extends FileEntity
{
    private org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());
    
    public ReportingFileEntity(File file)
    {
        super(file);
    }
    
    public ReportingFileEntity(File file, ContentType contentType)
    {
        super(file, contentType);
    }
    
    @Override
    public void writeTo(final OutputStream outStream) throws IOException
    {
        super.writeTo(new BufferedOutputStream(outStream)
        {
            int writtenBytes = 0;
            
            public synchronized void write(byte[] b, int off, int len) throws IOException
            {
                super.write(b,  off, len);
                
                // Each chunk write adds its length to a counter held by this call's wrapper. For
                // example, two 4096-byte chunks of a 10000-byte file log 8192/10000. The count
                // covers bytes handed to the buffer, not bytes already sent.
                writtenBytes += len;
                
                if (Globals.DEBUG)
                    logger.debug("MFS:FE:WRITE:" + file.getAbsolutePath() + ":" + writtenBytes  + "/" + getContentLength());
           }
        });
    }
}
