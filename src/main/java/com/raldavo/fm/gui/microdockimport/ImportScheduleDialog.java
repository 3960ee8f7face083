/*
 * Shows a modal SWT dialog for editing an ImportSchedule in place: a time widget, a checkbox for
 * including datalogs, and a checkable table with one row per known MicroDock, where rows whose
 * serial number is already in the schedule start checked. Calling open refreshes the schedule,
 * builds the widgets through createContents and then blocks in the event loop until the shell is
 * disposed. Save and Exit both copy the control states into the shared schedule field first.
 * saveSchedule then rejects a time in the past or persists the schedule under the "ImportSchedule"
 * key, which Exit later reads back to decide whether to prompt about unsaved changes.
 */
package com.raldavo.fm.gui.microdockimport;

import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.device.mdoc.MicroDockManager;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.ScheduleTimeDisplay;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.ImportSchedule;
import com.raldavo.fm.util.GuiUtil;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ImportScheduleDialog extends Dialog
	{

	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();

	/**
	 * Resolved once when the class loads, from the dialog message bundle.
	 */
	static final String dialogTitle = dialogMessageResource.getMessage("ImportScheduleDialog.dialogTitle");

	Logger log = Logger.getLogger("ImportScheduleDialog");

	protected Object result;

	protected Shell shell;
	protected Display display;

	/**
	 * Edited directly by the Save and Exit handlers, so the caller's object holds the dialog's
	 * values after it closes.
	 */
	ImportSchedule schedule;

	Button[] recursButtons;

	/**
	 * One entry per table row, in the same order as the rows; getMDSelections reads the serial
	 * number back from column 0.
	 */
	TableItem[] mdTableItems;
	
	ScheduleTimeDisplay timeDisplay;
	
	public ImportScheduleDialog(Shell parent, int style)
		{
		super(parent, style);
		}

	/**
	 * Create the dialog.
	 * @param parent
	 */
	public ImportScheduleDialog(Shell parent)
		{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open(ImportSchedule schedule)
		{
		log.info("open with schedule:" + schedule);
		// The schedule is refreshed and stored before createContents, because the widgets read
		// from this field while they are built.
		schedule.update();
		this.schedule = schedule;
		display = getParent().getDisplay();
		createContents();
		shell.open();
		shell.layout();
		// A standard SWT modal loop that returns only after Save succeeds, Exit closes the shell
		// or the window is closed.
		while (!shell.isDisposed())
			{
			if (!display.readAndDispatch())
				{
				display.sleep();
				}
			}
		
		// Returns 1 however the dialog was closed.
		return 1;
		}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents()
		{
		MicroDockManager microdockManager = MicroDockManager.getInstance();

		List<MicroDock> seenMicrodocks = new ArrayList<MicroDock>();
		// The docks are copied into a list, so the array below can be sized to match the loop that
		// fills it.
		seenMicrodocks.addAll(microdockManager.getMicroDocks(false));

		shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		
		shell.setLayout(gridLayout);
		shell.setText(dialogTitle);
		shell.setSize(360, 450);

		timeDisplay = new ScheduleTimeDisplay(shell, SWT.NONE, schedule);

		Group microDockG = new Group(shell, SWT.NONE);
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 5;
		fillLayout.marginHeight = 5;
		microDockG.setLayout(new GridLayout());
		microDockG.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		microDockG.setText(dialogMessageResource.getMessage("MicroDocksToImport"));

		final Button includeDatalogButton = new Button(microDockG, SWT.CHECK);
		includeDatalogButton.setText(dialogMessageResource.getMessage("IncludeDatalogs"));
		includeDatalogButton.setSelection(schedule.isIncludeDatalogs());
		
		final Table table = new Table(microDockG, SWT.CHECK | SWT.V_SCROLL | SWT.HIDE_SELECTION	| SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mdTableItems = new TableItem[seenMicrodocks.size()];

		TableColumn SNCol  = new TableColumn(table, SWT.LEFT);
		SNCol.setText(databaseMessageResource.getMessage("SerialNumber"));
		SNCol.setWidth(100);

		TableColumn locationCol  = new TableColumn(table, SWT.LEFT);
		locationCol.setText(databaseMessageResource.getMessage("Location"));
		locationCol.setWidth(200);

		// Rows exist only for the docks listed above. A serial number in the schedule that has no
		// row gets no checkbox, so it is absent from getMDSelections when the schedule is saved.
		Set scheduledMicrodocks = schedule.getDockSNs();
		int idx = 0;
		for (MicroDock md: seenMicrodocks)
			{
			mdTableItems[idx] = new TableItem(table, SWT.NONE);
			mdTableItems[idx].setText(0, md.getSN());
			mdTableItems[idx].setText(1, MicroDockManager.getLocationForSN(md.getSN()));
			if (scheduledMicrodocks.contains(md.getSN()))
				{
				mdTableItems[idx].setChecked(true);
				}
			idx++;
			}

		Composite composite_1 = new Composite(shell, SWT.NONE);
		GridLayout gridLayout_4 = new GridLayout();

		composite_1.setLayout(gridLayout_4);

		Button selectAllButton = new Button(composite_1, SWT.NONE);
		selectAllButton.setText(dialogMessageResource.getMessage("CheckUncheckAll"));		
		selectAllButton.addSelectionListener(
				new SelectionAdapter() { 
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					GuiUtil.selectUnselectTableItems(mdTableItems);
					}
				}
				);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 2;
		composite.setLayout(gridLayout_3);
		final Button saveButton = new Button(composite, SWT.NONE);
		saveButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		saveButton.setText(dialogMessageResource.getMessage("Save"));

		saveButton.addSelectionListener(
				new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					// The table checks, the datalog flag and the time widget are all written into
					// the schedule before saveSchedule runs its date check.
					schedule.setDockSNs(getMDSelections());
					schedule.setIncludeDatalogs(includeDatalogButton.getSelection());
					timeDisplay.updateSchedule(schedule);
					
					try
						{
						saveSchedule();
						}
					catch (FMApplicationException e1)
						{
						// If the time is in the past, the error is shown and the shell stays open
						// so the user can correct it.
						ApplicationExceptionHandler.handle(shell, e1);
						}
					}
				});

		Button exitButton = new Button(composite, SWT.NONE);
				
		exitButton.setText(dialogMessageResource.getMessage("Exit"));
		exitButton.addSelectionListener(new SelectionAdapter()
				{
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					// Reads the copy stored under the same key that saveSchedule writes, so it can
					// be compared with the current edits.
					ImportSchedule lastSavedSchedule = (ImportSchedule) Util.getObject("ImportSchedule");
					
					// fill in some stuff available in the dialog
					schedule.setDockSNs(getMDSelections());
					schedule.setIncludeDatalogs(includeDatalogButton.getSelection());
					timeDisplay.updateSchedule(schedule);
					
					// If nothing differs from the last saved copy, the dialog closes without
					// asking.
					if (schedule.equals(lastSavedSchedule))
						{
						shell.dispose();
						}
					else
						{
						int status = showMessageBox();
						// YES saves the schedule and closes, unless the time is past. NO closes
						// without persisting. CANCEL, or any other status, leaves the dialog open.
						if (status == SWT.YES)
							{
							try
								{
								saveSchedule();
								}
							catch (FMApplicationException e1)
								{
								ApplicationExceptionHandler.handle(shell, e1);
								}
							}
						else if (status == SWT.NO)
							{
							shell.dispose();
							}
						}
					}
				});
		
		} 
	
	/**
	 * Returns SWT.YES, SWT.NO or SWT.CANCEL, depending on the button the user presses.
	 */
	private int showMessageBox()
		{
		MessageBox confirmMB = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL);
		confirmMB.setText("");
		confirmMB.setMessage("Do you want to save the changes you made before closing?");
		int status = confirmMB.open();
		return status;
		}

	/**
	 * Collects the column-0 serial number of each checked row; with no rows checked the set is
	 * empty.
	 */
	Set<String> getMDSelections()
		{
		Set<String> selectedMDs = new HashSet<String>();
		for (int idx=0; idx<mdTableItems.length; idx++)
			{
			if (mdTableItems[idx].getChecked())
				{
				selectedMDs.add(mdTableItems[idx].getText(0));
				}
			}
		return selectedMDs;
		}

	/**
	 * Returns the index of the first selected button, or 0 when none is selected. For example,
	 * selection only at index 2 gives 2, but no selection and a selection at index 0 both give 0.
	 */
	protected int getRadioSelection(Button[] radioButtons)
		{
		for (int idx=0; idx<radioButtons.length; idx++)
			{
			if (radioButtons[idx].getSelection())
				{
				return idx;
				}
			}
		return 0;
		}

	private void saveSchedule() throws FMApplicationException
		{
		log.info("New schedule->" + schedule);

		// Compared against the current clock: a time one minute ago throws the "ScheduleInPast"
		// error, so nothing is persisted and the shell is not disposed.
		if (schedule.getDateTime().before(new Date()))
			{
			throw new FMApplicationException("ScheduleInPast");
			}
		else
			{
			// The schedule is activated, then stored under the key that the Exit handler compares
			// against, and only after that is the dialog closed.
			schedule.schedule(null);
			Util.saveObject("ImportSchedule", schedule);
			shell.dispose();
			}
		}

	}
