package com.raldavo.fm.scheduler;

import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.UpdaterFactory;
import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.device.mdoc.MicroDockManager;
import com.raldavo.fm.gui.datapages.MDLogImportPage;
import com.raldavo.fm.gui.widgets.FMMessageDialog;
import com.raldavo.fm.model.ImportLog;
import com.raldavo.fm.model.ImportLogDetail;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs in the background making calls to scheduler when necessary. Checks if we
 * need to import right now.
 */
public class ImportTask implements NotificationListener {

	private static ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();
	private static ResourceLocator databaseMessageResource = MessageResourceFactory
			.getDatabaseMessageResource();
	private Shell shell;
	private Shell messageboxShell;
	private ImportSchedule schedule;
	private MDLogImportPage dataPage;
	static Logger log = Logger.getLogger("ImportTask");
	private static final String LOGFILENAME = "/LOGFILE0.CSV";

	public ImportTask(Shell shell) {
		this.shell = shell;
	}

	// Notification we got JMX can import now.
	@Override
	@SuppressWarnings("unchecked")
	public void handleNotification(Notification notification, Object handback) {
		log.info("HandleNotification");
		// User data index 0 holds the schedule and index 2 the scheduled date.
		if (notification.getType().equals("import")) {
			schedule = (ImportSchedule) ((Object[]) notification.getUserData())[0];

			// Obtain the date from the Schedule object
			Date scheduledDate = (Date) ((Object[]) notification.getUserData())[2];

			// Determine the time difference between now and the date obtained
			long timeDifference = Util.getTimeDifferenceFromNow(scheduledDate);

			// Get the display
			final Display display = shell.getDisplay();
			// Make sure import doesn't execute if it is more than 30 minutes
			// late.

			if (timeDifference < FMConstants.SCHEDULER_MAX_OFFSET) {
				Set<String> dockSNs = schedule.getDockSNs();
				// An empty dock set still advances the schedule and refreshes the page, but shows
				// no alert and writes no import log.
				if (dockSNs.size() == 0) // no docks to import from
				{
					// Nothing to import, reschedule and return
					schedule.schedule(null);
					if (dataPage != null) // Make sure the dropdown list stays up to
											// date.
					{
						final ImportSchedule doneSchedule = schedule;
						display.asyncExec(new Runnable() {
							public void run() {
								dataPage.updateSchedule(doneSchedule);
							}
						});
					}
					return;
				}
				if (display != null) // Display an alert that we're importing now
				{
					display.asyncExec(new Runnable() {
						public void run() {
							messageboxShell = new Shell(shell);
							FMMessageDialog scheduleImportAlert = new FMMessageDialog(
									messageboxShell,
									"", //$NON-NLS-1$
									null,
									dialogMessageResource
											.getMessage("ScheduledImportRunning"), //$NON-NLS-1$
									MessageDialog.WARNING, new String[] {}, 0);
							scheduleImportAlert.open();
						}
					});
				}
				// Get all connected docks
				LinkedList<MicroDock> microDocks = MicroDockManager.getInstance()
						.getMicroDocks(false);
				// Maps each scheduled SN that is connected now to its files: the dock path first,
				// then its datalog files when the schedule includes them. Scheduled docks that are
				// not connected get no entry.
				Map<String, List<String>> availableDocks = new HashMap<String, List<String>>();

				// Check if a given dock SN is connected - store location for later
				// if it is.
				for (MicroDock dock : microDocks) {
					String sn = dock.getSN();
					if (dockSNs.contains(sn)) {
						ArrayList<String> fileList = new ArrayList<String>();
						fileList.add(dock.getPath());
						if (schedule.isIncludeDatalogs()) {
							fileList.addAll(dock.getDatalogFileList());
						}
						availableDocks.put(sn, fileList);
					}
				}

				// Import from all docks.
				int numberOfSuccess = 0;
				ImportLogDao importLogDao = null;
				SystemClock clock = SystemClock.getInstance();
				ArrayList<ImportLogDetail> logDetail = new ArrayList<ImportLogDetail>();
				// SEM_FAILCRITICALERRORS suppresses the Windows critical-error dialog during file
				// access.
				// The finally block restores the previous mode.
				int oldErrorMode = OS.SetErrorMode(OS.SEM_FAILCRITICALERRORS); // Turn off critical window 
				try {
					importLogDao = new ImportLogDao(Database.getInstance());
					// update all files from all MDs
					for (Iterator iter = dockSNs.iterator(); iter.hasNext();) {
						boolean successful = true;
						String sn = (String) iter.next();
						String startTimeString = Util.getDateString(new Date(clock
								.getTime()));
						// Get location of dock
						List<String> fileList = availableDocks.get(sn);
						// A scheduled dock missing from the map, or whose path File.list() cannot
						// read (null for a missing or non-directory path), gets one FAILED row
						// with equal start and end times.
						String dockLocation = fileList != null ? fileList.get(0) : null;

						// Make sure dock is connected
						if (dockLocation == null || new File(dockLocation).list() == null) {
							logDetail.add(new ImportLogDetail(
									ImportLogDetail.SCHEDULED_DOCK_RESULTS,
									sn,
									MicroDockManager.getLocationForSN(sn),
									startTimeString,
									startTimeString,
									ImportLogDetail.FAILED,
									databaseMessageResource
											.getMessage("MicroDockNotConnected"))); //$NON-NLS-1$
							successful = false;
							continue;
						}
						// Entry 0 changes from the dock directory to its log file, so the log file
						// is imported before any datalog files.
						fileList.set(0, dockLocation + LOGFILENAME);
						// Every file is attempted even after a failure. The dock counts as
						// successful only if all of its files returned "good" without throwing.
						for (String fileName : fileList) {
							try {
								// A new factory is built for each file and chooses the updater for
								// that file name.
								String status = new UpdaterFactory(Database.getInstance())
										.getUpdater(fileName).update(fileName);
								if (!status.equals("good")) {
									logDetail
											.add(new ImportLogDetail(
													ImportLogDetail.SCHEDULED_DOCK_RESULTS,
													sn,
													MicroDockManager.getLocationForSN(sn),
													startTimeString,
													Util.getDateString(new Date(clock.getTime())),
													ImportLogDetail.FAILED,
													databaseMessageResource
															.getMessage("FileParseError"))); //$NON-NLS-1$
									successful = false;
								} else {
									logDetail
											.add(new ImportLogDetail(
													ImportLogDetail.SCHEDULED_DOCK_RESULTS,
													sn,
													MicroDockManager.getLocationForSN(sn),
													startTimeString,
													Util.getDateString(new Date(clock.getTime())),
													ImportLogDetail.SUCCEEDED, fileName));
								}
							} catch (Exception e) {
								log.error("Error: ", e);
								successful = false; // Some error parsing our file
								logDetail.add(new ImportLogDetail(ImportLogDetail.SCHEDULED_DOCK_RESULTS,
										sn, MicroDockManager.getLocationForSN(sn), startTimeString,
										Util.getDateString(new Date(clock.getTime())),
										ImportLogDetail.FAILED, fileName));
							}
						}

						if (successful) {
							numberOfSuccess++;
						}
					}
					String resultMessage = databaseMessageResource
							.getMessage(
									"ImportResultMessage", new Integer[] { numberOfSuccess, dockSNs.size() }); //$NON-NLS-1$
					long logId;
					// The early return above guarantees at least one dock here. Status INCOMPLETE
					// means some but not all succeeded, SUCCEEDED means all, and FAILED means none.
					// Example: 3 of 5 gives INCOMPLETE.
					if (numberOfSuccess < dockSNs.size() && numberOfSuccess > 0) {
						// partially successful
						logId = importLogDao
								.saveImportLog(Util.getDateString(new Date(clock.getTime())),
										ImportLog.INCOMPLETE, resultMessage,
										ImportLog.SCHEDULED_DOCK_RESULTS);
					} else if (numberOfSuccess == dockSNs.size()) {
						// All success
						logId = importLogDao.saveImportLog(
								Util.getDateString(new Date(clock.getTime())),
								ImportLog.SUCCEEDED, resultMessage,
								ImportLog.SCHEDULED_DOCK_RESULTS);
					} else {
						// All failure
						logId = importLogDao.saveImportLog(
								Util.getDateString(new Date(clock.getTime())),
								ImportLog.FAILED, resultMessage,
								ImportLog.SCHEDULED_DOCK_RESULTS);
					}
					importLogDao.saveImportLogDetails(logId, logDetail);
				} catch (SQLException e) {
					log.error("Error: ", e);
					// Stays null if creating the DAO threw, and then no failure row is written.
					if (importLogDao != null) {
						importLogDao.saveImportLog(
								Util.getDateString(new Date(clock.getTime())),
								ImportLog.FAILED,
								databaseMessageResource.getMessage("DatabaseError"),
								ImportLog.SCHEDULED_DOCK_RESULTS);
					}
				} finally {
					OS.SetErrorMode(oldErrorMode); // Restore critical error window
				}
				// close the alert we opened before; queued after the runnable that opens it
				if (display != null)
					display.asyncExec(new Runnable() {
						public void run() {
							if (messageboxShell != null)
								messageboxShell.close();
						}
					});

				// Mark the historial schedule as done.
				schedule.schedule(null);
				if (dataPage != null) // Make sure the dropdown list stays up to
										// date.
				{
					// The page is a UI widget, so it is updated through asyncExec.
					final ImportSchedule doneSchedule = schedule;
					display.asyncExec(new Runnable() {
						public void run() {
							dataPage.updateSchedule(doneSchedule);
						}
					});
				}
			} else {
				// Mark the historial schedule as done.
				schedule.schedule(null);
			}
		}
	}

	public void setDataPage(MDLogImportPage dataPage2) {
		this.dataPage = dataPage2;
	}

}
