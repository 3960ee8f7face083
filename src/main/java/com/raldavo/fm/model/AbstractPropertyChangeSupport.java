/*
 * Subclasses call firePropertyChange from their setters, and listeners are registered per property
 * name. PropertyChangeSupport sends no event when the old and new values are equal and non-null,
 * so a setter can call it every time without flooding listeners.
 */
package com.raldavo.fm.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Bean property listeners for models bound to widgets (BeansObservables finds the add/remove
 * methods by reflection).
 */
public abstract class AbstractPropertyChangeSupport {

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
