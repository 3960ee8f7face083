/*
 * Runs the automatic datalog archive. An "archive" timer notification triggers it only near
 * midnight. runTask collects archivable device types, builds an auto-mode archive manager with a
 * cutoff some days back, and shows a progress dialog on the SWT thread; the dialog's outcome is
 * returned.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.database.DatalogArchiveManager;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.widgets.DatalogAutoArchiveProgressBarDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ArchiveTask  implements NotificationListener{
    private Shell shell;
    private boolean result;
    
    public ArchiveTask(Shell shell){
        this.shell = shell;
    }
    
    public void handleNotification(Notification notification, Object handback) {
             // Every timer listener receives all notifications, so other types are ignored here.
             if(notification.getType().equals("archive")){
                 long minutesAwayToMidnight = getMinutesAwayFromMidnightInMilisecond();
                 if(minutesAwayToMidnight<FMConstants.SCHEDULER_MAX_OFFSET)
                     runTask();
            
             }
    }
    
    /**
     * Returns the distance to the nearest midnight in milliseconds, using the SystemClock hour and
     * minute and ignoring seconds; 23:50 gives min(85,800,000, 600,000) = 600,000, and so does
     * 00:10.
     */
    public long getMinutesAwayFromMidnightInMilisecond(){
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(SystemClock.getInstance().getTime());
        long hours = now.get(Calendar.HOUR_OF_DAY)*3600*1000;
        long minutes = now.get(Calendar.MINUTE)*60*1000;
        long time = hours+minutes;
        long minutesAwayToMidnight = Math.min(Math.abs(time-0*60*1000), Math.abs(time-24*3600*1000) );
        return minutesAwayToMidnight;
    }
    
    public boolean runTask(){
        result = false;
        ArrayList<String> deviceTypes = new ArrayList<String>();
        int archiveAge = Util.getDatalogIntegerProperty("datalogAutoArchiveAge", 7, 5000);
        Calendar instance = Calendar.getInstance();
        // The cutoff is now, taken from the system calendar, minus the configured archive age in
        // days.
        instance.add(Calendar.DAY_OF_MONTH, -archiveAge);
        List<Integer> enabledDevices = Devices.getEnabledDevicesWithoutIX();
        // Only enabled device types that pass hasDLogTable are archived, and they are passed by
        // their display text.
        for(Integer deviceTypeInt: enabledDevices){
            if(Devices.hasDLogTable(deviceTypeInt))
                deviceTypes.add(Devices.getText(deviceTypeInt.intValue()));
        }
        final DatalogArchiveManager archiveManager = new DatalogArchiveManager(deviceTypes, null, false, null, instance.getTime(), true);
        archiveManager.setAuto(true);
        Display display = shell.getDisplay();
        // The dialog has to open on the SWT UI thread; syncExec waits for it, so result is set.
        display.syncExec(new Runnable(){
            public void run(){
        result = (Boolean)new DatalogAutoArchiveProgressBarDialog(shell, MessageResourceFactory.getDialogMessageResource().getMessage("ArchivingDatalogs"), archiveManager, true).open();
            }
        });
        return result;
    }
}
