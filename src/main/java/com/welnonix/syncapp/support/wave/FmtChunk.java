package com.welnonix.syncapp.support.wave;

import java.util.HashMap;

/**
 * Property bag for the fmt chunk; WavFactory stores TYPE, CHNLS, SMPLRATE, BITRATE and BITDEPTH
 * here as Integer values.
 */
public class FmtChunk implements IChunk {
	private String type = "FMT";
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	@Override
	public void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Returns the stored value, or an empty string when the key is absent.
	 */
	@Override
	public Object getProperty(String key) {
		return (hasProperty(key)) ? properties.get(key) : "";
	}
}
