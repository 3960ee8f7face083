/*
 * Data holder for one import log detail row: serial number, log id, start and end times, notes and
 * a status string. SUCCEEDED and FAILED are localized texts fetched from the database message
 * resource when the class loads, not fixed words.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

public class IXImportLogDetail {
	/**
	 * This static field is declared before the two constants, and static initializers run in
	 * textual order, so it is ready when they call getMessage.
	 */
	protected static ResourceLocator	databaseMessageResource	= MessageResourceFactory.getDatabaseMessageResource();

	public static final String SUCCEEDED = databaseMessageResource.getMessage("Succeeded");
	public static final String FAILED = databaseMessageResource.getMessage("Failed");

	private String serialNumber;
	private long importLogId;
	private String importStartTime;
	private String importEndTime;
	private String notes;
	private String status;

	/**
	 * importLogId is not a constructor argument; it stays 0 until setImportLogId is called.
	 */
	public IXImportLogDetail(final String SN, final String importStartTime, final String importEndTime, final String status, final String notes) {
		this.serialNumber = SN;
		this.importStartTime = importStartTime;
		this.importEndTime = importEndTime;
		this.notes = notes;
		// Status is a free string; nothing here checks it against SUCCEEDED or FAILED.
		this.status = status;
	}
	
	public String getSN() {
		return serialNumber;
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
	
	public String getStatus() {
		return status;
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

}
