package com.welnonix.syncapp.support.aiff;

import java.util.HashMap;

/**
 * Used to hold metadata extracted from Chunks of AIFF files. For use in AiffFactory.
 */
public class Chunk {
	private String type = "";
	private HashMap<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Default constructor for the Chunk Class
	 */
	public Chunk() {}
	
	/**
	 * Constructor for the Chunk Class setting type
	 * @param type
	 */
	public Chunk(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}
	
	public void putProperty(String key, Object content) {
		properties.put(key, content);
	}
	
	public Object getProperty(String key) {
		// A missing key yields "" instead of null. Callers that cast to Integer throw
		// ClassCastException.
		return hasProperty(key) ? properties.get(key) : "";
	}
}
