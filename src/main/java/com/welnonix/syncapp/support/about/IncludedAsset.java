/*
 * Holds the attribution details for one bundled asset behind plain getters and setters. toString
 * gives a plain-text line with name, licenser and license, while toHtml gives a bold name followed
 * by homepage and license links and leaves out the licenser.
 */
package com.welnonix.syncapp.support.about;

public class IncludedAsset {
    private String name;
    private String homepage;
    private String license;
    private String licenser;
    private String assetName;

    public IncludedAsset(String name, String homepage, String license, String licenser, String assetName){
        this.name = name;
        this.homepage = homepage;
        this.license = license;
        this.licenser = licenser;
        this.assetName =  assetName;
    }

    public String getAsset_name() {
        return assetName;
    }

    public void setAsset_name(String assetName) {
        this.assetName = assetName;
    }

    public String getLicenser() {
        return licenser;
    }

    public void setLicenser(String licenser) {
        this.licenser = licenser;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return(String.format("%s, %s License: %s", name, licenser, license));
    }

    /**
     * homepage and license become the href values of the two links, so both are expected to hold
     * URLs; the link labels are fixed English words, not localized strings.
     */
    public String toHtml(){
        return(String.format("<span style=\"font-weight: bold;\">%s</span>: <a href=\"%s\">Homepage</a> <a href=\"%s\">License</a>", name, homepage, license));
    }
}
