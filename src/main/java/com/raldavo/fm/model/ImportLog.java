/*
 * Holds one import log entry: id, import time, notes, an integer status code and a type code, with
 * getters and setters for most of them.
 */
package com.raldavo.fm.model;

/**
 * POJO class as pure data container for Import Logs.
 */
public class ImportLog {

	/**
	 * Status codes stored in status.
	 */
	public static final int SUCCEEDED = 0;
	public static final int INCOMPLETE = 1;
	public static final int FAILED = 2;
	
	/**
	 * Type codes for the type field.
	 */
	public static final int SCHEDULED_DOCK_RESULTS = 0;
	public static final int MANUAL_DOCK_RESULTS = 1;
	public static final int SCHEDULED_INTELLIDOX_RESULTS = 2;
	public static final int SCHEDULED_IXCRADLE_RESULTS = 3;

	private long id;
	private String importTime;
	private String notes;
	private int status;
	/**
	 * No member here assigns type, so getType returns 0, the value of SCHEDULED_DOCK_RESULTS.
	 */
	private int type;

	public ImportLog(final long id, final String importTime, final int status, final String notes){
		this.id = id;
		this.importTime = importTime;
		this.status = status;
		this.notes = notes;
	}

	public long getId() {
		return id;
	}

	public String getImportTime(){
		return importTime;
	}

	public int getType() {
		return type;
	}

	public String getNotes(){
		return notes;
	}

	/**
	 * Returns the same field as getStatus.
	 */
	public int status(){
		return status;
	}

	/**
	 * The int argument is widened to the long field.
	 */
	public void setId(final int id) {
		this.id = id;
	}

	public void setImportTime(final String logTime){
		this.importTime = logTime;
	}

	public void setNotes(final String notes){
		this.notes = notes;
	}

	/**
	 * Despite its name, this sets the integer status code, for example FAILED (2).
	 */
	public void setSuccess(final int status){
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}
}
