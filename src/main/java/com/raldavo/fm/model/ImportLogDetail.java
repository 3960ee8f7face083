/*
 * Data holder for one import log detail row, carrying a location and an integer type code in
 * addition to the fields of IXImportLogDetail. SUCCEEDED and FAILED are localized status texts
 * fetched from the database message resource when the class loads. The type codes use the same
 * values as those in ImportLog.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

public class ImportLogDetail {
	/**
	 * Declared before the constants so it is initialized by the time they call getMessage.
	 */
	protected static ResourceLocator	databaseMessageResource	= MessageResourceFactory.getDatabaseMessageResource();

	public static final String SUCCEEDED = databaseMessageResource.getMessage("Succeeded");
	public static final String FAILED = databaseMessageResource.getMessage("Failed");

	/**
	 * Same numeric values as the type codes in ImportLog, so a code means the same in both
	 * classes.
	 */
	public static final int SCHEDULED_DOCK_RESULTS = 0;
	public static final int MANUAL_DOCK_RESULTS = 1;
	public static final int SCHEDULED_INTELLIDOX_RESULTS = 2;
	public static final int SCHEDULED_IXCRADLE_RESULTS = 3;

	private String serialNumber;
	private String location;
	private long importLogId;
	private String importStartTime;
	private String importEndTime;
	private String notes;
	private String status;
	private int type;

	/**
	 * importLogId is not a constructor argument and stays 0 until setImportLogId is called.
	 */
	public ImportLogDetail(final int type, final String SN, final String location, final String importStartTime, final String importEndTime, final String status, final String notes) {
		this.serialNumber = SN;
		this.location = location;
		this.type = type;
		this.importStartTime = importStartTime;
		this.importEndTime = importEndTime;
		this.notes = notes;
		this.status = status;
	}
	
	public String getSN() {
		return serialNumber;
	}
	
	public String getLocation() {
		return location;
	}
	
	public long getImportLogId() {
		return importLogId;
	}
	public String getImportStartTime() {
		return importStartTime;
	}
	
	public String getImportEndTime() {
		return importEndTime;
	}
	
	public String getNotes() {
		return notes;
	}
	
	/**
	 * Returns the status text as set, which may or may not equal SUCCEEDED or FAILED.
	 */
	public String getStatus() {
		return status;
	}
	
	public int getType() {
		return type;
	}
	
	public void setSN(final String SN) {
		this.serialNumber = SN;
	}
	
	public void setImportLogId(final long importLogId) {
		this.importLogId = importLogId;
	}
	
	public void setImportStartTime(final String importStartTime) {
		this.importStartTime = importStartTime;
	}
	
	public void setImportEndTime(final String importEndTime) {
		this.importEndTime = importEndTime;
	}
	
	public void setNotes(final String notes) {
		this.notes = notes;
	}
	
	public void setStatus(final String status) {
		this.status = status;
	}
	
	/**
	 * Assigns type; getType() reads it.
	 */
	public void setType(final int type) {
		this.type = type;
	}
}
