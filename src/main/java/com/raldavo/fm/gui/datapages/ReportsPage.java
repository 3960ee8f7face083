/*
 * Builds an SWT page that lists canned reports in a table, shows the chosen report's description
 * and settings, and produces it as PDF or as an Excel export. The constructor lays out the widgets
 * inside mainG and restores the last used row index from a memory property. Table clicks and
 * updateData both route through changeSelections, which refreshes the description label and the
 * shared ReportSettingsSelector. The generate and export buttons save the table index under that
 * same property, then call handleAction, which validates the settings and asks selectedReport to
 * populate and display itself.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.datapages.dialogs.CustomReportSelectionDialog;
import com.raldavo.fm.gui.widgets.ReportSettingsSelector;
import com.raldavo.fm.io.InactiveReport;
import com.raldavo.fm.io.LatestTestReport;
import com.raldavo.fm.io.NoBaseReport;
import com.raldavo.fm.io.NoTestAfterDateReport;
import com.raldavo.fm.io.NotTestIntervalReport;
import com.raldavo.fm.io.QuattroGasEventReport;
import com.raldavo.fm.io.Report;
import com.raldavo.fm.io.ReportSettings;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Allow user to select and customize canned reports
 *
 */

public class ReportsPage extends ADataPage{

    /**
     * Shows the selected report's description; changeSelections writes it, so it must exist before
     * that method first runs.
     */
    private Label descriptionDetailLabel;

    /**
     * The report that handleAction acts on; it is set by index from reports in the constructor and
     * updateData, and from the clicked row's data on a table click.
     */
    private Report selectedReport;

    /**
     * A single selector reused for every report: changeSelections swaps its contents for the new
     * report, and getSettings reads the user's choices back from it.
     */
    ReportSettingsSelector settingsSelector;

    /**
     * Parent of the page's main widgets; it is re-packed after each report change so the resized
     * settings area fits.
     */
    Group mainG; // main group

	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Key for the remembered table row index; both action buttons write it, and the constructor
	 * and updateData read it back.
	 */
	private final static String lastReportProperty = "ReportsPage.lastReport";

    Logger log = Logger.getLogger("ReportsPage");

	Table reportsTable;
	/**
	 * Holds one row per entry in reports, in the same order, so a table row index is also an index
	 * into reports.
	 */
	TableItem[] reportItems;

	// the reports listed on this page (add new reports here)
	// The getAllReports() method in this class returns these plus further reports,
	// so care must be taken to remember to update one if you update the other.
	private Report[] reports = new Report[] {
			new LatestTestReport(),
			new NoTestAfterDateReport(),
			new NotTestIntervalReport(),
			new InactiveReport(),
			new QuattroGasEventReport()
	};

	public ReportsPage(Composite parent) {
	    super(parent, SWT.BORDER);
	    log.info("Creating reports page");

	    final GridLayout gridLayout_1 = new GridLayout();
	    gridLayout_1.numColumns = 1;
	    setLayout(gridLayout_1);
	    final StyledText titletextStyledText = new StyledText(this, SWT.BORDER);
	    titletextStyledText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	    titletextStyledText.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
	    titletextStyledText.setText (getTitle());
	    titletextStyledText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	    titletextStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
	    titletextStyledText.setEditable(false);

		// main group
		mainG = new Group(this, SWT.BORDER);
		final GridLayout mainGridLayout = new GridLayout();
		mainGridLayout.horizontalSpacing = 1;
		mainG.setLayout(mainGridLayout);
		final GridData mainGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainGridData.heightHint = 447;
		mainG.setLayoutData(mainGridData);

		// list of available reports - label:
		final Label reportsListLabel = new Label(mainG, SWT.NONE);
		final GridData labelGridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		reportsListLabel.setLayoutData(labelGridData);
		reportsListLabel.setFont(SWTResourceManager.getFont("", 12, SWT.NORMAL));
		reportsListLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		reportsListLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		reportsListLabel.setAlignment(SWT.CENTER);
		reportsListLabel.setText(dialogMessageResource.getMessage("AvailableReports"));

		// list of available reports - table:
		reportsTable = new Table(mainG, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		reportsTable.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		reportItems = new TableItem[reports.length];
		for (int idx=0; idx<reports.length; idx++) {
			Report report = reports[idx];
			reportItems[idx] = new TableItem(reportsTable, SWT.NONE);
			reportItems[idx].setText(report.getName());
			// Attaching the report to its row lets the selection listener recover the Report
			// object directly, without a parallel index lookup.
			reportItems[idx].setData(report);
		}

		// default to last selected report
		int selected = Util.getMemoryIntegerProperty(lastReportProperty, 0, reports.length -1);
		selectedReport = reports[selected];
		// Setting the selection from code fires no SWT selection event, so the listener below does
		// not run here; changeSelections is called later, once the selector exists.
		reportsTable.setSelection(selected);
		
		reportsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Takes the report attached to the clicked row through setData, then refreshes the
				// description and settings to match it.
				selectedReport = (Report)Util.getTableSelection(reportsTable);
				changeSelections();
				log.debug("selected report: " + selectedReport.getName());
			}
		});

		// a label for a little more space:
		final Label spacer = new Label(mainG, SWT.NONE);
		final GridData spacerGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		spacerGridData.heightHint = 15;
		spacer.setLayoutData(spacerGridData);

		// composite for instructions and "custom reports" button
		final Composite instructC = new Composite(mainG, SWT.NONE);
		instructC.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		final GridLayout instructCGL = new GridLayout();
		instructCGL.horizontalSpacing = 1;
		instructCGL.numColumns = 2;
		instructC.setLayout(instructCGL);
		
		// print instructions
		final Label instructionsLabel = new Label(instructC, SWT.NONE);
		instructionsLabel.setText(dialogMessageResource.getMessage("ReportInstructions"));
		
		final Button customReportsButton = new Button(instructC, SWT.NONE);
		final GridData customButtonGridData = new GridData(GridData.END, GridData.CENTER, true, false);
		customButtonGridData.horizontalIndent = 50;
		customReportsButton.setLayoutData(customButtonGridData);
		customReportsButton.setText(dialogMessageResource.getMessage("CustomReports"));
		customReportsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog gets fresh instances from getAllReports, which includes one report
				// that has no row in this table.
				new CustomReportSelectionDialog(getShell(), SWT.APPLICATION_MODAL, getAllReports()).open();
			}
		});

		// label for the detailed description for the selected report
		final Label descriptionLabel = new Label(mainG, SWT.NONE);
		final GridData descriptionGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		descriptionLabel.setLayoutData(descriptionGridData);
		descriptionLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		descriptionLabel.setFont(SWTResourceManager.getFont("", 12, SWT.NORMAL));
		descriptionLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		descriptionLabel.setAlignment(SWT.CENTER);
		descriptionLabel.setText(dialogMessageResource.getMessage("ReportSettings")); 

		// detailed description for the selected report
		descriptionDetailLabel = new Label(mainG, SWT.NONE);
		descriptionDetailLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// use an extended class for the settings selector:
		settingsSelector = new ReportSettingsSelector(mainG, SWT.NONE, selectedReport, log);
		// This first call must follow the creation of descriptionDetailLabel and settingsSelector,
		// because changeSelections uses both.
		changeSelections(); // shows the appropriate settings


		// composite for general actions like generate and export
		final Composite buttonsComposite = new Composite(mainG, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		final GridLayout buttonsCompGL = new GridLayout();
		buttonsCompGL.numColumns = 2;
		buttonsComposite.setLayout(buttonsCompGL);

		// "generate..." button
		final Button generateButton = new Button(buttonsComposite, SWT.NONE);
		generateButton.setText(dialogMessageResource.getMessage("GenerateReport"));
		generateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Stores the row index as a string, so the next page build or updateData reopens
				// on this report.
				Util.saveMemoryProperty(lastReportProperty, reportsTable.getSelectionIndex() + "");
				handleAction(Report.OUT_PDF);
			}
		});

		// "export to excel" button
		final Button exportButton = new Button(buttonsComposite, SWT.NONE);
		final GridData exportGridData = new GridData(GridData.END, GridData.CENTER, false, false);
		exportGridData.horizontalIndent = 130;
		exportButton.setLayoutData(exportGridData);
		exportButton.setText(dialogMessageResource.getMessage("ExportDataToExcel"));   
		exportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Util.saveMemoryProperty(lastReportProperty, reportsTable.getSelectionIndex() + "");
				// Same flow as the generate button, but with the Excel output type.
				handleAction(Report.OUT_EXCEL);
			}
		});
	}

	/**
	 * Generate or export a report based on the current selections.
	 * 
	 * @param outputType OUT_PDF to generate the report, OUT_EXCEL to export it
	 */
	private void handleAction(final int outputType) {
		// BusyIndicator runs the runnable synchronously on the UI thread and shows a busy cursor
		// until it returns.
		BusyIndicator.showWhile(getDisplay(), new Runnable() {
			public void run() {
				try {
					ReportSettings settings = getSettings();
					Date startDate = settings.getStartDateD(); // check start date
					Date endDate = settings.getEndDateD();
					// A start date after the end date is rejected only for reports that use both
					// dates (numberOfDates() == 2); other reports go ahead.
					if (startDate.after(endDate)) {
						if (selectedReport.numberOfDates() == 2) {
							throw new FMApplicationException("StartDateAfterEndDate");
						}
					}
					// An empty device type selection is refused before any report work starts.
					if (settings.getDeviceTypes().isEmpty()) { // check device type	
						throw new FMApplicationException("NoDeviceIsSelected");
					}
					int type = outputType;
					log.info("generate or export report for settings:\n" + settings);
					// display runs only after populate succeeds, with the same output type; a
					// false return is shown to the user as ReportGenerationError.
					if (selectedReport.populate(settings, type)) {
						selectedReport.display(type);
					} else {
						ApplicationExceptionHandler.handle(getShell(), new FMApplicationException("ReportGenerationError"));
					}
				} catch (FMApplicationException e) {
	                // Validation failures thrown above arrive here and are shown through the
	                // shell's exception handler.
	                ApplicationExceptionHandler.handle(getShell(), e);
	            } catch (Exception e) {
	            	// Any other exception is wrapped with its message, so it is shown through the
	            	// same handler as the validation errors.
	            	ApplicationExceptionHandler.handle(getShell(), new FMApplicationException(e.getMessage()));
	            }
			}
		});
	}

	/**
	 * change to the parameters for this report.
	 *
	 */
	private void changeSelections() {
		// Fills the ReportDescription message with the report's description as its single
		// argument.
		descriptionDetailLabel.setText(
				dialogMessageResource.getMessage("ReportDescription",
						new String[] {selectedReport.getDescription()}));
		settingsSelector.changeSelections(selectedReport);
		// Packs mainG first and then the selector, so the layout adapts to the settings controls
		// of the new report.
		mainG.pack();
		settingsSelector.pack();
	}

	/**
	 * Get the settings chosen in the settings selector
	 * @return the report settings
	 */
	private ReportSettings getSettings() {
		// Delegates to the shared selector; handleAction reads the dates and device types from the
		// returned object.
		return settingsSelector.getSettings();		
	}

	/**
	 * Make available the complete list of all reports,
	 * including those not listed on this page.
	 * 
	 * @return an array of reports
	 */
	public static Report[] getAllReports() {
		// Builds new instances on every call, unlike the reports field; the last entry appears
		// only here and not in the page's table.
		return new Report[] {
				new LatestTestReport(),
				new NoTestAfterDateReport(),
				new NotTestIntervalReport(),
				new InactiveReport(),
				new QuattroGasEventReport(),
				new NoBaseReport()
			};
	}

	@Override
	public String getTitle() {
		// The same message serves as the page's title and as the text of the title bar built in
		// the constructor.
		return dialogMessageResource.getMessage("ReportGeneration");		
	}

	@Override
	public void removeContent() {
		
	}

	@Override
	public void setMenuEnabled(Menu menuTop) {
		
	}

	/**
	 * Has no body; the last report choice is instead stored through Util memory properties by the
	 * action buttons.
	 */
	@Override
	public void storePageOptions() {
	}

	@Override
	public void loadPageOptions() {
	}

	@Override
	public void updateData() {
		// Re-reads the stored index the same way as the constructor, then calls changeSelections
		// directly, because setSelection fires no event.
		int selected = Util.getMemoryIntegerProperty(lastReportProperty, 0, reports.length -1);
		selectedReport = reports[selected];
		reportsTable.setSelection(selected);
		changeSelections();
	}
}
