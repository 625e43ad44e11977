/*
 * Holds one bundled library's name, optional version, homepage and license link for the about
 * screen. The four-argument constructor sets a version and the three-argument one leaves it null.
 * toString checks for that null to decide whether to print a version, while toHtml never shows the
 * version.
 */
package com.welnonix.syncapp.support.about;

import com.welnonix.syncapp.support.Version;

public class IncludedLibrary {
    private String name;
    private Version version;
    private String homepage;
    private String license;

    public IncludedLibrary(String name, Version version, String homepage, String license){
        this.name = name;
        this.version = version;
        this.homepage = homepage;
        this.license = license;
    }

    /**
     * Leaves version null; AboutInfo uses this form for a library listed without a version.
     */
    public IncludedLibrary(String name, String homepage, String license){
        this.name = name;
        this.homepage = homepage;
        this.license = license;
    }

    public String getName() {
        return name;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // A null version yields "name, License: license"; otherwise the version's own toString
        // follows a "v" prefix, before the license.
        if (version == null) {
            return(String.format("%s, License: %s", name, license));
        } else {
            return (String.format("%s, v%s License: %s", name, version, license));
        }
    }

    public String toHtml(){
        return(String.format("<span style=\"font-weight: bold;\">%s</span>: <a href=\"%s\">Homepage</a> <a href=\"%s\">License</a>", name, homepage, license));
    }
}
