/*
 * Holds an event's type and definition as two public strings set by the constructor.
 */
package com.raldavo.fm.device.communication;

public class EventRecordInfo {
	public String evType;
	public String evDefinition;
	
	public EventRecordInfo(String type, String definition){
		this.evType = type;
		this.evDefinition = definition;
	}
}
