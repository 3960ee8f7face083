package com.raldavo.fm.gui.event;

/**
 * Receives the events one configuration widget sends to another.
 */
public interface EventListener {
	void notify(Object data);
}
