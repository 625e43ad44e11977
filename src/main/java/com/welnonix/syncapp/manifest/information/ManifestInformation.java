/*
 * Holds one manifest notice as a type key, a message and an optional help URL; the type keys are
 * defined as constants here. The base class offers no click or double-click behaviour. The warning
 * and error subclasses override the double-click pair to open the help URL. Callers check
 * hasClickAction or hasDoubleClickAction before calling the matching do method. compareTo lets a
 * mixed list sort warnings ahead of errors.
 */
package com.welnonix.syncapp.manifest.information;

public class ManifestInformation implements Comparable<ManifestInformation>
{
    public final static String EXCEEDS_TRACK_CAPACITY = "exceedingcapacity";
    public final static String EXCEEDS_STORAGE_CAPACITY = "exceedingstoragecapacity";     // Drive capacity
    public final static String MANIFEST_SUBMISSION_ERROR = "manifestsubmission";
    public final static String MANIFEST_RESPONSE_RECEIVE_ERROR = "manifestresponsereceive";
    public final static String MISSING_FILE = "missingfile";
    public final static String AND_MORE = "andmore";
    
    /**
     * The logger is named after the runtime class, so subclass instances log under the subclass
     * name.
     */
    protected org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(this.getClass());

    protected String    Type;
    protected String    Message;
    protected String    HelpUrl;
    
    public ManifestInformation(String type, String message)
    {
        this.Type = type;
        this.Message = message;
    }
   
    public ManifestInformation(String type, String message, String URL)
    {
        this.Type = type;
        this.Message = message;
        this.HelpUrl = URL;
    }
    
    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getHelpUrl() {
        return HelpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        HelpUrl = helpUrl;
    }

    public boolean hasHelpUrl()
    {
        // A URL made only of whitespace counts as absent, so the subclasses do not offer their
        // double-click action for it.
        return (HelpUrl != null) && !HelpUrl.trim().isEmpty();
    }
    
    public boolean hasClickAction()
    {
        return false;
    }
    
    public void doClickAction()
    {}

    public boolean hasDoubleClickAction()
    {
        return false;
    }

    public void doDoubleClickAction()
    {}
    
    public String toString()
    {
        return String.format("%s:%s:%s",
                Type != null ? Type : "NOTYPE",
                Message != null ? Message : "NOMESSAGE",
                HelpUrl != null ? HelpUrl : "NOURL");
    }
    
    @Override
    public int compareTo(ManifestInformation mi)
    {
        // Only a warning compared with an error gives a non-zero result: a warning against an
        // error returns -1, and an error against a warning returns 1. Every other pairing returns
        // 0, so a stable sort such as Collections.sort keeps notices of the same kind in their
        // existing order.
        int comparison = 0;
        
        if (this instanceof ManifestInformation && !(mi instanceof ManifestInformation))        
            comparison = -1;        
        else if (!(this instanceof ManifestInformation) && mi instanceof ManifestInformation)        
            comparison = 1;        
            else if (this instanceof ManifestWarning && mi instanceof ManifestError)
            comparison = -1;        
        else if (this instanceof ManifestError && mi instanceof ManifestWarning)        
            comparison = 1;        
        return comparison;
    }
}
