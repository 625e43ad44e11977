/*
 * Keeps named values in a map and tells listeners registered through PropertyChangeSupport when
 * they change. A listener can follow one property name or all of them. Add only stores a value,
 * while the AddAndNotify variants store first and then fire, so a listener that reads the bag back
 * sees the new value.
 */
package com.welnonix.syncapp.observables;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

public abstract class PropertyBag
{
	HashMap<String, Object>  Properties = new HashMap<String, Object>();
		
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
		
	public void subscribe(PropertyChangeListener pcl)
	{
		subscribe(pcl, null);
	}
	
	public void subscribe(PropertyChangeListener pcl, String propertyName)
	{
		if (pcl == null)
			return;
		
		if (propertyName == null)
			pcs.addPropertyChangeListener(pcl);
		else
			pcs.addPropertyChangeListener(propertyName, pcl);
	}
	
	public void unsubscribe(PropertyChangeListener pcl)
	{
		unsubscribe(pcl, null); 
	}
	
	public void unsubscribe(PropertyChangeListener pcl, String propertyName)
	{
		if (pcl == null)
			return;
		
		if (propertyName == null)
			pcs.removePropertyChangeListener(pcl);
		else
			pcs.removePropertyChangeListener(propertyName, pcl);
	}
	
	public void notify(String propertyName, Object newValue)
	{
		// Because the old value is null, PropertyChangeSupport always delivers this event, even
		// when the value did not change.
		firePropertyChanged(propertyName, null, newValue);
	}
	
	public void firePropertyChanged(String propertyName, Object oldValue, Object newValue)
	{
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	public void Add(String name, Object data)
	{
		Properties.put(name, data);
	}
	
	public void AddAndNotify(String name, Object data)
	{
		Properties.put(name, data);
		
		notify(name, data);
	}
	
	public void AddAndNotifyWithOldValue(String name, Object newData)
	{
		Object oldData = Get(name, null);
		
		Properties.put(name, newData);
		
		firePropertyChanged(name, oldData, newData);
	}
	
	public Object Get(String name, Object defaultValue)
	{
		// A key stored with a null value returns null, not the default, because this check only
		// tests whether the key is absent.
		if (!Properties.containsKey(name))
			return (defaultValue);
		
		return (Properties.get(name));
	}
}
