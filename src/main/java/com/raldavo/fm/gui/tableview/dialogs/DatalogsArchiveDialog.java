/*
 * Modal SWT dialog that lets the user pick which dates of a device's datalogs to archive or
 * remove: all dates, dates older than a chosen day, or a from/to range. open() parses the incoming
 * date and builds the widgets through createContents(). It then centers the shell and runs its own
 * event loop until the shell is disposed. The action button turns the chosen option into a
 * start/end date pair for DatalogArchiveManager, then runs archiving under a ProgressBarDialog or
 * removal under a BusyIndicator. successful is set only after a completed action, so Cancel or
 * closing the window makes open() return false.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DatalogArchiveManager;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.sidebar.dialogs.DatalogSettingDialog;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog lets users pick dates and then either archives or removes the
 * datalogs of a device for those dates. Archiving shows a progress bar,
 * removing shows a busy indicator. Optionally it opens the datalog settings
 * dialog, and optionally the action is applied to all devices of the same
 * type.
 *
 */
public class DatalogsArchiveDialog extends Dialog {
	/**
	 * ARCHIVE and REMOVE arrive as archiveOrRemove and index actionStr, so their values must match
	 * the order of that array.
	 */
	public static final int ARCHIVE = 0;
	public static final int REMOVE = 1;
	/**
	 * Fixed at construction; picks the title and button texts through actionStr and chooses
	 * between the archive and remove paths.
	 */
	int action;
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Built once when the class loads: index 0 holds the archive text, index 1 the remove text.
	 */
	private static final String[] actionStr = { dialogMsgResource.getMessage("ArchiveDatalogs"),
			dialogMsgResource.getMessage("RemoveDatalogs") };
	/**
	 * These values index dateOptionsButtons and are what getRadioSelection returns, so they must
	 * follow the order in which the radio buttons are created.
	 */
	private final static int DATE_ALL = 0;
	private final static int DATE_OLDER = 1;
	private final static int DATE_RANGE = 2;

	// input parameters
	String deviceType;
	String deviceSN;
	/**
	 * Initial value for all three date pickers; it becomes the current date when no date string is
	 * given or it cannot be parsed.
	 */
	Date selectedDate;
	/**
	 * True only when the incoming string parsed, and it decides whether the range or the
	 * older-than option is preselected.
	 */
	boolean aDateWasSelected;

	private Button[] dateOptionsButtons;
	CDateTime olderThanCDT;
	CDateTime startCDT;
	CDateTime endCDT;
	/**
	 * Stays false unless the action button finishes its work; open() returns it after the shell is
	 * disposed.
	 */
	private boolean successful;
	private Button applyAllCheckB;
	protected Shell shell;
	protected Display display;
	Logger log = Logger.getLogger("ArchiveDatalogsDialog");

	/**
	 * Only stores the action; no widgets exist until open() calls createContents().
	 */
	public DatalogsArchiveDialog(Shell parent, int style, int archiveOrRemove) {
		super(parent, style);
		action = archiveOrRemove;
	}

	/**
	 * selectedDateString must not be null because its length is read; it is parsed as yyyy-MM-dd.
	 */
	public boolean open(final String deviceType, String deviceSN, String selectedDateString) {
		this.deviceType = deviceType;
		this.deviceSN = deviceSN;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		aDateWasSelected = false;
		// A parse failure falls back to the current date but leaves aDateWasSelected false, so the
		// older-than option is preselected rather than the range.
		if (selectedDateString.length() > 0) {
			try {
				selectedDate = df.parse(selectedDateString);
				aDateWasSelected = true;
			} catch (ParseException e) {
				log.info("unable to parse selected date");
				selectedDate = new Date();
			}
		} else
			selectedDate = new Date();
		log.info("open " + actionStr[action] + " dialog:" + deviceType + " " + deviceSN + " " + selectedDateString
				+ " " + selectedDate);

		// display must be set before createContents(), because the remove path passes it to
		// BusyIndicator.showWhile.
		display = getParent().getDisplay();
		if (!createContents())
			return false;
		shell.layout();
		shell.pack();

		// center the dialog over its parent
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();
		int locationX, locationY;
		// Example: a parent at x=100 and width 800 with a dialog of width 400 gives
		// (800-400)/2+100 = 300, the same margin on both sides.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));

		shell.open();
		// Blocks here until the action button, Cancel or the window close disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return successful;
	}

	protected boolean createContents() {
		// APPLICATION_MODAL keeps the user from working in other windows while the choice is
		// pending.
		shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		shell.setText(actionStr[action]);
		shell.setSize(650, 450);

		Label headerLabel = new Label(shell, SWT.CENTER);
		headerLabel.setText(actionStr[action] + " " + dialogMsgResource.getMessage("for_device") + ":     " + deviceSN);
		headerLabel.setFont(SWTResourceManager.getFont("", 8, SWT.BOLD));

		new Label(shell, SWT.NONE); // space

		// the dates group and controls
		Group datesGroup = new Group(shell, SWT.NONE);
		GridLayout datesGroupGL = new GridLayout();
		// The three columns are the radio composite, the text labels and the date pickers; every
		// empty Label below fills one cell so later widgets land in the right column.
		datesGroupGL.numColumns = 3;
		datesGroup.setLayout(datesGroupGL);
		datesGroup.setText(dialogMsgResource.getMessage("Dates") + ":");
		Composite radioButtonsComp = new Composite(datesGroup, SWT.NONE);
		GridData archivedatesGD = new GridData();
		// Spanning five rows keeps the radio column beside all the date rows instead of pushing
		// them down.
		archivedatesGD.verticalSpan = 5;
		radioButtonsComp.setLayoutData(archivedatesGD);
		radioButtonsComp.setLayout(new GridLayout());
		dateOptionsButtons = new Button[3];
		dateOptionsButtons[DATE_ALL] = new Button(radioButtonsComp, SWT.RADIO);
		// The check on getSelection matters because SWT also sends a selection event to the radio
		// button being deselected; without it that event would change the enabled pickers.
		dateOptionsButtons[DATE_ALL].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (dateOptionsButtons[DATE_ALL].getSelection()) {
					startCDT.setEnabled(false);
					endCDT.setEnabled(false);
					olderThanCDT.setEnabled(false);
				}
			}
		});
		Label orLabel = new Label(radioButtonsComp, SWT.NONE);
		orLabel.setText(dialogMsgResource.getMessage("CreateFilterDialog.OrLabel"));
		dateOptionsButtons[DATE_OLDER] = new Button(radioButtonsComp, SWT.RADIO);
		dateOptionsButtons[DATE_OLDER].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (dateOptionsButtons[DATE_OLDER].getSelection()) {
					startCDT.setEnabled(false);
					endCDT.setEnabled(false);
					olderThanCDT.setEnabled(true);
				}
			}
		});
		Label orLabel2 = new Label(radioButtonsComp, SWT.NONE);
		orLabel2.setText(dialogMsgResource.getMessage("CreateFilterDialog.OrLabel"));
		dateOptionsButtons[DATE_RANGE] = new Button(radioButtonsComp, SWT.RADIO);
		dateOptionsButtons[DATE_RANGE].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (dateOptionsButtons[DATE_RANGE].getSelection()) {
					startCDT.setEnabled(true);
					endCDT.setEnabled(true);
					olderThanCDT.setEnabled(false);
				}
			}
		});
		Label allDatesLabel = new Label(datesGroup, SWT.NONE);
		allDatesLabel.setText(dialogMsgResource.getMessage("all_dates"));
		// Removing or adding any of these filler labels shifts every later cell and misaligns the
		// pickers against their radio buttons.
		new Label(datesGroup, SWT.NONE); // space, starts second date
											// option here
		new Label(datesGroup, SWT.NONE); // space under both radio
											// buttons
		new Label(datesGroup, SWT.NONE); // space under both radio
											// buttons
		Label olderLabel = new Label(datesGroup, SWT.NONE);
		olderLabel.setText(dialogMsgResource.getMessage("dates_older_than") + ":");
		olderThanCDT = new CDateTime(datesGroup, 4194305);
		olderThanCDT.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent me) {
				// make sure everything needed for this selection is shown
				olderThanCDT.pack();
			}
		});
		new Label(datesGroup, SWT.NONE); // space, starts third date
											// option here
		new Label(datesGroup, SWT.NONE); // space under both radio
											// buttons
		// the third date group
		Label rangeLabel = new Label(datesGroup, SWT.NONE);
		rangeLabel.setText(dialogMsgResource.getMessage("dates_within_the_range"));
		new Label(datesGroup, SWT.NONE); // space, starts fourth group
											// row here
		new Label(datesGroup, SWT.NONE); // first column in fourth row
											// space
		Label fromLabel = new Label(datesGroup, SWT.NONE);
		fromLabel.setText(dialogMsgResource.getMessage("from") + ":");
		startCDT = new CDateTime(datesGroup, 4194305);
		startCDT.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent me) {
				startCDT.pack();
			}
		});
		new Label(datesGroup, SWT.NONE); // starts fifth group row
											// here
		Label toLabel = new Label(datesGroup, SWT.NONE);
		toLabel.setText(dialogMsgResource.getMessage("to") + ":");
		endCDT = new CDateTime(datesGroup, 4194305);
		endCDT.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent me) {
				endCDT.pack();
			}
		});
		Label instructionsLabel = new Label(datesGroup, SWT.NONE);
		GridData instructionsGD = new GridData();
		instructionsGD.horizontalSpan = 3;
		instructionsLabel.setLayoutData(instructionsGD);
		instructionsLabel.setText("(" + dialogMsgResource.getMessage("dateInstructions") + ")");
		// All pickers start on the same day, so switching options shows that day in whichever
		// picker becomes enabled.
		olderThanCDT.setSelection(selectedDate);
		startCDT.setSelection(selectedDate);
		endCDT.setSelection(selectedDate);
		// setSelection here sends no selection event, so the enabled states that the radio
		// listeners would set must be applied by hand.
		if (aDateWasSelected) {
			// a date was passed in, so preselect the date range option
			dateOptionsButtons[DATE_RANGE].setSelection(true);
			olderThanCDT.setEnabled(false);
		} else {
			dateOptionsButtons[DATE_OLDER].setSelection(true);
			startCDT.setEnabled(false);
			endCDT.setEnabled(false);
		}

		Composite applyAllComp = new Composite(shell, SWT.NONE);
		applyAllComp.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		applyAllComp.setLayout(new GridLayout());
		applyAllCheckB = new Button(applyAllComp, SWT.CHECK);
		// The message takes deviceType as a parameter to name the device type the checkbox extends
		// the action to.
		applyAllCheckB.setText(dialogMsgResource.getMessage("applyToAllDevices", new String[] { deviceType }));

		// buttons
		Composite buttonsComp = new Composite(shell, SWT.NONE);
		buttonsComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		GridLayout buttonsCompGL = new GridLayout();
		buttonsCompGL.numColumns = 2;
		buttonsComp.setLayout(buttonsCompGL);

		Composite settingsButtonsComp = new Composite(buttonsComp, SWT.NONE);
		settingsButtonsComp.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		GridLayout settingsButtonsCompGL = new GridLayout();
		settingsButtonsComp.setLayout(settingsButtonsCompGL);
		Button autoSettingsButton = new Button(settingsButtonsComp, SWT.NONE);
		autoSettingsButton.setText(dialogMsgResource.getMessage("DatalogSettings"));
		autoSettingsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new DatalogSettingDialog(shell, SWT.NONE).open();
			}
		});
		// hide the auto settings if it is a remove or the user is
		// not authorized
		if (action == REMOVE || !SecurityModel.getInstance().isAdminAuthenticated())
			autoSettingsButton.setVisible(false);

		Composite pageButtonsComp = new Composite(buttonsComp, SWT.NONE);
		pageButtonsComp.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		GridLayout pageButtonsCompGL = new GridLayout();
		pageButtonsCompGL.numColumns = 2;
		pageButtonsComp.setLayout(pageButtonsCompGL);

		Button saveButton = new Button(pageButtonsComp, SWT.NONE);
		saveButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		saveButton.setText(dialogMsgResource.getMessage(actionStr[action]));
		// Older-than maps to (null, picker date), range to (start, end), and all dates to (null,
		// now); a null start means no lower bound is passed to the manager.
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				Date startDate = null;
				Date endDate = null;
				if (getRadioSelection(dateOptionsButtons) == DATE_OLDER) {
					startDate = null;
					endDate = olderThanCDT.getSelection();
				} else if (getRadioSelection(dateOptionsButtons) == DATE_RANGE) {
					startDate = startCDT.getSelection();
					endDate = endCDT.getSelection();
				} else { // date all
					startDate = null;
					endDate = new Date();
				}
				// The list holds only this device's type; widening to every device of that type is
				// requested through the checkbox flag passed as the last argument.
				ArrayList<String> deviceTypes = new ArrayList<String>();
				deviceTypes.add(deviceType);
				final DatalogArchiveManager archiveManager = new DatalogArchiveManager(deviceTypes, deviceSN, false,
						startDate, endDate, applyAllCheckB.getSelection());
				// The progress dialog drives the archive; if the user cancels it, the method
				// returns early so successful stays false and this dialog stays open.
				if (action == ARCHIVE) {
					new ProgressBarDialog(shell, dialogMsgResource.getMessage("ArchivingDatalogs"),
							new DatalogArchiveManager[] { archiveManager }, true).open();
					if (archiveManager.isCancelled())
						return;
				} else {
					// remove from db
					final boolean[] removeFailed = { false };
					BusyIndicator.showWhile(display, new Runnable() {
						public void run() {
							try {
								// Passes true only when the all-dates option is selected.
								archiveManager
										.removeDatalogs(getRadioSelection(dateOptionsButtons) == DATE_ALL ? true
												: false);
							} catch (FMApplicationException e) {
								// The error is shown over this dialog's shell before the failure
								// flag is set.
								ApplicationExceptionHandler.handle(shell, e);
								removeFailed[0] = true;
							}
						}
					});
					// A failed removal leaves successful false and keeps this dialog open.
					if (removeFailed[0])
						return;
				}
				// Reached only after a completed archive or removal.
				successful = true;
				shell.dispose();
			}
		});

		Button exitButton = new Button(pageButtonsComp, SWT.NONE);
		exitButton.setText(dialogMsgResource.getMessage("Cancel"));
		exitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing ends the loop in open() with successful still false.
				shell.dispose();
			}
		});

		shell.layout();
		shell.pack();
		return true;
	}

	/**
	 * Returns the index of the first selected button, or 0 (DATE_ALL) when none is selected, so a
	 * missing selection is treated as all dates.
	 */
	protected int getRadioSelection(Button[] radioButtons) {
		for (int idx = 0; idx < radioButtons.length; idx++) {
			if (radioButtons[idx].getSelection())
				return idx;
		}
		return 0;
	}

}
