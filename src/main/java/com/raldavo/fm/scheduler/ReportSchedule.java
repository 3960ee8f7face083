/*
 * Holds the settings for one scheduled report: an output directory, an email address, whether to
 * send email, a column to group email by, and two subject and contents text pairs, one for the
 * full report and one for sub-reports. The int type argument of the subject and contents accessors
 * chooses the pair. The no-argument constructor fills both pairs from the dialog message resource,
 * and clone hands every field to the twelve-argument constructor.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.Serializable;
import java.util.Date;

public class ReportSchedule extends BaseSchedule  implements Serializable{

	public static final String[] WILDCARD_COLNAMES = {"DeviceUser", "Supervisor", 
		"Definable1", "Definable2", "Definable3", "Definable4"};
	
	//report subject types
	public static final int FULL_REPORT = 0;
	public static final int SUB_REPORTS = 1;
	/**
	 * Lists both subject types so callers can loop over each text pair.
	 */
	public static final int[] subjectContentTypes = {FULL_REPORT,SUB_REPORTS};
	
	private static final long serialVersionUID = -8889379615391157109L;
	
	/**
	 * Static, so all instances share it.
	 */
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	String destinationDirectory;
	String destinationEmail;
	
	String groupByEmailCol;
	
	String subjectText;
	String contentsText;
	
	String subReportsSubjectText;
	String subReportsContentsText;	
	
	private boolean sendEmail;
	
	/**
	 * Sets the subject and contents fields to the default localized text.
	 */
	public ReportSchedule(){
		super();
		subjectText = dialogMsgResource.getMessage("EmailReportDefaultSubject");
		contentsText = dialogMsgResource.getMessage("EmailReportDefaultContents");
		
		// Both subjects start from the same message key, and only the default contents differ.
		subReportsSubjectText = dialogMsgResource.getMessage("EmailReportDefaultSubject");	
		subReportsContentsText = dialogMsgResource.getMessage("EmailSubReportDefaultContents");		
	}
	
	public String getDirectory() {
		return destinationDirectory;
	}

	public void setDirectory(String directory) {
		this.destinationDirectory = directory;
	}

	/**
	 * Builds a new object through the full constructor instead of calling Object.clone.
	 */
	public ReportSchedule clone(){
		return new ReportSchedule(destinationDirectory,destinationEmail,date,hour,recurs,recursDays,sendEmail,
				groupByEmailCol,subjectText,contentsText,subReportsSubjectText,subReportsContentsText);
	}
	
	
	public String getEmail() {
		return destinationEmail;
	}

	public void setEmail(String email) {
		this.destinationEmail = email;
	}

	/**
	 * Any type other than FULL_REPORT returns the sub-report subject, for example SUB_REPORTS (1)
	 * or an unlisted value such as 5.
	 */
	public String getSubject(int type) {
		if(type == FULL_REPORT){
			return subjectText;
		}
		else{
			return subReportsSubjectText;
		}
	}

	/**
	 * As in getSubject, any type other than FULL_REPORT writes the sub-report subject.
	 */
	public void setSubject(int type,String subject) {
		if(type == FULL_REPORT){
			subjectText = subject;
		}
		else{
			subReportsSubjectText = subject;
		}
	}

	public void setGroupByEmailCol(String emailCol){
		this.groupByEmailCol = emailCol;
	}
	
	public String getContents(int type) {
		if(type == FULL_REPORT){
			return contentsText;
		}
		else{
			return subReportsContentsText;
		}
	}
	
	public void setContents(int type,String contents) {
		if(type == FULL_REPORT){
			contentsText = contents;
		}
		else{
			subReportsContentsText = contents;
		}
	}	
	
	public String toString(){
		// Only the directory and email are appended, and the text and grouping fields are left
		// out.
		return super.toString()+" dest dir:"+destinationDirectory+" dest email:"+destinationEmail;
	}
	
	public ReportSchedule(String directory, String email, Date date,int hour,
			int recurs,int recursDays,boolean sendEmail,String groupByEmailCol,String fullSubject,
			String fullContents,String subSubject,String subContents){	
		
		//sets the date, hour, recurs, recursDays
		super(date,hour,recurs,recursDays);
		this.destinationEmail = email;
		this.destinationDirectory = directory;
		this.sendEmail=sendEmail;
		this.groupByEmailCol = groupByEmailCol;
		this.subjectText=fullSubject;
		this.contentsText = fullContents;
		this.subReportsSubjectText = subSubject;
		this.subReportsContentsText = subContents;		
	}

	@Override
	public String getType() {
		return "report";
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public String getGroupByEmailCol() {
		return groupByEmailCol;
	}
}
