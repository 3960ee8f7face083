/*
 * Builds a report, optionally emails the full report and per-address sub-reports, and appends the
 * outcome to a log file next to the report. handleNotification takes the schedule, the report
 * settings and the scheduled date from the notification's user data; it runs runTask and
 * logResults only when the notification is within the allowed offset, and reschedules whenever
 * settings are present. runTask resets and fills the status and message fields that the getters
 * and logResults read afterwards, so results belong to the latest run on that instance.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.io.ReportCustomSettings;
import com.raldavo.fm.model.EmailSetup;
import com.raldavo.fm.net.mail.MailSender;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.mail.MessagingException;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailSendException;

/**
 * Run Timer Schedule task to perform special reports
 *
 */
public class ReportTask implements NotificationListener {
	Logger log = Logger.getLogger("ReportTask");
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	/* Report Generation status constants */
	public static final int REPORT_GENERATED = 0; //Report was generated
	public static final int COULD_NOT_CREATE_REPORT_FILE = 1; //Could not create report file
	public static final int REPORT_LOCATION_NOT_SET = 2; //Report location was not specified
	
	/* Email status constants */
	public static final int EMAIL_SENT = 0; //Email sent to recipient
	public static final int EMAIL_NOT_SETUP = 1; //Email was not set up
	public static final int EMAIL_SEND_PROBLEM = 2; //problem sending email
	public static final int EMAIL_AUTHENTICATION_PROBLEM = 3; //email authentication problem
	
	public static final int TRIGGER_TEST = 0; //triggered by test run
	public static final int TRIGGER_SCHEDULE = 1; //triggered by timer schedule
	
	/**
	 * Appended to the report name after an underscore, so each run's files carry the time to the
	 * minute.
	 */
	public static final String FILE_NAME_DATE = "yyyy-MM-dd_HH-mm"; //date format for generated report file
	/**
	 * Replaced with the report name in every custom email subject and body.
	 */
	public static final String reportNamePlaceHolder = "%rn"; //report name placeholder
	
	/**
	 * Null until runTask sets one of the REPORT_* codes; a run that returns early for missing
	 * email setup still has it set.
	 */
	private Integer reportGenerationStatus; 
	private String reportMessage; //notes for report generation
	/**
	 * Stays null when email is off or no full-report address is set; otherwise it holds one of the
	 * EMAIL_* codes.
	 */
	private Integer emailStatus;
	private String emailMessage;
	/**
	 * Builds up one line per sub-report address, whether or not its send succeeded.
	 */
	private String subEmailMessage;
	/* (non-Javadoc)
	 * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
	 */
	public void handleNotification(Notification notification, Object handback) {
		log.info("HandleNotification");
		// Any type starting with "report" is accepted; the user data is an Object[] holding the
		// schedule, settings and scheduled Date at indexes 0, 1 and 2.
		if (notification.getType().startsWith("report")) {
			ReportSchedule reportSchedule = (ReportSchedule)(((Object[])notification.getUserData())[0]);
			ReportCustomSettings reportSettings = (ReportCustomSettings)(((Object[])notification.getUserData())[1]);
			// Without settings nothing is run and the schedule is not renewed.
			if (reportSettings != null) {
				Date scheduledDate = (Date)(((Object[])notification.getUserData())[2]);
				/* Timer will execute schedule if within 30 minutes of originally scheduled time */
				long timeDifference = Util.getTimeDifferenceFromNow(scheduledDate);
				// A late notification skips the report and its log entry but still falls through
				// to rescheduling.
				if (timeDifference < FMConstants.SCHEDULER_MAX_OFFSET) {
					runTask(reportSchedule, reportSettings);
					logResults(reportSchedule, reportSettings, TRIGGER_SCHEDULE);
				}
				//rescheduling
				reportSchedule.schedule(reportSettings);
			}
		}
	}
	
	/**
	 * executes report task
	 */
	public void runTask(ReportSchedule reportSchedule, ReportCustomSettings reportSettings) {
		log.info("RunTask");
		// Clearing every result field first keeps messages from an earlier run on this instance
		// out of this run's results and log.
		subEmailMessage = "";
		emailMessage = "";
		emailStatus = null;
		reportMessage = "";
		reportGenerationStatus = null;
		/* generate report */
		String reportName = reportSettings.getReportName();
		SimpleDateFormat dtformat = new SimpleDateFormat(FILE_NAME_DATE);
		Calendar cal = Calendar.getInstance();
		String dateString = dtformat.format(cal.getTime());
		String name = reportName + "_" + dateString;
		String dir = reportSchedule.getDirectory();
		String emailColumn="";
		// The grouping column goes to generateReport only when email is on; otherwise an empty
		// string is passed.
		if(reportSchedule.isSendEmail()) {
			emailColumn=reportSchedule.getGroupByEmailCol();
		}
		// The "admin" entry is the full report; it is removed so every remaining key is handled as
		// a sub-report email address.
		Map<String,File> fileGroup = reportSettings.generateReport(dir, name,emailColumn);
		File reportFile = fileGroup.get("admin");
		fileGroup.remove("admin");
		// A missing report file ends the run before any email is tried.
		if (!reportFile.exists()) {
			reportGenerationStatus = COULD_NOT_CREATE_REPORT_FILE;
			reportMessage = dialogMsgResource.getMessage("Report") + ": \"" + name + ".pdf\"\r\n " + dialogMsgResource.getMessage("could_not_be_created_in") + ":" + dir + "\"";
			return;
		} else if (dir == null || dir.length() == 0) {
			reportGenerationStatus = REPORT_LOCATION_NOT_SET;
		} else {
			reportGenerationStatus = REPORT_GENERATED;
			reportMessage = dialogMsgResource.getMessage("Report") + ": \"" + name + ".pdf\"\r\n  " + dialogMsgResource.getMessage("created_and_placed_in") + ": \"" + dir + "\"";
			Integer numSubReports =fileGroup.size();
			if(numSubReports>0) {
				// Mentions the number of sub-reports, e.g. 2 left after removing "admin" adds a
				// line with "2".
				reportMessage+="\r\n  "+ dialogMsgResource.getMessage("with_%s_sub_reports", new String[]{numSubReports.toString()});
			}
			log.info("Successfully generated scheduled report:" + reportName);
		}
		/*send email if necessary*/
		if (reportSchedule.isSendEmail()) {
			EmailSetup emailSetup = (EmailSetup)Util.getObject("EmailSetup");
			// Returns with emailMessage still empty, so the log block shows only the report line.
			if (emailSetup == null) {
				emailStatus = EMAIL_NOT_SETUP;
				return;
			} 
			MailSender mailSender = new MailSender(emailSetup);
			String toEmail = reportSchedule.getEmail();
			// get custom email subject and content for admin and individuals
			String[] subjects=new String[ReportSchedule.subjectContentTypes.length];
			String[] contents=new String[ReportSchedule.subjectContentTypes.length];
			for (int type : ReportSchedule.subjectContentTypes) {
				subjects[type]=reportSchedule.getSubject(type);
				contents[type]=reportSchedule.getContents(type);
				/* substitute runtime values for report_name abbreviation */
				if (subjects[type].contains(reportNamePlaceHolder)) {
					subjects[type] = subjects[type].replace(reportNamePlaceHolder, reportName);
				}
				if (contents[type].contains(reportNamePlaceHolder)) {
					contents[type] = contents[type].replace(reportNamePlaceHolder, reportName);
				}
				log.info("type,subject:"+type+","+subjects[type]);
			}
			
			
			// The full report goes only to a non-empty address; the emailSetup check always passes
			// here because a null setup returned above.
			if (toEmail != null && toEmail.length() != 0  && emailSetup != null) {
				try {
					mailSender.send(toEmail, reportFile,reportName,subjects[ReportSchedule.FULL_REPORT],contents[ReportSchedule.FULL_REPORT]);
				} catch (MessagingException e) {
					emailStatus = EMAIL_SEND_PROBLEM;
					emailMessage = e.getLocalizedMessage(); 
					log.info("email send problem:"+e.getMessage());
					return;
				} catch (MailSendException e) {
					emailStatus = EMAIL_SEND_PROBLEM;
					emailMessage = e.getLocalizedMessage();	
					log.info("email send problem:"+e.getMessage());
					return;
				} catch (MailAuthenticationException e) {
					emailStatus = EMAIL_AUTHENTICATION_PROBLEM;
					emailMessage = dialogMsgResource.getMessage("Email_configuration_is_not_set_up");
					log.info("email authentication problem:"+e.getMessage());
					return;
				} 
				emailStatus = EMAIL_SENT;
				emailMessage = dialogMsgResource.getMessage("ReportSentMessage", new String[]{toEmail, emailSetup.getFromEmailAddress()});
				log.info("Sent scheduled report:" + reportName + " to:" + toEmail);
			}
			/* send subreports if necessary*/
			for (String emailAddress: fileGroup.keySet()) {
				if (Util.isValidEmailAddress(emailAddress)) {
					File  file= fileGroup.get(emailAddress);
					try {
						mailSender.send(emailAddress, file,reportName,subjects[ReportSchedule.SUB_REPORTS],contents[ReportSchedule.SUB_REPORTS]);						
						log.info("Sent scheduled subreport:" + reportName + " to:" + emailAddress);						
				        subEmailMessage += dialogMsgResource.getMessage("SubReportSentMessage", new String[] {emailAddress})+"\r\n";
					} catch (Exception e) {
						subEmailMessage += dialogMsgResource.getMessage("SubReportNotSentMessage", new String[] {emailAddress})+"\r\n";
					}
				} 
			}
		}
	}
	
	/**
	 * get report generation status
	 * @return
	 */
	public Integer getReportStatus() {
		return reportGenerationStatus;
	}
	/**
	 * get report generation message
	 * @return
	 */
	public String getReportMsg() {
		return reportMessage;
	}
	/**
	 * get email status
	 * @return
	 */
	public Integer getEmailStatus() {
		return emailStatus;
	}
	/**
	 * get email message
	 * @return
	 */
	public String getEmailMsg() {
		return emailMessage;
	}
	
	/**
	 * get sub reports email message
	 * @return
	 */
	public String getSubEmailMsg() {
		return subEmailMessage;
	}
	
	/**
	 * appends report task results to log file
	 * @param reportSchedule
	 * @param trigger if TRIGGER_TEST else triggered from timer schedule
	 */
	public boolean logResults(ReportSchedule reportSchedule, ReportCustomSettings reportSettings, int trigger) {
        SimpleDateFormat dtformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String dateString = dtformat.format(cal.getTime());
        String triggerString = dialogMsgResource.getMessage("Scheduled");
        if (trigger == TRIGGER_TEST) {
        	 triggerString = dialogMsgResource.getMessage("TestRun");
        } 
        // Each entry opens with a dashed header holding the time and whether it was a test run or
        // a scheduled run.
        String outputBlock = "\r\n------ " + dateString + " (" + triggerString + ") ------\r\n";
        outputBlock += reportMessage + "\r\n";
        if (emailMessage.length() > 0) {
        	outputBlock += emailMessage + "\r\n";
        }
        if (subEmailMessage.length() > 0) {
        	outputBlock += subEmailMessage + "\r\n";
        }
		// The log is named after the report and sits in the report directory, with every run
		// appended to the same file.
		File logFile = new File(reportSchedule.getDirectory(), reportSettings.getReportName() + ".log");
		try {
			// FileWriter in append mode keeps earlier entries; the inner finally closes the writer
			// even when the write fails.
			BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true));
			try {
				out.write(outputBlock);
			} finally {
				out.close();
			}
		} catch (IOException e1) {
			log.info("unable to append to report log file:"+ logFile);
			return false;
		}
		return true;
	}
}
