/*
 * Represents a manifest problem of error severity. It keeps the type, message and help URL stored
 * by its parent. On double-click it opens a non-blank help URL in the default browser, and it logs
 * a warning when the URL cannot be parsed or the browser cannot be launched.
 */
package com.welnonix.syncapp.manifest.information;

import com.welnonix.syncapp.support.Utilities;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class ManifestError extends ManifestInformation
{
    
    public ManifestError(String type, String message)
    {
        super(type, message);
    }
    
    public ManifestError(String type, String message, String HelpUrl)
    {
        super(type, message, HelpUrl);        
    }

    public boolean hasDoubleClickAction()
    {
        return hasHelpUrl();
    }

    public void doDoubleClickAction()
    {
        if (hasHelpUrl())
        {
            try
            {
                URL url = new URL(getHelpUrl());
                // Parsing with URL first rejects text without a known protocol. URI.create then
                // throws IllegalArgumentException for text that URL accepts but URI syntax does
                // not, such as an unescaped space.
                URI uri = URI.create(url.toString());
                
                Desktop desktop = Desktop.getDesktop();
                desktop.browse(uri);               
            }
            catch (MalformedURLException | IllegalArgumentException e)
            {
                this.logger.warn(String.format("ManifestError:DC:Malformed URL exception:%s:%s", HelpUrl, Utilities.ExceptionLogger(e)));
            }
            catch (IOException e)
            {
                this.logger.warn(String.format("ManifestError:DC:IO exception:%s:%s", HelpUrl, Utilities.ExceptionLogger(e)));
            }
        }
    }
}
