/*
 * Builds an SWT panel where the user picks device types, a start and end date and a test type for
 * a report, and converts those choices to and from ReportSettings. Each date appears twice, as a
 * CDateTime and as a days-ago spinner, and listeners keep each pair in step through updateSpinner
 * and updateCDT. The period combo fills both dates from Util.getPeriodStartEnd and keeps them in
 * periodStartEnd, so a later date edit that no longer matches drops the combo back to its
 * separator entry. changeSelections reshapes the panel for a newly chosen report, getSettings
 * reads it out and setSettings restores it.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.io.Report;
import com.raldavo.fm.io.ReportSettings;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.DateUtil;
import com.raldavo.fm.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class ReportSettingsSelector extends Composite {
	/**
	 * Static and declared above periods because the periods array is built from it during class
	 * initialization, before any instance exists.
	 */
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	
	private static int millisecondsInADay = 24 * 3600 * 1000; // 86400000
	/**
	 * Upper bound for both days-ago spinners; without it they keep the SWT default maximum of 100
	 * and clamp anything larger.
	 */
	private static int maxDaysAgo = 4000;
	
	/**
	 * The order of these entries must match the Period* index constants, because getSettings
	 * stores the combo index and setSettings looks the label up by that index. The last entry is
	 * the separator that stands for no period.
	 */
	public static final String[] periods = {dialogMessageResource.getMessage("ThisWeek"), dialogMessageResource.getMessage("LastWeek"), dialogMessageResource.getMessage("ThisMonth"), dialogMessageResource.getMessage("LastMonth"), "-----------"};
	public static final int PeriodThisWeek = 0;
	public static final int PeriodLastWeek = 1;
	public static final int PeriodThisMonth = 2;
	public static final int PeriodLastMonth = 3;
	public static final int PeriodNone = 4;
	
	/**
	 * Start and end of the last named period applied, indexed by PERIOD_START and PERIOD_END, and
	 * both null until a period is applied. The date modify listeners compare against it to decide
	 * whether the combo still describes the dates.
	 */
	Date[] periodStartEnd = {null,null};
	Combo periodCombo;
	Logger log;
	/**
	 * Its flags decide whether the radio listeners switch the device view; changeSelections
	 * replaces it.
	 */
	private Report selectedReport;
	
	private Group SettingsG;
	private DeviceSelector deviceSelector;
	Label startDateL;
	CDateTime startCDT;
	Spinner startDaysAgoSpinner;
	Label startDaysAgoBeforeLabel;
	Label startDaysAgoAfterLabel;
	Label endDateL;
	CDateTime endCDT;
	Spinner endDaysAgoSpinner;
	Label endUnitsLabel;
	Button bumpTestsButton;
	Button calibrationsButton;
	Button bothButton;
	
	public static final int PERIOD_START = 0;
	public static final int PERIOD_END = 1;

	/**
	 * All child widgets are built here. log is used by the radio listeners and by updateSpinner,
	 * so it must not be null.
	 */
	public ReportSettingsSelector(Composite parent, int style, Report selectedReport, Logger log) {
		super(parent, style);
		this.selectedReport = selectedReport;
		this.log = log;

		createContent();
	}

	/**
	 * The settings group has two columns: the device selector on the left and the date group on
	 * the right. The date group has five columns, so each date takes one row of label, date field,
	 * leading text, spinner and trailing text, while the combo, separator and radio row span all
	 * five.
	 */
	private void createContent() {
		SettingsG = new Group(this, SWT.NONE);
		GridLayout settingsGGL = new GridLayout();
		settingsGGL.horizontalSpacing = 1;
		settingsGGL.numColumns = 2;
		SettingsG.setLayout(settingsGGL);
		GridData SettngsGGD = new GridData(SWT.FILL, GridData.CENTER, true, false);
		SettingsG.setLayoutData(SettngsGGD);

		Composite devSelectorComp = new Composite(SettingsG, SWT.NONE);
		GridLayout gridLayout_2 = new GridLayout();
		devSelectorComp.setLayout(gridLayout_2);
		devSelectorComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		deviceSelector = new DeviceSelector(devSelectorComp, SWT.NONE);
		Composite adminC = new Composite(devSelectorComp, SWT.NONE);
		adminC.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		adminC.setLayout(new GridLayout());

		Group dateG = new Group(SettingsG, SWT.NONE);
		GridData dateGGD = new GridData(SWT.FILL, GridData.CENTER, false, false);
		dateG.setLayoutData(dateGGD);
		GridLayout dateGGL = new GridLayout();
		dateGGL.numColumns = 5;
		dateG.setLayout(dateGGL);

		startDateL = new Label(dateG, SWT.NONE);
		startDateL.setText(dialogMessageResource.getMessage("StartDate"));
		startCDT = new CDateTime(dateG, 3);
		startCDT.setFormat(2097152);
		GridData stardCDT_GD = new GridData(SWT.FILL, SWT.FILL, true, true);
		stardCDT_GD.widthHint = 90;
		startCDT.setLayoutData(stardCDT_GD);
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -90); // start date defaults to 90 days ago
		
		startCDT.setSelection(cal.getTime());
		// updateSpinner may clamp a future date to now and returns the date actually kept, and
		// that is what gets compared with the period start; any mismatch means the dates no longer
		// describe a named period.
		startCDT.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent me) {
				Date date = updateSpinner(startDaysAgoSpinner, startCDT);
				if (!DateUtil.sameDate(periodStartEnd[PERIOD_START], date)) {
					periodCombo.setText(periods[PeriodNone]);
				}
			}			
		});
		
		startDaysAgoBeforeLabel = new Label(dateG, SWT.NONE);
		startDaysAgoBeforeLabel.setText("  " + dialogMessageResource.getMessage("days_ago1"));

		startDaysAgoSpinner = new Spinner(dateG, SWT.BORDER);
		startDaysAgoSpinner.setMaximum(maxDaysAgo);
		startDaysAgoSpinner.setSelection(90); // the 90 days ago the start date shows
		// Moving the spinner moves the start date; updateCDT also puts the combo back on the
		// separator entry.
		startDaysAgoSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateCDT(startCDT, startDaysAgoSpinner.getSelection());
			}
		});

		startDaysAgoAfterLabel = new Label(dateG, SWT.NONE);
		startDaysAgoAfterLabel.setText(dialogMessageResource.getMessage("days_ago2"));

		endDateL = new Label(dateG, SWT.NONE);
		endDateL.setText(dialogMessageResource.getMessage("EndDate"));
		endCDT = new CDateTime(dateG, 3);
		endCDT.setFormat(2097152);
		endCDT.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		endCDT.setSelection(new Date()); // end date defaults to today, as its spinner's 0 days ago
		endCDT.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent me) {
				Date date = updateSpinner(endDaysAgoSpinner, endCDT);
				if (!DateUtil.sameDate(periodStartEnd[PERIOD_END], date)) {
					periodCombo.setText(periods[PeriodNone]);
				}
			}			
		});
		
		Label endDaysAgoBeforeLabel = new Label(dateG, SWT.RIGHT);
		endDaysAgoBeforeLabel.setText("  " + dialogMessageResource.getMessage("days_ago1"));
		
		endDaysAgoSpinner = new Spinner(dateG, SWT.BORDER);
		endDaysAgoSpinner.setMaximum(maxDaysAgo);
		endDaysAgoSpinner.setSelection(0);
		endDaysAgoSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateCDT(endCDT, endDaysAgoSpinner.getSelection());			
			}
		});
		
		Label endDaysAgoAfterLabel = new Label(dateG, SWT.NONE);
		endDaysAgoAfterLabel.setText(dialogMessageResource.getMessage("days_ago2"));

		// Read-only, so the user can only pick one of the periods entries.
		periodCombo = new Combo(dateG, SWT.DROP_DOWN | SWT.READ_ONLY);
		periodCombo.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 5, 1));
		periodCombo.setItems(periods);
		periodCombo.setText(periods[PeriodNone]);
		periodCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				// Assigned before the dates change so that the modify listeners, which compare
				// each date with periodStartEnd, find a match and do not switch the combo back to
				// the separator.
				periodStartEnd = Util.getPeriodStartEnd(Calendar.getInstance(), periodCombo.getText()); // start and end dates of the selected period
				// Only a non-null start moves the dates; otherwise the current dates stay as they
				// are.
				if (periodStartEnd[PERIOD_START] != null) {
					startCDT.setSelection(periodStartEnd[PERIOD_START]); // changes start date
					endCDT.setSelection(periodStartEnd[PERIOD_END]); // changes end date
				}
			}			
		});

		Label dateTestSeparator = new Label(dateG, SWT.SEPARATOR | SWT.HORIZONTAL);
		dateTestSeparator.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 5, 1));

		Composite radiosComp = new Composite(dateG, SWT.NONE);
		radiosComp.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 5, 1));
		GridLayout radiosCompGGL = new GridLayout();
		radiosCompGGL.numColumns = 3;
		radiosComp.setLayout(radiosCompGGL);

		bumpTestsButton = new Button(radiosComp, SWT.RADIO);
		bumpTestsButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		bumpTestsButton.setText(databaseMessageResource.getMessage("BumpTest"));
		bumpTestsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT sends a selection event to the radio being deselected as well as to the
				// newly selected one, so getSelection tells them apart, and the deselection is
				// only logged.
				if (bumpTestsButton.getSelection()) {
					// The device view is switched only for reports that show intervals.
					if (selectedReport.intervalsDisplayed()) {
						deviceSelector.setView(DeviceSelector.SHOW_BUMP);
						SettingsG.pack();
						SettingsG.redraw();
					}
				}else {
					log.info("bump button deselected:" + bumpTestsButton.getSelection());
				}
			}
		});

		calibrationsButton = new Button(radiosComp, SWT.RADIO);
		calibrationsButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		calibrationsButton.setText(databaseMessageResource.getMessage("Calibration"));
		calibrationsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same pattern as the bump radio, switching the table to calibration intervals.
				if (calibrationsButton.getSelection()) {
					if (selectedReport.intervalsDisplayed()) {
						deviceSelector.setView(DeviceSelector.SHOW_CAL);
						SettingsG.pack();
						SettingsG.redraw();
					}
				}else {
					log.info("cal button deselected");
				}	
			}
		});
		
		// Has no listener, so choosing both leaves the device view as it was.
		bothButton = new Button(radiosComp, SWT.RADIO);
		bothButton.setLayoutData(new GridData());
		bothButton.setText(dialogMessageResource.getMessage("Both"));
		
		dateG.pack();
		pack();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Reshapes the panel for a newly selected report in three steps: the radio buttons from
	 * bumpCalSelection, the date widgets from numberOfDates, then the device table view. The table
	 * step reads the radio just set, so it must come after the radio step.
	 */
	public void changeSelections(Report selectedReport) {
		log.info("change selections for selected base report:" + selectedReport.getClass().getSimpleName());
		this.SettingsG.setVisible(true);
		this.log.info("change settings for report:" + selectedReport.getName());
		this.selectedReport = selectedReport;
		deviceSelector.refresh();

		deviceSelector.updateIntervals();// This expects GUI not to be null
		// radio buttons
		if (selectedReport.bumpCalSelection() == Report.SELECT_BUMP_OR_CAL) { // bump or cal
			calibrationsButton.setVisible(true);
			bumpTestsButton.setVisible(true);
			bothButton.setVisible(false);			
			bumpTestsButton.setSelection(true);
			calibrationsButton.setSelection(false);
			bothButton.setSelection(false);
		} else if (selectedReport.bumpCalSelection() == Report.SELECT_BUMP_AND_OR_CAL) { // bump, cal, or both
			calibrationsButton.setVisible(true);
			bumpTestsButton.setVisible(true);
			bothButton.setVisible(true);		
			bothButton.setSelection(true);
			calibrationsButton.setSelection(false);
			bumpTestsButton.setSelection(false);
		} else {
			// With bump and calibration both unselected, getSettings reports test type BOTH.
			bothButton.setVisible(false);
			calibrationsButton.setVisible(false);
			bumpTestsButton.setVisible(false);
			bumpTestsButton.setSelection(false);
			calibrationsButton.setSelection(false);
		}

		// start and end dates
		if (selectedReport.numberOfDates() == 1) {
			startDateL.setVisible(false);
			startCDT.setVisible(false);
			startDaysAgoSpinner.setVisible(false);
			this.startDaysAgoBeforeLabel.setVisible(false);
			startDaysAgoAfterLabel.setVisible(false);
			endDateL.setText(dialogMessageResource.getMessage("Date"));
			periodCombo.setVisible(false);
		} else if (selectedReport.numberOfDates() == 2) {
			startDateL.setVisible(true);
			startCDT.setVisible(true);
			startDaysAgoSpinner.setVisible(true);
			this.startDaysAgoBeforeLabel.setVisible(true);
			startDaysAgoAfterLabel.setVisible(true);
			endDateL.setText(dialogMessageResource.getMessage("EndDate"));
			periodCombo.setVisible(true);
		}

		// Device Table
		if (selectedReport.intervalsDisplayed()) {
			// The view follows the radios just set: SELECT_BUMP_OR_CAL selects bump and shows bump
			// intervals, while SELECT_BUMP_AND_OR_CAL selects both, so bump reads false and the
			// view becomes SHOW_CAL.
			if (this.bumpTestsButton.getSelection()) {
				deviceSelector.setView(DeviceSelector.SHOW_BUMP);
			} else {
				deviceSelector.setView(DeviceSelector.SHOW_CAL);
			}
		} else if (selectedReport.deviceTypeDisplayed()) {
			deviceSelector.setView(DeviceSelector.SHOW_NEITHER);
		} else {

			// Reports that show neither intervals nor device types also hide the table itself.
			deviceSelector.setView(DeviceSelector.SHOW_NEITHER);
			deviceSelector.getTable().setVisible(false);
			deviceSelector.getTable().pack();
		}
		this.SettingsG.pack();
		this.SettingsG.redraw();
	}

	/**
	 * Test type is BUMP, CALIBRATION, or BOTH when neither of those is selected. The
	 * spinner day counts are stored alongside the absolute dates so a saved setting can be rebuilt
	 * relative to today.
	 */
	public ReportSettings getSettings() {
		Date startDate = startCDT.getSelection();
		Date endDate = endCDT.getSelection();
		List<String> deviceTypes = deviceSelector.getSelectedDeviceTypes();
		int testType;
		if (bumpTestsButton.getSelection()) {
			testType = ReportSettings.BUMP;
		} else if (calibrationsButton.getSelection()) {
			testType = ReportSettings.CALIBRATION;
		} else {
			testType = ReportSettings.BOTH;
		}
		Integer period = null;
		int periodSelectionIndex = periodCombo.getSelectionIndex();
		// Only the separator entry maps to a null period; every other index is stored as it is.
		if (periodSelectionIndex != PeriodNone) {
			period = periodSelectionIndex;
		}
		int startDays = startDaysAgoSpinner.getSelection();		
		int endDays = endDaysAgoSpinner.getSelection();		
		return new ReportSettings(deviceTypes, startDate, startDays, endDate, endDays, period, testType);
	}

	/**
	 * Restores the panel from saved settings. It takes its dates from one source, in this order of
	 * preference: a named period recomputed for today, then days-ago counts relative to today,
	 * then the stored absolute dates.
	 */
	public void setSettings(ReportSettings settings) {
		Integer period = settings.getPeriod();
		if (period != null) {
			// periodStartEnd is set before the dates so that the date modify listeners find
			// matching values. Combo.select, like other programmatic selects, fires no selection
			// event, so the combo listener does not run again.
			periodStartEnd = Util.getPeriodStartEnd(Calendar.getInstance(), periods[period]);
			startCDT.setSelection(periodStartEnd[PERIOD_START]);
			endCDT.setSelection(periodStartEnd[PERIOD_END]);
			periodCombo.select(period);
		} else if (settings.getStartDays() != null){ // report update or saved report
			// Spinner.setSelection sends no event, so Selection is fired by hand below to run the
			// spinner listeners. They call updateCDT, which also puts the combo on the separator.
			startDaysAgoSpinner.setSelection(settings.getStartDays());
			endDaysAgoSpinner.setSelection(settings.getEndDays());
			startDaysAgoSpinner.notifyListeners(SWT.Selection, new Event()); // update CDTs
			endDaysAgoSpinner.notifyListeners(SWT.Selection, new Event());
		}else {
			startCDT.setSelection(settings.getStartDateD());
			endCDT.setSelection(settings.getEndDateD());
			// The separator is selected because these dates are not tied to a period.
			periodCombo.select(PeriodNone);
		}
		deviceSelector.setSelectedDeviceTypes(settings.getDeviceTypes());
		
		// Programmatic selection does not clear the other radios in the group, so all three are
		// cleared first. A test type other than BUMP, CALIBRATION or BOTH leaves all of them cleared.
		bumpTestsButton.setSelection(false);
		calibrationsButton.setSelection(false);
		bothButton.setSelection(false);		
		int testType = settings.getTestType();	
		if (testType==ReportSettings.BUMP) {
			bumpTestsButton.setSelection(true);
		}else if (testType==ReportSettings.CALIBRATION) {
			calibrationsButton.setSelection(true);
		} else if (testType==ReportSettings.BOTH) {
			bothButton.setSelection(true);			
		} else if (calibrationsButton.getSelection()) {
			testType = ReportSettings.CALIBRATION;
		} else {
			testType = ReportSettings.BOTH;
		}
	}
	
	public void refresh() {
		
	}

	/**
	 * Converts a date field's value into whole days before now and writes that to the paired
	 * spinner, first clamping a date later than now to now in the field. Adding each side's DST
	 * offset keeps a span across a daylight-saving change in whole days. Integer division
	 * truncates, so a date 2 days 20 hours ago gives 2. Returns the date actually kept, which the
	 * modify listeners compare with the period dates.
	 */
	private Date updateSpinner(Spinner spinner, CDateTime cdt) {
		Date thenDate = cdt.getSelection();
		Calendar thenCalendar = Calendar.getInstance();
		thenCalendar.setTime(thenDate);
		Calendar nowCalendar = Calendar.getInstance();
		Date nowDate = nowCalendar.getTime();
		if (thenDate.getTime() > nowDate.getTime()) { // can't select past today
			cdt.setSelection(nowDate);
			thenDate= nowDate;
		}
		long msecsAgo = nowDate.getTime() + nowCalendar.get(Calendar.DST_OFFSET) - thenDate.getTime() - thenCalendar.get(Calendar.DST_OFFSET);
		int daysAgo = (int) (msecsAgo/millisecondsInADay);
		spinner.setSelection(daysAgo);
		log.debug("date changed to:" + thenDate + " daysAgo:" + daysAgo + " mSecs:" + msecsAgo);
		return thenDate;
	}
	/**
	 * Sets the date field to the given number of days before now, with the hour set to 0 while
	 * minutes and seconds keep the current time: 7 at 14:35 gives the date 7 days earlier at
	 * 00:35. The combo goes to the separator because a date chosen by spinner is not a named
	 * period.
	 */
	private Date updateCDT(CDateTime cdt, int daysAgo) {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.add(Calendar.DAY_OF_MONTH, - daysAgo);
		cdt.setSelection(now.getTime());
		periodCombo.setText(periods[PeriodNone]);
		return now.getTime();
	}
}
