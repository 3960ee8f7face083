/*
 * Owns the single JMX Timer behind all scheduled work. startUp must run before the other methods.
 * It builds the timer and the import, report and archive listeners, then runs a catch-up archive
 * and registers a daily midnight archive. Next it reloads saved import and custom-report
 * schedules, and only then starts the timer. Listeners are added without filters, so each one sees
 * every notification type.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.gui.datapages.MDLogImportPage;
import com.raldavo.fm.io.ReportCustomSettings;
import com.raldavo.fm.util.Util;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.management.timer.Timer;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

// Creates and tracks import, report & archive scheduled notifications
public class FMScheduler {
    private static FMScheduler instance;
    private Timer timer;
    private ImportTask importTask;
    private IXImportTask IXImportTask;
    Logger log = Logger.getLogger("FMScheduler");
    private IntellidoXImportTask intellidoXImportTask;

    private FMScheduler() {}

    public static FMScheduler getInstance() {
        if (instance == null)
            instance = new FMScheduler();
        return instance;
    }

    public void startUp(Shell shell) {
        timer = new Timer();
        // Notifications whose dates passed before the timer starts are not delivered.
        timer.setSendPastNotifications(false);

        ReportTask reportTask = new ReportTask();
        
        importTask = new ImportTask(shell);
        IXImportTask = new IXImportTask(shell);
        intellidoXImportTask = new IntellidoXImportTask(shell);
        
 
        // Any of these saved schedules may be null, and is then skipped below.
        BaseSchedule entry = (BaseSchedule) Util.getObject("ImportSchedule");
        BaseSchedule IXEntry = (BaseSchedule) Util.getObject("IXImportSchedule");
        BaseSchedule intellidoxImportEntry = (BaseSchedule)Util.getObject("IntellidoXImportSchedule");
        
        ArchiveTask archiveTask = new ArchiveTask(shell);
        
        timer.addNotificationListener(importTask, null, null);
        timer.addNotificationListener(IXImportTask, null, null);
        timer.addNotificationListener(intellidoXImportTask, null, null);
        timer.addNotificationListener(reportTask, null, null);
        timer.addNotificationListener(archiveTask, null, null);
        
       int originalEnableValue = Util.getDatalogIntegerProperty("datalogAutoArchiveEnable", 1, 1);
       if(originalEnableValue==1){
           String lastAutoArchiveDay = Util.getDatalogProperty("datalogArchiveLastAutoDate");
           String dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)+"";
           log.info("last:"+lastAutoArchiveDay+" now:"+dayOfYear);
           // The last run is stored as a day-of-year number, so a restart on the same day does not
           // archive again; a stored "120" on day 121 runs the archive and saves "121".
           if(lastAutoArchiveDay==null||!lastAutoArchiveDay.equals(dayOfYear)){
               archiveTask.runTask();
               Util.saveDatalogProperty("datalogArchiveLastAutoDate", dayOfYear);
           }
           // The first archive notification fires at the coming midnight and repeats every 24 h;
           // ArchiveTask still checks that the time is near midnight before running.
           Calendar archiveCal = Calendar.getInstance();
           archiveCal.add(Calendar.DAY_OF_MONTH, 1);
           archiveCal.set(Calendar.HOUR_OF_DAY, 0);
           archiveCal.set(Calendar.MINUTE, 0);
           archiveCal.set(Calendar.SECOND, 0);
           timer.addNotification("archive", null, null, archiveCal.getTime(), 24*3600*1000);
       }
       
        // saved import schedules
        if (entry != null)
            entry.schedule(null);
        if (IXEntry != null)
            IXEntry.schedule(null);
        if (intellidoxImportEntry != null)
            intellidoxImportEntry.schedule(null);
        
        // custom report schedules
        Map<String, ReportCustomSettings> reportMap = (HashMap<String, ReportCustomSettings>) Util.getObject("CustomReports");
        if (reportMap != null) {
            Collection<ReportCustomSettings> reports = reportMap.values();
            // Each report's schedule has the report name appended to its notification type, so
            // reports do not replace each other's notifications.
            for (ReportCustomSettings settings : reports) {
                BaseSchedule schedule = settings.getSchedule();
                if (schedule != null)
                    schedule.schedule(settings);
            }
        }
        // Starting last means every notification added above is in place before delivery begins.
        timer.start();
    }

    /** Passes the import data page to the import tasks */
    public void setDataPage(MDLogImportPage mdLogFileImportDataPage) {
        // Depends on startUp having created the tasks; before that, these fields are null.
        importTask.setDataPage(mdLogFileImportDataPage);
        intellidoXImportTask.setDataPage(mdLogFileImportDataPage);
    }

    public Timer getTimer() {
        return timer;
    }

	public void stopTimer() 
	{
		if(timer!=null)
			timer.stop();
	}

}
