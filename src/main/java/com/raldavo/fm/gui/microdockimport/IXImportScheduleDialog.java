package com.raldavo.fm.gui.microdockimport;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.IXConnectionFactory;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.ScheduleTimeDisplay;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.IXImportSchedule;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

/**
 * Modal editor for an IXImportSchedule. The schedule passed to open is changed in place.
 */
public class IXImportScheduleDialog extends Dialog {
	private static ResourceLocator dialogMessageResource;
	private static ResourceLocator databaseMessageResource;
	static final String dialogTitle;
	static {
		dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
		databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
		dialogTitle = dialogMessageResource.getMessage("ImportScheduleDialog.dialogTitle");
	}

	protected Object result;
	Logger log = Logger.getLogger("IXImportScheduleDialog");
	protected Shell shell;
	protected Display display; 
	IXImportSchedule schedule;
	Button recursButtons[];
	TableItem[] mdTableItems;

	ScheduleTimeDisplay timeDisplay;

	private Button[] ixImportOptions;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public IXImportScheduleDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 */
	public IXImportScheduleDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	/**
	 * Open the dialog and block until it is closed.
	 * 
	 * @return always 1
	 */
	public int open(IXImportSchedule schedule) {
		// Blocks until the shell is disposed, either by a successful save or by Exit.
		log.info("open with schedule:" + schedule);
		// refresh the schedule before it is edited
		schedule.update();
		this.schedule = schedule;
		display = getParent().getDisplay();
		createContents();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return 1;
	}

	/**
	 * Create contents of the dialog.
	 */
    protected void createContents() {
		// create the main shell
		shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		shell.setText(dialogTitle);

		// date, time and recurrence settings of the schedule
		timeDisplay = new ScheduleTimeDisplay(shell, SWT.NONE, schedule);
		// A checkbox's position is the log index stored in the schedule. Reordering this list
		// changes the meaning of saved schedules, and stored indices must be 0 to 4.
		String[] displayText = {
				dialogMessageResource.getMessage("ImportGasAlarmSummary"),
				dialogMessageResource.getMessage("ImportEventLog"),
				dialogMessageResource.getMessage("ImportDataog"),
				dialogMessageResource.getMessage("ImportMessagelog"),
				dialogMessageResource.getMessage("ImportCalBumplog")
		};

		// checkboxes for each log import option
		ixImportOptions = new Button[5];
		// read from the schedule which of these are supposed to be selected at the start 
		ArrayList<Integer> logs = schedule.getLogs();
		
		Group logsGroup = new Group(shell, SWT.None);
		logsGroup.setLayout(new GridLayout());
		logsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		logsGroup.setText("Logs to Import");
		// "All" starts unchecked and only pushes its state onto the five boxes. It is not updated
		// when a single box changes.
		Button all = new Button(logsGroup, SWT.CHECK);
		all.setText("All");
		all.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				for (int i=0; i < ixImportOptions.length; i++)
					ixImportOptions[i].setSelection(all.getSelection());
			}});
		
		for (int i=0; i < ixImportOptions.length; i++) {
			ixImportOptions[i] = new Button(logsGroup, SWT.CHECK);
			ixImportOptions[i].setText(displayText[i]);
			// i is boxed to Integer, matching the Integer indices kept by the schedule.
			ixImportOptions[i].setSelection(logs.contains(i));
		}

		// and save/exit buttons at the bottom
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 2;
		composite.setLayout(gridLayout_3);

		Button saveButton = new Button(composite, SWT.NONE);
		saveButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		saveButton.setText(dialogMessageResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The schedule is modified before validation, so a rejected save still leaves
				// these values on the object.
				schedule.setCradleSNs(getCradleSelections());
				schedule.setLogs(getLogSelections());
				// update the schedule
				timeDisplay.updateSchedule(schedule);
				// check and save it
				try {
					// On failure the error is shown and the dialog stays open. Only a successful
					// save disposes the shell.
					saveSchedule();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});

		Button exitButton = new Button(composite, SWT.NONE);
		exitButton.setText(dialogMessageResource.getMessage("Exit"));
		exitButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		shell.pack();
	}

	/*
	 * Collect the serial numbers of the currently connected IX cradles; an empty entry is added where reading fails
	 */
	private ArrayList<String> getSeenSNs() {
		// create one communication logic per connection and read property 9290 to get the serial number
		ArrayList<String> seenSNs = new ArrayList<String>();
		IXConnectionFactory instance = IXConnectionFactory.getInstance();
		List<IXCommunicationLink> ixConnections = instance.getIXConnections();
		// Each link is closed after its read, whether or not the read worked, because the
		// exception is caught first.
		for (IXCommunicationLink serialPort : ixConnections) {
			IXCommunicationLogic ixCommunicationLogic = new IXCommunicationLogic(serialPort);
			String sn = "";
			try {
				byte[] properties = ixCommunicationLogic.getProperties(new String[] {"9290"});
				String string = new String(properties, "US-ASCII");
				// The reply is read as key=value. For example, "9290=ABC" gives "ABC". A reply
				// without '=' throws, is logged, and leaves an empty entry.
				sn = string.split("=")[1];
			} catch (Exception e) {
				log.error("Error: ",e);
			}
			seenSNs.add(sn);
			ixCommunicationLogic.close();
		}
		return seenSNs;
	}

	// no cradle selection is offered, so the set is always empty
	private Set<String> getCradleSelections() {
		Set<String> selectedSNs = new HashSet<String>();
		return selectedSNs;
	}

	// returns the indices of the selected log import options
	private ArrayList<Integer> getLogSelections() {
		ArrayList<Integer> logSelections = new ArrayList<Integer>();
		// Indices are collected in ascending order.
		for (int idx=0; idx < ixImportOptions.length; idx++) {
			if (ixImportOptions[idx].getSelection())
				logSelections.add(idx);
		}
		return logSelections;
	}

	private void saveSchedule() throws FMApplicationException {
		log.info("New IX schedule->" + schedule);
		
		// make sure that this is in the future
		if (schedule.getDateTime().before(new Date())) {
			throw new FMApplicationException("ScheduleInPast");
		}

		schedule.schedule(null);

		// Written only after the past-time check and scheduling succeed, so a thrown error skips
		// both the save and the dispose.
		Util.saveObject("IXImportSchedule", schedule);
		shell.dispose();
	}
}
