/*
 * Reacts to scheduler notifications of type "IXimport" by reading logs from every connected device
 * and recording the outcome in the import log. handleNotification takes the schedule and its
 * planned date from the notification. If the run is not too late, it shows a button-less alert on
 * the UI thread and builds a map of serial number to open link through getDeviceSNs. For each
 * device it runs a file download followed by updaters for the selected logs, collecting one detail
 * row per device and one summary row whose status depends on how many devices succeeded.
 * Afterwards the alert is closed, the schedule is marked done and the page set through setDataPage
 * is refreshed, with all UI work sent through Display.asyncExec.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.IXBumplogUpdater;
import com.raldavo.fm.device.IXCallogUpdater;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXDatalogUpdater;
import com.raldavo.fm.device.IXEventUpdater;
import com.raldavo.fm.device.IXFileDownloader;
import com.raldavo.fm.device.IXGasAlarmEventUpdater;
import com.raldavo.fm.device.IXMessagelogUpdater;
import com.raldavo.fm.device.IXSessionLogUpdater;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.IXConnectionFactory;
import com.raldavo.fm.gui.datapages.MDLogImportPage;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.FMMessageDialog;
import com.raldavo.fm.model.ImportLog;
import com.raldavo.fm.model.ImportLogDetail;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Runs in the background making calls to scheduler when necessary. */
public class IXImportTask implements NotificationListener {
  private static ResourceLocator dialogMessageResource = MessageResourceFactory
      .getDialogMessageResource();
  private static ResourceLocator databaseMessageResource = MessageResourceFactory
      .getDatabaseMessageResource();
  /**
   * Parent of the alert shell and source of the Display used for every UI update.
   */
  private Shell shell;
  /**
   * Written inside the UI-thread runnable that opens the alert and read by the later runnable that
   * closes it; it stays null until the first of these has run.
   */
  private Shell messageboxShell;
  /**
   * Overwritten by every matching notification, so runnables that need it take a local copy.
   */
  private IXImportSchedule schedule;
  /**
   * Optional; while it is null, finished schedules are not pushed to the page.
   */
  private MDLogImportPage dataPage;
  static Logger log = Logger.getLogger("ImportTask");

  public IXImportTask(Shell shell) {
    this.shell = shell;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void handleNotification(Notification notification,
      Object handback) {

    // Other notification types are ignored. The user data is an Object array holding the schedule
    // at index 0 and the planned run date at index 2.
    if (notification.getType().equals("IXimport")) {
      schedule = (IXImportSchedule) ((Object[]) notification.getUserData())[0];
      Date scheduledDate = (Date) ((Object[]) notification.getUserData())[2];
      // The import runs only when less than SCHEDULER_MAX_OFFSET (30 minutes) has passed since the
      // scheduled time. Otherwise the schedule is only marked done.
      long timeDifference = Util.getTimeDifferenceFromNow(scheduledDate);
      final Display display = shell.getDisplay();
      // Make sure import doesn't execute if it is more than 30 minutes late.
      if (timeDifference < FMConstants.SCHEDULER_MAX_OFFSET) {
        if (display != null) { // Display an alert that we're importing now
          // Runs later on the UI thread, so this thread goes straight on to the import without
          // waiting for the dialog; the empty button array gives the dialog no buttons.
          display.asyncExec(new Runnable() {
            public void run() {
              messageboxShell = new Shell(shell);
              FMMessageDialog scheduleImportAlert = new FMMessageDialog(
                  messageboxShell,
                  "", //$NON-NLS-1$
                  null,
                  dialogMessageResource.getMessage("ScheduledImportRunning"), //$NON-NLS-1$
                  MessageDialog.WARNING,
                  new String[] {
                  },
                  0);
              scheduleImportAlert.open();
            }
          });
        }
        // Each value is an already opened link. Devices whose serial number could not be read were
        // closed and left out, so deviceSNs.size() below counts only readable devices.
        HashMap<String, IXCommunicationLogic> deviceSNs = getDeviceSNs();
        int numberOfSuccess = 0;
        ImportLogDao importLogDao = null;
        SystemClock clock = SystemClock.getInstance();
        ArrayList<ImportLogDetail> logDetail = new ArrayList<ImportLogDetail>();
        // SEM_FAILCRITICALERRORS suppresses the Windows critical-error dialog while devices are
        // read. The finally block restores the previous mode even when an exception escapes.
        int oldErrorMode = OS.SetErrorMode(OS.SEM_FAILCRITICALERRORS); // Turn off critical window
        try {
          // Created before the loop so that a summary can still be saved when there are no
          // devices; the loop replaces it for each device with one built from
          // Database.getInstance().
          importLogDao = new ImportLogDao(Database.getInstance());
          for (String sn : deviceSNs.keySet()) {
            ArrayList<Integer> logs = schedule.getLogs();
            // With an empty log selection a device gets no detail row and is not counted as a
            // success, yet it still counts in deviceSNs.size(); for example, 2 devices and no logs
            // give 0 of 2 and a FAILED summary.
            if (!logs.isEmpty()) {
              Database db = Database.getInstance();
              importLogDao = new ImportLogDao(db);
              ArrayList<LongExecutionProcess> actions = new ArrayList<LongExecutionProcess>();
              ArrayList<String> fileIndexes = new ArrayList<String>();
              fileIndexes.add("914C"); //Always add session log.
              actions.add(new IXSessionLogUpdater(db, sn));
              // Check if event data log is selected
              if (logs.contains(0)) {
                fileIndexes.add("9102");
                // Get info from event log
                actions.add(new IXEventUpdater(db, sn));
                actions.add(new IXGasAlarmEventUpdater(db, sn));
              }
              // Check if datalog is selected
              if (logs.contains(1)) {
                fileIndexes.add("9101");
                // Get info from data log
                actions.add(new IXDatalogUpdater(sn, true));
              }
              // check if messagelog is selected
              if (logs.contains(2)) {
                fileIndexes.add("914D");
                // Get info from messageLog
                actions.add(new IXMessagelogUpdater(db, sn));
              }
              if (logs.contains(3)) {
                fileIndexes.add("9106");
                fileIndexes.add("914E");
                actions.add(new IXBumplogUpdater(db, sn));
                actions.add(new IXCallogUpdater(db, sn));
              }
              IXFileDownloader ixFileDownloader = new IXFileDownloader(new IXDataRetrieverImpl(deviceSNs.get(sn)), fileIndexes
                  .toArray(new String[0]), "");
              // Inserted at index 0 so the files named in fileIndexes are downloaded before any
              // updater runs; the other actions keep the order in which the checks above added
              // them.
              actions.add(0, ixFileDownloader);
              boolean successfull = false;
              // Taken before the first action, so each detail row spans both the download and the
              // parsing.
              String startTimeString = Util.getDateString(new Date(clock.getTime()));
              // Stops at the first action that returns false and skips the rest, leaving
              // successfull false; a failed download therefore means no updater runs for that
              // device.
              for (LongExecutionProcess task : actions) {
                successfull = (Boolean) task.process();
                if (!successfull) {
                  break;
                }
              }

              if (successfull) {
                numberOfSuccess++;
                logDetail.add(new ImportLogDetail(ImportLogDetail.SCHEDULED_IXCRADLE_RESULTS, sn, "", startTimeString, Util
                    .getDateString(new Date(clock.getTime())), ImportLogDetail.SUCCEEDED, ""));
              } else {
                logDetail.add(new ImportLogDetail(ImportLogDetail.SCHEDULED_IXCRADLE_RESULTS, sn, "", startTimeString, Util
                    .getDateString(new Date(clock.getTime())), ImportLogDetail.FAILED, ""));
              }
            }
          }
          String resultMessage = databaseMessageResource.getMessage("ImportResultMessage",
              new Integer[] { numberOfSuccess, deviceSNs.size() });
          long logId;
          // Status INCOMPLETE means some but not all devices succeeded, SUCCEEDED means all, and
          // FAILED means none. An empty device map gives 0 == 0 and lands on SUCCEEDED. Example: 2
          // of 3 gives INCOMPLETE.
          if (numberOfSuccess < deviceSNs.size() && numberOfSuccess > 0) { // partially
                                                                             // successful
            logId = importLogDao.saveImportLog(Util.getDateString(new Date(clock.getTime())),
                ImportLog.INCOMPLETE, resultMessage, ImportLog.SCHEDULED_IXCRADLE_RESULTS);
          } else if (numberOfSuccess == deviceSNs.size()) { // All Success
            logId = importLogDao.saveImportLog(Util.getDateString(new Date(clock.getTime())),
                ImportLog.SUCCEEDED, resultMessage, ImportLog.SCHEDULED_IXCRADLE_RESULTS);
          } else { // All Failure
            logId = importLogDao.saveImportLog(Util.getDateString(new Date(clock.getTime())),
                ImportLog.FAILED, resultMessage, ImportLog.SCHEDULED_IXCRADLE_RESULTS);
          }
          // Details are saved only after the summary because they are linked to the id it returns.
          importLogDao.saveImportLogDetails(logId, logDetail);
        } catch (SQLException e) {
          log.error("Error: ", e);
          // On a database error only a FAILED summary with the database error text is written, and
          // the collected detail rows are dropped. importLogDao is null here only if the
          // constructor before the loop failed.
          if (importLogDao != null) {
            importLogDao.saveImportLog(Util.getDateString(new Date(clock.getTime())),
                ImportLog.FAILED, databaseMessageResource.getMessage("DatabaseError"), ImportLog.SCHEDULED_IXCRADLE_RESULTS);
          }
        } finally {
          OS.SetErrorMode(oldErrorMode); // Restore critical error window
        }
        if (display != null) { // close the alert we opened before
          // Queued after the runnable that opens the alert, and asyncExec runs its runnables in
          // order, so the shell normally exists by then; the null check covers the case where no
          // alert shell was created.
          display.asyncExec(new Runnable() {
            public void run() {
              if (messageboxShell != null) {
                messageboxShell.close();
              }
            }
          });
        }
        schedule.schedule(null); // Mark the historial schedule as done.

        if (dataPage != null) { // Make sure the dropdown list stays up to date.
          // Copied into a final local because the anonymous class needs one and because the field
          // can be overwritten by the next notification before this runnable runs.
          final IXImportSchedule doneSchedule = schedule;
          display.asyncExec(new Runnable() {
            public void run() {
              dataPage.updateIXSchedule(doneSchedule);
            }
          });
        }
      } else {
        // Late notifications skip the import entirely: no alert, no device access and no import
        // log entry.
        schedule.schedule(null); // Mark the historial schedule as done.
      }
    }
  }

  /**
   * Opens a communication object for each link from IXConnectionFactory, asks it for one property
   * and keys the map by the serial number parsed from the ASCII reply. The text between the first
   * "=" and any following "=" is used, so a reply of "key=1234" gives "1234". A reply without "=",
   * or any exception, leaves sn empty, and that link is closed instead of being added.
   */
  private HashMap<String, IXCommunicationLogic> getDeviceSNs() {
    HashMap<String, IXCommunicationLogic> hashMap = new HashMap<String, IXCommunicationLogic>();
    IXConnectionFactory instance = IXConnectionFactory.getInstance();
    List<IXCommunicationLink> ixConnections = instance.getIXConnections();
    for (IXCommunicationLink serialPort : ixConnections) {
      IXCommunicationLogic ixCommunicationLogic = new IXCommunicationLogic(serialPort);
      String sn = "";
      try {
        byte[] properties = ixCommunicationLogic.getProperties(new String[] { "9290" });
        String string = new String(properties, "US-ASCII");
        sn = string.split("=")[1];
      } catch (Exception e) {
        log.error("Error: ", e);
      }
      if (sn.length() > 0) {
        hashMap.put(sn, ixCommunicationLogic);
      } else {
        ixCommunicationLogic.close();
      }
    }
    return hashMap;
  }

  /**
   * Sets the page that receives updateIXSchedule after each completed import; without it, no page
   * refresh happens.
   */
  public void setDataPage(MDLogImportPage dataPage) {
    this.dataPage = dataPage;
  }
}
