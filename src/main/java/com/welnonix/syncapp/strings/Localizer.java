/*
 * Looks up user-facing text by enum key. It uses a properties file for the user's language and
 * country when one exists, and a default properties file otherwise. loadStrings and
 * loadLocaleStrings read these files into static tables, and until they run getString returns
 * null. The enum constant names are the property keys, so renaming a constant means renaming its
 * entry in every properties file.
 */
package com.welnonix.syncapp.strings;

import com.welnonix.syncapp.support.Utilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Localizer
{
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Localizer.class);

    private static String Country = System.getProperty("user.country");
    private static String Language = System.getProperty("user.language");
    /**
     * The locale is built as language_country from JVM system properties. For example, en and US
     * give en_US, which selects strings/Strings-en_US.properties.
     */
    private static String Locale = String.format("%s_%s", Language, Country);
    
    private static Properties DefaultStrings = new Properties();
    private static Properties LocaleStrings = new Properties();
    
    public static boolean loadStrings()
    {
        // The relative path resolves against the package of Globals. A missing resource gives a
        // null stream, which makes the reader constructor throw; the catch below handles that, so
        // the method returns false.
        try (InputStream input = com.welnonix.syncapp.Globals.class.getResourceAsStream("strings/Strings.properties");
             BufferedReader reader = new BufferedReader(new InputStreamReader(input)))
        {
            DefaultStrings.load(reader);
            
            return true;
        }
        catch (Exception e)
        {
            logger.error(String.format("LOC:LS:FR:UHE: %s", Utilities.ExceptionLogger(e)));
        }
        
        return false;
    }
    
    
    public static boolean loadLocaleStrings()
    {
        try (InputStream input = com.welnonix.syncapp.Globals.class.getResourceAsStream(String.format("strings/Strings-%s.properties", Locale));
                BufferedReader reader = new BufferedReader(new InputStreamReader(input)))
           {
               LocaleStrings.load(reader);
               
               return true;
           }
           catch (Exception e)
           {
               logger.warn(String.format("LOC:LLS:FR:No localization for %s", Locale));
           }
           
           return false;
    }
    
    public static String getString(StringResourceId id)
    {
        String localeString = LocaleStrings.getProperty(id.toString());
        
        // An empty locale entry counts as untranslated and falls back to the default table. A key
        // missing from both tables gives null.
        if (localeString != null && localeString.length() > 0)
            return localeString;
        
        return DefaultStrings.getProperty(id.toString());
    }
    
    public enum StringResourceId
    {
        About,
        AboutHeader,
        AboutLibrariesHeader,
        AboutAssetsHeader,
        AccessPermissionsArticle,
        DiskPermissionsErrorArticle,
        iTunesParseCompleted,
        SwiftToolsInstallationArticle,
        MainWindowSyncDetailsLabel,
        
        ManifestProcessingException,
        ManifestInformationToolTip,
        
        MMSOutOfStorage,
        MMSOutOfStorageHelpUrl,
        ManifestSubmissionError,
        ManifestSubmissionErrorHelpUrl,
        ManifestReceiveError,
        ManifestReceiveErrorHelpUrl,
        MissingFile,
        MissingFileHelpUrl,
        AndMore,
        AndMoreHelpUrl,
    }
}
