/*
 * Builds an SWT panel for editing a BaseSchedule's next run time and repeat rule, and writes the
 * edited values back on request. The constructor fills the localized recurrence labels, keeps the
 * schedule and calls createContents. createContents builds a date picker, an hour list and a radio
 * group, each preloaded from that schedule. Nothing is written while the user edits.
 * updateSchedule copies the controls' current state into whatever schedule it is given, so the
 * caller decides when and where the edit lands.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.BaseSchedule;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class ScheduleTimeDisplay extends Composite {
    private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
    static final String dialogTitle = dialogMessageResource.getMessage("ImportScheduleDialog.dialogTitle");
    static final String daysS =dialogMessageResource.getMessage("days");
    /**
     * Indexed by the BaseSchedule RECUR_ constants, so the constructor must fill every slot before
     * createContents turns each entry into a radio button label.
     */
    String  [] recursNames=new String[BaseSchedule.numRecurs];
    
    /**
     * Position equals the hour of day: the combo index is read and written directly as the
     * schedule hour, so index 13 means 13:00.
     */
    public static final String [] hours = new String []{"00:00","01:00","02:00","03:00","04:00","05:00",
                                                        "06:00","07:00","08:00","09:00","10:00","11:00",
                                                        "12:00","13:00","14:00","15:00","16:00","17:00",
                                                        "18:00","19:00","20:00","21:00","22:00","23:00"};

    protected Object result;

    Logger log;
    
    protected Display display;

    BaseSchedule schedule;

    Button[] recursButtons;
    
    CDateTime dateCDT;
    
    Combo hourCombo;
 
    Combo everyXXDaysCombo;
    

    public ScheduleTimeDisplay(Composite parent, int style, BaseSchedule schedule) {
        super(parent, style);
       
        recursNames[BaseSchedule.RECUR_OFF]=dialogMessageResource.getMessage("off");
        recursNames[BaseSchedule.RECUR_ONCE]=dialogMessageResource.getMessage("once");
        recursNames[BaseSchedule.RECUR_DAILY]=dialogMessageResource.getMessage("daily");
        recursNames[BaseSchedule.RECUR_WEEKLY]=dialogMessageResource.getMessage("weekly");
        recursNames[BaseSchedule.RECUR_MONTHLY]=dialogMessageResource.getMessage("monthly");
        recursNames[BaseSchedule.RECUR_DAYS]=dialogMessageResource.getMessage("every");
        
         log = Logger.getLogger("ScheduleTimeDisplay");
        log.info("schedule:"+schedule);
        // Must be set before createContents below, which reads the date, hour, recurrence and day
        // count from it.
        this.schedule = schedule;
       
        display= getParent().getDisplay();
        createContents();
    }

    

    
    protected void createContents() {
        GridLayout gridLayout = new GridLayout();
        setLayout(gridLayout);

        // Main group
        Group DateTimeG = new Group( this, SWT.NONE);
        
        GridData DateTimeGD=new GridData(GridData.CENTER, GridData.CENTER, true, false);
        DateTimeG.setLayoutData(DateTimeGD);
        
        GridLayout dateTimeLayout = new GridLayout();
        dateTimeLayout.numColumns = 4;
        DateTimeG.setLayout(dateTimeLayout); 
        DateTimeG.setText(dialogMessageResource.getMessage("NextSchedule"));
        Label dateLabel = new Label(DateTimeG, SWT.NONE);
        dateLabel.setText(dialogMessageResource.getMessage("Date")); 
        dateCDT = new CDateTime(DateTimeG,3);
        dateCDT.setFormat(2097152);
        
        dateCDT.setSelection(schedule.getDate());
        
        GridData dateGD=new GridData(SWT.FILL,SWT.FILL, true, true);
        dateGD.widthHint=90;
        dateGD.heightHint=10;
        dateCDT.setLayoutData(dateGD);

        Label timeLabel = new Label(DateTimeG, SWT.NONE);
        timeLabel.setText(dialogMessageResource.getMessage("Time")); 
        hourCombo = new Combo(DateTimeG, SWT.READ_ONLY );
        hourCombo.setLayoutData(new GridData(SWT.FILL,GridData.CENTER, true, false));
        hourCombo.setItems(hours);
        hourCombo.select(schedule.getHour());
        hourCombo.setVisibleItemCount(hours.length);
        
        Group recursGroup = new Group( this, SWT.NONE);
        recursButtons = new Button[recursNames.length];
        recursGroup.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
        GridLayout recursLayout = new GridLayout();
        recursLayout.numColumns = 3;
        recursGroup.setLayout(recursLayout); 
        recursGroup.setText(dialogMessageResource.getMessage("Occurs"));
        // The group has three columns, and every button except the last is padded by two empty
        // labels so it fills a whole row. The last button takes one cell, and the days combo and
        // days label complete its row, so that row reads as every N days.
        for(int idx=0;idx<recursButtons.length;idx++){
            recursButtons[idx]=new Button(recursGroup, SWT.RADIO);
            recursButtons[idx].setText(recursNames[idx]);
            // Preselects the button whose index equals the stored recurrence value; if no index
            // matches, no radio button starts selected.
            if(schedule.getRecurs()==idx) recursButtons[idx].setSelection(true);
            if(idx<recursButtons.length-1) {
                new Label(recursGroup,SWT.NONE);
                new Label(recursGroup,SWT.NONE);
            }
        }
        everyXXDaysCombo = new Combo(recursGroup, SWT.BORDER|SWT.READ_ONLY); 
        // Items are the strings 1 to 90, so a day count n sits at index n-1; a count outside that
        // range selects nothing, because SWT ignores out-of-range indices.
        for(int idx=1;idx<=90;idx++) everyXXDaysCombo.add(""+idx);
        GridData everyXXDaysGD=new GridData(SWT.FILL,GridData.CENTER, true, false);
        everyXXDaysGD.widthHint=12;
        everyXXDaysCombo.setLayoutData(everyXXDaysGD);
        everyXXDaysCombo.select(schedule.getRecursDays()-1);
        everyXXDaysCombo.setVisibleItemCount(10);
        
        Label daysLabel= new Label(recursGroup, SWT.NONE);
        daysLabel.setText(daysS);
        pack();
    }

    
  

    /**
     * Returns the index of the first selected button, which lines up with the RECUR_ constants; if
     * no button is selected it falls back to 0.
     */
    protected int getRadioSelection(Button[] radioButtons){
       
        for(int idx=0;idx<radioButtons.length;idx++){
            if (radioButtons[idx].getSelection()) return idx;
        }
        return 0;
    }

    /**
     * Overridden empty so this Composite subclass passes SWT's subclassing check.
     */
    protected void checkSubclass() {
    }

    
    /**
     * Reads each control back with the inverse of the mapping used when building: the hour index
     * becomes the hour, the radio index the recurrence, and the combo index plus one the day
     * count. Selecting the third item, 3, stores 3; with no day selected the index is -1 and 0 is
     * stored.
     */
    public void updateSchedule(BaseSchedule schedule){
        schedule.setDate(dateCDT.getSelection());
        schedule.setHour(hourCombo.getSelectionIndex());
        schedule.setRecurs(getRadioSelection(recursButtons));
        schedule.setRecursDays(everyXXDaysCombo.getSelectionIndex()+1); 
    }

}
