/*
 * Runs a scheduled import of dock logs when the timer delivers an "IntellidoXimport" notification.
 * handleNotification takes the schedule and the scheduled date from the notification's user data
 * and skips the import if the schedule has no docks or the notification came too late. Otherwise
 * it builds a chain of actions for each dock: an HTTP download, then updaters picked by dock type
 * and by the log codes requested. Each chain runs on a pooled thread while the calling thread
 * waits for results in submission order, then saves one summary log and one detail row per
 * collected result. Dialog and page updates are posted to the SWT display thread, and every branch
 * asks the schedule to schedule its next run.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.device.BRIntelliDoXEventUpdater;
import com.raldavo.fm.device.BWClipIntelliDoXEventUpdater;
import com.raldavo.fm.device.BroncoDatalogUpdater;
import com.raldavo.fm.device.Connex1IntellidoXDatalogUpdater;
import com.raldavo.fm.device.Connex1IntellidoXEventUpdater;
import com.raldavo.fm.device.IDOXTestResultsUpdater;
import com.raldavo.fm.device.IntellidoXDatalogUpdater;
import com.raldavo.fm.device.MXIntelliDoXEventUpdater;
import com.raldavo.fm.device.MXIntellidoXDatalogUpdater;
import com.raldavo.fm.device.MicroclipIntelliDoXEventUpdater;
import com.raldavo.fm.device.MicroclipIntellidoXDatalogUpdater;
import com.raldavo.fm.device.WVRIntelliDoXEventUpdater;
import com.raldavo.fm.gui.datapages.MDLogImportPage;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.FMMessageDialog;
import com.raldavo.fm.model.ImportLog;
import com.raldavo.fm.model.ImportLogDetail;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.HttpFileDownloadService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Run Timer Schedule task to perform automatic IntelliDoX Import
 */
public class IntellidoXImportTask implements NotificationListener {
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	/**
	 * Parent of the progress dialog and source of the Display that all UI runnables are posted to.
	 */
	private Shell shell;
	/**
	 * Shared between the runnable that opens the "import running" dialog and the later runnable
	 * that closes it; it stays null until the first of them runs.
	 */
	private Shell messageboxShell;
	/**
	 * Replaced from the user data of each notification, so it always holds the schedule being
	 * handled.
	 */
	private IntellidoXImportSchedule schedule;
	private MDLogImportPage dataPage; // page instance to be updated
	static Logger log = Logger.getLogger("IntellidoXImportTask");

	/**
	 * Constructor
	 * @param shell to display information
	 */
	public IntellidoXImportTask(Shell shell) {
		this.shell = shell;
	}

	/**
	 * The user data is an Object[] holding the schedule at index 0 and the originally scheduled
	 * Date at index 2.
	 */
	public void handleNotification(Notification notification, Object handback) {
		log.info("handle notification from schedule");
		if (notification.getType().equals("IntellidoXimport")) {
			schedule = (IntellidoXImportSchedule)(((Object[])notification.getUserData())[0]);
			Set<String> docks = schedule.getDockSNs();
			final Display display = shell.getDisplay();
			/* No docks are specified in the schedule*/
			if (docks.size() == 0) {
				/* schedule the next import */
				schedule.schedule(null);
				if (dataPage != null) {
					// Snapshot of the field for the UI runnable, so a later notification that
					// replaces schedule cannot change which schedule the page is shown.
					final IntellidoXImportSchedule doneSchedule = schedule;
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							dataPage.updateIntelliDoXSchedule(doneSchedule);								
						}
					});
				}
				return;
			
			}
			
			Date scheduledDate = (Date)(((Object[])notification.getUserData())[2]);
			/* 
			 * Timer will execute schedule if within 30 minutes of originally scheduled time
			 */
			long timeDifference = Util.getTimeDifferenceFromNow(scheduledDate);
			// SCHEDULER_MAX_OFFSET is 30 minutes; a later notification skips the import and only
			// reschedules, in the else branch below.
			if (timeDifference < FMConstants.SCHEDULER_MAX_OFFSET) {
				/* display schedule import message */
				if(display != null) {
					// Posted asynchronously, so the import below starts without waiting for the
					// dialog to open.
					display.asyncExec(new Runnable() {
						public void run() {
							messageboxShell = new Shell(shell);
							FMMessageDialog scheduleImportAlert = new FMMessageDialog(messageboxShell, "", null,
									dialogMessageResource.getMessage("ScheduledImportRunning"), MessageDialog.WARNING, new String[0], 0);
							scheduleImportAlert.open();
						}
					});
				}
				// Counts docks whose action chain returned true; it is compared with docks.size()
				// to pick the summary status.
				int numberOfSuccess = 0;
				ImportLogDao importLogDao = null;
				SystemClock clock = SystemClock.getInstance();
				ArrayList<ImportLogDetail> logDetail = new ArrayList<ImportLogDetail>();
				// SEM_FAILCRITICALERRORS stops Windows from showing critical-error dialogs while
				// the import runs; the previous mode is restored in the finally block.
				int oldErrorMode = OS.SetErrorMode(OS.SEM_FAILCRITICALERRORS);
				ExecutorService pool = Executors.newCachedThreadPool();
				try {
					ArrayList<Future<Object[]>> arrayList = new ArrayList<Future<Object[]>>();
					importLogDao = new ImportLogDao(Database.getInstance());
					// Log codes ("evl", "dal", "tsr", "xdal") select which updaters run;
					// List.contains matches whole elements, so "xdal" does not also trigger "dal".
					// With an empty list every dock is skipped, so with 3 docks the summary reads
					// 0 of 3 and is saved as FAILED.
					final List<String> logs = schedule.getLogs();
					for (final String serialNumber: docks) {
						if (logs.isEmpty()) continue;
						NGFMDao ngfmDao = new NGFMDao(Database.getInstance());
						// Serial numbers not found in the database are skipped: they get no detail
						// row but still count in the total used by the summary.
						final IntellidoX dock = ngfmDao.getDockBySN(serialNumber);
						if (dock == null) continue;
						final ArrayList<LongExecutionProcess> actions = new ArrayList<LongExecutionProcess>() ;
						String lastSuccessfulImportlogBySerialNumber = null;
						try {
							// A failed lookup is only logged, and the dock is then handled as if
							// it had never been imported (lastSuccessfulDate stays null).
							lastSuccessfulImportlogBySerialNumber = importLogDao.getLastSuccessfulImportlogBySerialNumber(serialNumber);
						} catch (Exception e) {
							log.error(e.getMessage());
						}
						Date	lastSuccessfulDate = null;
						if (lastSuccessfulImportlogBySerialNumber != null) {
							try {
								lastSuccessfulDate = Util
										.parseDateString(lastSuccessfulImportlogBySerialNumber);
							} catch (ParseException e) {
								log.error("Error: ", e);
							}
						}
						// The download is always the first action, bounded by the last successful
						// import date and the current time, so the updaters after it work on what
						// it fetched.
						HttpFileDownloadService httpFileDownloadService = new HttpFileDownloadService(dock.getIpAddress(), serialNumber,
								dock.getNetworkPasscode(), dock.getType(), logs, lastSuccessfulDate, new Date()); 
						actions.add(httpFileDownloadService);
						String dockType = dock.getType();
						// Dock types not listed here get no event updater, yet their chain still
						// runs the download.
						if(logs.contains("evl")) {
							if ("ConneX1".equals(dockType)) {
								Connex1IntellidoXEventUpdater connex1IntellidoXEventUpdater = new Connex1IntellidoXEventUpdater(serialNumber);
								actions.add(connex1IntellidoXEventUpdater);	
							} else if ("BW Clip".equals(dockType)) {
								BWClipIntelliDoXEventUpdater bwClipIntelliDoXEventUpdater = new BWClipIntelliDoXEventUpdater(serialNumber);
								actions.add(bwClipIntelliDoXEventUpdater);
							} else if ("GasAlertMicroClip".equals(dockType)) {
								MicroclipIntelliDoXEventUpdater microclipIntelliDoXEventUpdater = new MicroclipIntelliDoXEventUpdater(serialNumber);
								actions.add(microclipIntelliDoXEventUpdater);
							} else if ("BW Clip4".equals(dockType)) {
								WVRIntelliDoXEventUpdater wvrIntelliDoXEventUpdater = new WVRIntelliDoXEventUpdater(serialNumber);
								actions.add(wvrIntelliDoXEventUpdater);
							} else if ("BW Ultra".equals(dockType)) {
								actions.add(new BRIntelliDoXEventUpdater(serialNumber));
							} else if ("GasAlertMax XT".equals(dockType)) {
								actions.add(new MXIntelliDoXEventUpdater(serialNumber));
							}
						}
						if(logs.contains("dal")) {
							if ("ConneX1".equals(dockType)) {
								Connex1IntellidoXDatalogUpdater connex1IntellidoXDatalogUpdater = new Connex1IntellidoXDatalogUpdater(serialNumber);
								actions.add(connex1IntellidoXDatalogUpdater);	
							} else if ("GasAlertMicroClip".equals(dockType)) {
								MicroclipIntellidoXDatalogUpdater microclipIntellidoXDatalogUpdater = new MicroclipIntellidoXDatalogUpdater(serialNumber);
								actions.add(microclipIntellidoXDatalogUpdater);
							} else if ("BW Ultra".equals(dockType)) {
								actions.add(new BroncoDatalogUpdater(serialNumber));
							} else if ("GasAlertMax XT".equals(dockType)) {
								actions.add(new MXIntellidoXDatalogUpdater(serialNumber));
							}							
						}
						// Test results are imported for every dock type when "tsr" is requested.
						if(logs.contains("tsr")) {
							IDOXTestResultsUpdater intelliDoXTestResultsUpdater = new IDOXTestResultsUpdater(serialNumber);
							actions.add(intelliDoXTestResultsUpdater);
						}
						if(logs.contains("xdal")) {
							IntellidoXDatalogUpdater intellidoXDatalogUpdater = new IntellidoXDatalogUpdater(serialNumber);
							actions.add(intellidoXDatalogUpdater);
						}						
						// Runs the dock's actions in order and stops at the first one that reports
						// isWrong. A failure whose notes are "NoFiletoBeImported" still counts as
						// success but ends the chain, so a download with nothing new skips the
						// updaters and returns true.
						Future<Object[]> submit = pool.submit(new Callable<Object[]>() {
							@Override
							public Object[] call() throws Exception {
								boolean results = true;
								for (LongExecutionProcess longExecutionProcess : actions) {
									longExecutionProcess.process();
									results &= !longExecutionProcess
											.isWrong();
									if (!results) {
										if (longExecutionProcess.getNotes()
												.equals("NoFiletoBeImported")) {
											results = true;
										}
										break;
									}
								}
								// Result array read back by position below: serial number, dock
								// location, success flag.
								return new Object[] { serialNumber,
										dock.getLocation(), results };
							}
						});
						arrayList.add(submit);
					}
					// Taken after every task is submitted and shared as the start time of every
					// detail row; each row's end time is taken when its future is read.
					String startTimeString = Util.getDateString(new Date(clock.getTime()));
					// future.get blocks until that dock's chain ends. An exception thrown by an
					// action is logged here, and that dock gets no detail row and no success
					// count.
					for (Future<Object[]> future : arrayList) {
						try {
							Object[] objects = future.get();
							String sn = (String) objects[0];
							String location = (String) objects[1];
							boolean result = (Boolean) (objects[2]);
							if (result) {
								numberOfSuccess++;
								// Successful call happened
								logDetail.add(new ImportLogDetail(ImportLogDetail.SCHEDULED_INTELLIDOX_RESULTS, sn, location, startTimeString,
										Util.getDateString(new Date(clock.getTime())), ImportLogDetail.SUCCEEDED, ""));
							}else{
								logDetail.add(new ImportLogDetail(ImportLogDetail.SCHEDULED_INTELLIDOX_RESULTS, sn, location, startTimeString,
										Util.getDateString(new Date(clock.getTime())), ImportLogDetail.FAILED, ""));
							}
						} catch (Exception e) {
							log.error("Error: ", e);
						}
					}
					// The datalog repository is shut down only after every future has been read,
					// so no datalog updater is still running.
					if(logs.contains("dal")) {
						/* datalog connectivity disconnect */
						DatalogDatabaseRepository.shutdown();
					}
					// The message is filled with the success count and the number of docks in the
					// schedule.
					String resultMessage = databaseMessageResource.getMessage("ImportResultMessage", 
							new Integer[]{numberOfSuccess, docks.size()});
					long logId;
					// Status is INCOMPLETE when some docks succeed, SUCCEEDED when all do, and FAILED
					// when none do. For example, 2 of 3 gives INCOMPLETE and 0 of 3 gives FAILED.
					if (numberOfSuccess < docks.size() && numberOfSuccess > 0)
						logId = importLogDao.saveImportLog(Util.getDateString(new Date(clock.getTime())), ImportLog.INCOMPLETE,
								resultMessage, ImportLog.SCHEDULED_INTELLIDOX_RESULTS);
					else if (numberOfSuccess == docks.size())
						logId = importLogDao.saveImportLog(Util.getDateString(new Date(clock.getTime())), ImportLog.SUCCEEDED,
								resultMessage, ImportLog.SCHEDULED_INTELLIDOX_RESULTS);
					else
						logId = importLogDao.saveImportLog(Util.getDateString(new Date(clock.getTime())), ImportLog.FAILED,
								resultMessage, ImportLog.SCHEDULED_INTELLIDOX_RESULTS);
					// The detail rows are tied to the summary through the id returned by
					// saveImportLog.
					importLogDao.saveImportLogDetails(logId, logDetail);
				} catch (Database.DatabaseBusyException e) {
					log.error("Error: ", e);
				}
				catch (SQLException e) {
					log.error("Error: ", e);
				} catch (Exception e) {
					log.error("Error: ", e);
				} finally {
					// Runs even when the import throws, so the process never keeps the changed
					// error mode.
					OS.SetErrorMode(oldErrorMode);
				}
				// Closes the "import running" dialog opened at the start of the import; queued after
				// the runnable that opens it.
				if (display != null)
					display.asyncExec(new Runnable() {
						public void run() {
							if (messageboxShell != null)
								messageboxShell.close();
						}
					});
				/* schedule the next import */
				schedule.schedule(null); 
				if (dataPage != null) {
					/* update datapage  */
					final IntellidoXImportSchedule doneSchedule = schedule;
					display.asyncExec(new Runnable() {
						public void run() {
							dataPage.updateIntelliDoXSchedule(doneSchedule);								
						}
					});
				}
			} else {
				//we missed an import schedule and it's too late now, schedule the next one
				schedule.schedule(null);
			}
		}			
	}
	
	/**
	 * set main datapage to be updated after import
	 * @param dataPage
	 */
	public void setDataPage(MDLogImportPage dataPage) {
		// Until this is set, imports run but no page refresh is posted.
		this.dataPage = dataPage;
	}
}
