/*
 * Mutable holder pairing a track title with an XML string; the constructor sets both, and each
 * setter later replaces one field on its own, with no checks.
 */
package com.welnonix.syncapp.syncables;

/**
 * A small wrapper holding a track title and its XML representation.
 */
public class SimpleTrack {
  private String trackTitle;
  private String trackAsXML;

  /**
   * Both arguments are stored exactly as given, so null or empty values pass through unchanged to
   * the getters.
   */
  public SimpleTrack(String title, String xml_representation){
    trackTitle = title;
    trackAsXML = xml_representation;
  }
  
  public String getTrackAsXML(){
    return trackAsXML;
  }
  
  public String getTrackTitle(){
    return trackTitle;
  }
  
  public void setTrackAsXML(String trackAsXML){
    this.trackAsXML = trackAsXML;
  }
  
  public void setTrackTitle(String trackTitle){
    this.trackTitle = trackTitle;
  }
}
