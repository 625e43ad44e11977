/*
 * Collects the bundled libraries, bundled assets and a version for the about screen, and renders
 * them as one HTML fragment. GetAppInfo builds a single instance on its first call from hard-coded
 * library and asset lists plus Globals.APP_VERSION, then returns that cached instance while Info
 * stays non-null. toHtml walks both lists in order and hands each entry's markup to
 * IncludedLibrary.toHtml or IncludedAsset.toHtml, placing each group under a localized heading
 * from Localizer.
 */
package com.welnonix.syncapp.support.about;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.strings.Localizer;
import com.welnonix.syncapp.support.Version;

import java.util.ArrayList;

public class AboutInfo {
    private ArrayList<IncludedLibrary> libraries;
    private ArrayList<IncludedAsset> assets;
    private Version version;

    /**
     * Stores the given lists by reference, so the getters and toHtml see any later changes made to
     * those list objects.
     */
    public AboutInfo(ArrayList<IncludedLibrary> libraries, ArrayList<IncludedAsset> assets, Version version) {
        this.libraries = libraries;
        this.assets = assets;
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }

    public ArrayList<IncludedLibrary> getLibraries() {
        return libraries;
    }

    public ArrayList<IncludedAsset> getAssets() {
        return assets;
    }

    /**
     * Builds the fragment in three parts: a level-3 heading, the library section and the asset
     * section. Each entry is followed by a line break, and an extra break separates the two
     * sections. With empty lists, only the headings and the separating break remain.
     */
    public String toHtml(){
        StringBuilder html = new StringBuilder();

        // The localized header text is itself a format pattern, filled with the app name and
        // Globals.APP_VERSION, and the result is wrapped in the heading tag.
        html.append(String.format("<h3>%s</h3>", String.format(Localizer.getString(Localizer.StringResourceId.AboutHeader), "Autonomic", Globals.APP_VERSION)));

        html.append(String.format("<h4>%s</h4>", Localizer.getString(Localizer.StringResourceId.AboutLibrariesHeader)));
        for(IncludedLibrary lib : this.libraries){
            html.append(lib.toHtml());
            html.append("<br />");
        }

        html.append("<br />");

        html.append(String.format("<h4>%s</h4>", Localizer.getString(Localizer.StringResourceId.AboutAssetsHeader)));
        for(IncludedAsset asset : this.assets){
            html.append(asset.toHtml());
            html.append("<br />");
        }

        return (html.toString());
    }

    /**
     * Cache for GetAppInfo; because it is public and non-final, a value assigned here from
     * elsewhere is what GetAppInfo returns instead of building its own.
     */
    public static AboutInfo Info = null;
    /**
     * Builds the shared instance lazily; the null check means the lists below are created at most
     * once while Info keeps its value.
     */
    public static AboutInfo GetAppInfo(){
        if (Info == null){
            //region Load Libraries
            final ArrayList<IncludedLibrary> libraries = new ArrayList<IncludedLibrary>(){{
                // Double-brace initialization: each list is an anonymous ArrayList subclass whose
                // instance initializer adds the entries, so the order here is the order toHtml
                // prints them.
                add(new IncludedLibrary("Apache Commons Codec",   Version.parseFromString("1.13"),  "https://commons.apache.org/proper/commons-codec/", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache Commons DbUtils", Version.parseFromString("1.7"),   "https://commons.apache.org/proper/commons-dbutils/", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache Commons IO",      Version.parseFromString("2.6"),   "https://commons.apache.org/proper/commons-io/", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache Commons Lang",    Version.parseFromString("3.9"),   "https://commons.apache.org/proper/commons-lang/", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache Commons Logging", Version.parseFromString("1.2"),   "https://commons.apache.org/proper/commons-logging/", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache Commons Text",    Version.parseFromString("1.8"),   "https://commons.apache.org/proper/commons-text/", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache Commons VFS2",    Version.parseFromString("2.0"),   "https://commons.apache.org/proper/commons-vfs/", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache HttpClient",      Version.parseFromString("4.5"),   "https://hc.apache.org/httpcomponents-client-4.5.x/index.html", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache HttpCore",        Version.parseFromString("4.4.1"), "https://hc.apache.org/httpcomponents-core-4.4.x/index.html", "https://www.apache.org/licenses/"));
                add(new IncludedLibrary("Apache Log4J",           Version.parseFromString("1.2.17"), "https://logging.apache.org/log4j/1.2/", "http://www.apache.org/licenses/"));
                add(new IncludedLibrary("DD-Plist",               Version.parseFromString("1.23"), "https://github.com/3breadt/dd-plist", "https://github.com/3breadt/dd-plist/blob/master/LICENSE.txt"));
                add(new IncludedLibrary("GSON",                   Version.parseFromString("2.9.0"), "https://github.com/google/gson", "https://github.com/google/gson/blob/master/LICENSE"));
                add(new IncludedLibrary("Flatlaf",                Version.parseFromString("1.0"), "https://www.formdev.com/flatlaf/", "https://www.formdev.com/flatlaf/#license"));
                add(new IncludedLibrary("JAudioTagger",           Version.parseFromString("2.2.6"), "http://www.jthink.net/jaudiotagger/", "http://www.jthink.net/jaudiotagger/"));
                // This entry uses the three-argument constructor, so its version stays null and
                // IncludedLibrary.toString leaves out the version part.
                add(new IncludedLibrary("JmDNS",                                                    "https://github.com/jmdns/jmdns", "https://github.com/jmdns/jmdns/blob/master/LICENSE"));
                add(new IncludedLibrary("JNA",                    Version.parseFromString("5.7.0"), "https://github.com/java-native-access/jna", "https://github.com/java-native-access/jna/blob/master/LICENSE"));
                add(new IncludedLibrary("SQLite JDBC",          Version.parseFromString("3.34.0"), "https://github.com/xerial/sqlite-jdbc","https://github.com/xerial/sqlite-jdbc/blob/master/LICENSE"));
            }};
            //endregion

            //region Load Assets
            final ArrayList<IncludedAsset> assets = new ArrayList<IncludedAsset>(){{
                // Single asset entry; the arguments run name, homepage, license, licenser, then
                // the asset file name.
                add(new IncludedAsset("Error icon", "https://www.iconfinder.com/icons/381599/error_icon","https://creativecommons.org/licenses/by/3.0/","Rowan Pell", "icon_error_32.png"));
            }};
            //endregion

            Info = new AboutInfo(libraries, assets, Globals.APP_VERSION);
        }

        return (Info);
    }
}
