/*
 * Defines a typed chunk that stores arbitrary properties under string keys.
 */
package com.welnonix.syncapp.support.wave;

public interface IChunk {
	public String getType();

	public boolean hasProperty(String key);

	public void putProperty(String key, Object value);

	public Object getProperty(String key);
}
