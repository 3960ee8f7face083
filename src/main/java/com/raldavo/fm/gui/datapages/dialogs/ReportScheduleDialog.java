/*
 * Builds and runs a modal SWT dialog that edits where and when a report is delivered: a target
 * directory, email to a typed address and/or to addresses from a chosen result column, and an
 * email subject and message for each content type. open stores the schedule and settings,
 * createContents builds the widgets from them, and an event loop runs until the shell is disposed.
 * Test and Done both use updateSchedule to copy the widget values into a clone of the schedule.
 * Test runs a report task on that clone and shows the outcome, while Done validates the clone and
 * makes it the value open returns. Exit closes the dialog without replacing the schedule.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.sidebar.dialogs.EmailSetupDialog;
import com.raldavo.fm.gui.widgets.ScheduleTimeDisplay;
import com.raldavo.fm.io.ReportCustomSettings;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.scheduler.ReportSchedule;
import com.raldavo.fm.scheduler.ReportTask;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Each open call rebuilds the shell and every widget field; the listeners and updateSchedule read
 * those fields, so they hold meaningful values only while that shell is alive.
 */
public class ReportScheduleDialog extends Dialog{
	
	/**
	 * The combo shows these names translated and in this same order, and updateSchedule maps a
	 * chosen translation back by its position in this array.
	 */
	private static final String [] EMAILABLECOLNAMES = {
		"UserEmail", "SupervisorEmail", "Definable1", "Definable2", "Definable3", "Definable4"
	};  // must match contents of translatedEmailableColNames
	
	/**
	 * Shared message source for every label, title and message box text in this dialog.
	 */
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	static final String dialogTitle = dialogMsgResource.getMessage("ReportSchedule");
	
	protected Object result;  //the result of this dialog
		
	Logger log = Logger.getLogger("ReportScheduleDialog");
	/**
	 * Starts as the parent passed to the constructor and is replaced by the dialog's own shell in
	 * createContents; message boxes and dispose calls use that new shell.
	 */
	protected Shell shell; //the shell this dialog is a part of
	protected Display display;
	/**
	 * The schedule being edited and the value open returns; only saveSchedule replaces it.
	 */
	ReportSchedule schedule;
	ReportCustomSettings settings;
	Button[] recursButtons;
	ScheduleTimeDisplay timeDisplay;
	Text destinationDirectoryText;
	Text destinationEmailText;
	Combo addressFromColumnCombo;
	
	/**
	 * Key under which Util remembers the last directory picked with Browse; it seeds the chooser
	 * when the directory field is empty.
	 */
	private static final String reportDestinationDirProperty = "ReportScheduleDialog.destinationDirectory";
	
	/**
	 * Tab titles indexed by content type, so each value in ReportSchedule.subjectContentTypes must
	 * be 0 or 1.
	 */
	private static final String [] fullSubText = {
		dialogMsgResource.getMessage("Full_Report"),
		dialogMsgResource.getMessage("Sub_Reports")
	};
	
	/**
	 * One subject field and one message field per type, indexed by the type value itself, so every
	 * type value must be below the number of types.
	 */
	Text[] subjectText = new Text[ReportSchedule.subjectContentTypes.length];
	Text[] contentsText = new Text[ReportSchedule.subjectContentTypes.length];

	/**
	* The constructor simply creates a dialog with a parent and a style. It
	* doesn't do very much.
	*/
	public ReportScheduleDialog(Shell parent, int style) {
		super(parent, style);
		shell = parent;
	}
	
	/**
	* The open() method creates the dialog, centers it on the parent shell of
	* this dialog and waits until it is closed by the user before returning.
	* 
	* @param schedule The schedule of the report
	* 
	* @return the saved schedule, or the given schedule if nothing was saved
	*/
	public ReportSchedule open(ReportSchedule schedule, ReportCustomSettings settings) {
		log.info("open with schedule:"+schedule);
		this.schedule = schedule;
		this.settings = settings;
		display = getParent().getDisplay();

		// createContents swaps in the dialog's own shell, so the centering below sizes that new
		// shell against its parent.
		createContents();

		/* center the dialog on its parent */
		shell.layout();
		// pack sizes the shell to its preferred size before its bounds are read; without it the
		// centering would use the default size.
		shell.pack();
		Rectangle parentSize = shell.getParent().getBounds();

		Rectangle mySize = shell.getBounds();

		// Centers within the parent's bounds in display coordinates: for a parent at x=100 that is
		// 800 wide and a dialog 400 wide, x = (800-400)/2+100 = 300.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));

		shell.open();

		// Dispatches events, sleeping when none are pending, until Done, Exit or the window's
		// close button disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Returns the clone stored by saveSchedule after Done; otherwise it returns the schedule
		// passed in, with any null directory or email already turned into empty strings by
		// createContents.
		return this.schedule;
	}

	/**
	* This function creates all of the widgetry in the dialog.
	*/
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		shell = new Shell(getParent().getShell(),
				SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		shell.setText(dialogTitle );
		
		log.info("schedule"+schedule.toString());
		// The time widget is given the schedule to display; updateSchedule later has it write its
		// values into the clone.
		timeDisplay = new ScheduleTimeDisplay(shell, SWT.NONE, schedule);
	
		Group destinationsG = new Group(shell, SWT.NONE);
		destinationsG.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
		GridLayout destinationsGL = new GridLayout();
		// Three columns: label, directory field and Browse button; the separator and the email
		// area below span all three.
		destinationsGL.numColumns = 3;
		destinationsG.setLayout(destinationsGL);
		destinationsG.setText(dialogMsgResource.getMessage("ReportDestination")+":");
			
		Label destinationDirectroyLabel = new Label(destinationsG, SWT.NONE);
		destinationDirectroyLabel.setText(dialogMsgResource.getMessage("WriteToDirectory"));
		
		destinationDirectoryText = new Text(destinationsG, SWT.BORDER);
		destinationDirectoryText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		
		// A null directory is replaced by an empty string on the caller's own schedule, because
		// the text widget and the length call below need a non-null value.
		if (schedule.getDirectory() == null) {
			schedule.setDirectory("");
		}
		destinationDirectoryText.setText(schedule.getDirectory());
		// Puts the caret after the last character.
		destinationDirectoryText.setSelection(schedule.getDirectory().length());
		
		GridData destinationDirectoryGD = new GridData();
		destinationDirectoryGD.widthHint = 225;
		// This layout data replaces the fill data set just above, so the field gets a 225-pixel
		// width hint.
		destinationDirectoryText.setLayoutData(destinationDirectoryGD);
		
		final Button chooseDirButton = new Button(destinationsG, SWT.NONE);
		chooseDirButton.setText(dialogMsgResource.getMessage("browse"));
		chooseDirButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				Shell shell = chooseDirButton.getShell();
				DirectoryDialog dd = new DirectoryDialog(shell);
				dd.setText(dialogMsgResource.getMessage("SelectReportDestinationDirectory"));
				
				// The remembered directory seeds the chooser only when the field is empty;
				// otherwise no filter path is set.
				if (destinationDirectoryText.getText().length() == 0){
					String lastDestDir = Util.getMemoryProperty(reportDestinationDirProperty);
					if (lastDestDir != null){
						dd.setFilterPath(lastDestDir);
					}
				}
				
				// open returns null on cancel, which leaves the field and the remembered directory
				// unchanged.
				String  dbLocation = dd.open();
				
				if (dbLocation != null){
					destinationDirectoryText.setText(dbLocation);
					destinationDirectoryText.setSelection(dbLocation.length());
					Util.saveMemoryProperty(reportDestinationDirProperty, dbLocation);
				}
			}
		});
		
		Label separatorLabel = new Label(destinationsG, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData separatorGD = new GridData(GridData.FILL_HORIZONTAL);
		separatorGD.horizontalSpan = 3;
		separatorLabel.setLayoutData(separatorGD);
		
		Composite emailGroup = new Composite(destinationsG, SWT.NONE);
		GridLayout emailLayout = new GridLayout();
		// Four columns per row: check box, label and address spanning two; then filler, 'and/or',
		// label and column combo; then filler and a three-column separator; then filler and the
		// three-column tab area.
		emailLayout.numColumns = 4;
		emailGroup.setLayout(emailLayout);
		emailGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		final Button destinationEmailCheckB = new Button(emailGroup, SWT.CHECK);
		destinationEmailCheckB.setText(dialogMsgResource.getMessage("Email"));
		destinationEmailCheckB.setSelection(schedule.isSendEmail());
		// Toggling the box only enables or disables the email widgets; their text is kept and is
		// still copied into the schedule.
		destinationEmailCheckB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				enableDisableEmailSettings(destinationEmailCheckB.getSelection());
			}
		});
		
		Label destinationEmailLabel = new Label(emailGroup, SWT.NONE);
		destinationEmailLabel.setText(dialogMsgResource.getMessage("to_address")+":");
		
		destinationEmailText = new Text(emailGroup, SWT.BORDER);
		if (schedule.getEmail() == null) {
			schedule.setEmail("");
		}
		destinationEmailText.setText(schedule.getEmail());
		GridData destinationEmailGD = new GridData(GridData.FILL_HORIZONTAL);
		destinationEmailGD.horizontalSpan = 2;
		destinationEmailText.setLayoutData(destinationEmailGD);
		
		new Label(emailGroup, SWT.NONE); // filler
		
		Label andOrColumnLabel = new Label(emailGroup, SWT.NONE);
		andOrColumnLabel.setText(dialogMsgResource.getMessage("and/or"));
		
		Label addressFromColumnLabel = new Label(emailGroup, SWT.NONE);
		addressFromColumnLabel.setText(dialogMsgResource.getMessage("sendSubreportsMsg")+":");
		// column whose addresses receive the sub reports
		addressFromColumnCombo = new Combo(emailGroup, SWT.NONE);
		GridData addressFromColumnGD = new GridData(GridData.FILL_HORIZONTAL);
		addressFromColumnCombo.setLayoutData(addressFromColumnGD);
		// Shows translated names in the order of EMAILABLECOLNAMES; the combo is not READ_ONLY, so
		// text can be typed freely, and updateSchedule treats unmatched text as no column.
		String[] translatedEmailableColNames = DBTableMgr.getTranslatedColumnNames("IntellidoXTestResults", EMAILABLECOLNAMES);
		addressFromColumnCombo.setItems(translatedEmailableColNames);
		// Makes every entry visible without scrolling.
		addressFromColumnCombo.setVisibleItemCount(translatedEmailableColNames.length);
		String groupByEmailCol = schedule.getGroupByEmailCol();
		// A stored column name is shown by its translation; with none stored, the combo stays
		// empty.
		if (groupByEmailCol != null){
			addressFromColumnCombo.setText(DBTableMgr.translateColumnName("IntellidoXTestResults", groupByEmailCol));
		}
		
		
		new Label(emailGroup, SWT.NONE); // filler
		
		Label separatorLabel2 = new Label(emailGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData separator2GD = new GridData(GridData.FILL_HORIZONTAL);
		separator2GD.horizontalSpan = 3;
		separatorLabel2.setLayoutData(separator2GD);
		
		new Label(emailGroup, SWT.NONE); // filler

		
		// Create a composite for the subject/contents tab folder.
		Composite subjectContentsComp = new Composite(emailGroup, SWT.NONE);
		GridData subjectContentsCompGD = new GridData(GridData.FILL_HORIZONTAL);
		subjectContentsCompGD.horizontalSpan = 3;
		subjectContentsComp.setLayoutData(subjectContentsCompGD);
		GridLayout subjectContentsGL = new GridLayout();
		subjectContentsComp.setLayout(subjectContentsGL);

		CTabFolder subjectContentsTabFolder = new CTabFolder(subjectContentsComp, SWT.NONE);
		subjectContentsTabFolder.setSimple(false);
		GridData tabFolderDG = new GridData(SWT.FILL, SWT.FILL, true, true);
		subjectContentsTabFolder.setLayoutData(tabFolderDG);
		
		
		// Builds one tab per type, each with its own subject and message fields filled from the
		// schedule, with null values shown as empty.
		for (int type : ReportSchedule.subjectContentTypes){
			CTabItem tabItem = new CTabItem(subjectContentsTabFolder, SWT.NONE);
			tabItem.setText(fullSubText[type]);
			
			Composite tabComp = new Composite(subjectContentsTabFolder, SWT.NONE);
			tabItem.setControl(tabComp);
			GridLayout tabGL = new GridLayout();
			tabGL.numColumns = 3;
			tabComp.setLayout(tabGL);
			
			Label subjectLabel = new Label(tabComp, SWT.NONE);
			subjectLabel.setText(dialogMsgResource.getMessage("Email_subject")+":");
			
			subjectText[type] = new Text(tabComp, SWT.BORDER);
			String subject = schedule.getSubject(type);
			if (subject == null){
				subject = "";
			}
			subjectText[type].setText(subject);
			GridData subjectGD = new GridData(GridData.FILL_HORIZONTAL);
			subjectGD.horizontalSpan = 2;
			subjectText[type].setLayoutData(subjectGD);
			
			Label contentsLabel = new Label(tabComp, SWT.NONE);
			contentsLabel.setText(dialogMsgResource.getMessage("Email_message")+":");
			
			contentsText[type] = new Text(tabComp, SWT.MULTI|SWT.BORDER);
			String contents = schedule.getContents(type);
			if (contents == null){
				contents = "";
			}
			contentsText[type].setText(contents);
			GridData messageGD = new GridData(GridData.FILL_BOTH);
			// Keeps the message field at least 80 pixels high.
			messageGD.minimumHeight = 80;
			messageGD.horizontalSpan = 2;
			contentsText[type].setLayoutData(messageGD);
			
			new Label(tabComp, SWT.NONE); // filler
			Label instructionsLabel = new Label(tabComp, SWT.NONE);
			GridData instructionsGD = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
			instructionsGD.horizontalSpan = 2;
			instructionsLabel.setLayoutData(instructionsGD);
			instructionsLabel.setText("      ("+dialogMsgResource.getMessage("subjectInstructions")+")");
		}
		
		// Shows the first tab when the dialog opens.
		subjectContentsTabFolder.setSelection(0);
		// Runs only after the loop because it touches every subject and message field, which are
		// null until built.
		enableDisableEmailSettings(destinationEmailCheckB.getSelection()); // disable the widgets if the checkbox is unselected
		
		/*
		 * create buttons
		 */
		//   buttons are at bottom of table
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		
		GridLayout buttonGridLayout = new GridLayout();
		// Four columns hold History, Test, Done and Exit in one row.
		buttonGridLayout.numColumns = 4;
		composite.setLayout(buttonGridLayout);
		
		Button historyButton = new Button(composite, SWT.NONE);
		historyButton.setText(dialogMsgResource.getMessage("ReportViewHistory"));
		historyButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The log is named after the report and read from the directory currently typed in
				// the field, not from the one saved in the schedule.
				File logFile = new File(destinationDirectoryText.getText(), settings.getReportName()+".log");

				if(logFile.canRead() == false) {
					log.info("can't read report log file:"+logFile);
					MessageBox mb = new MessageBox(shell, SWT.OK);
					mb.setMessage(dialogMsgResource.getMessage("No_history_is_available_for_this_report"));
					mb.open();
					return;
				}
				
				// The desktop's text program opens that log file, not waited on.
				if (!Program.launch(logFile.getPath())) {
					log.info("unable to open report log file:"+logFile);
				}
			}
		});
		
		Button testButton = new Button(composite, SWT.NONE);
		GridData testButtonGD = new GridData(GridData.END, GridData.CENTER, false, false);
		testButtonGD.horizontalIndent = 130;  // make space between History button and Test button
		testButton.setLayoutData(testButtonGD);
		testButton.setText(dialogMsgResource.getMessage("Test"));
		testButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Works on a clone, so testing never changes the schedule open returns; a
					// start time in the past throws and goes to the catch below.
					ReportSchedule testSchedule = updateSchedule(destinationEmailCheckB);
										
					// Test refuses only when both fields are empty, whatever the Email box says,
					// whereas Done counts the address only when Email is checked: an empty
					// directory with a typed address and the box unchecked passes here but is
					// refused by Done.
					if (testSchedule.getDirectory().equals("") && testSchedule.getEmail().equals("")){
						MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						mb.setMessage(dialogMsgResource.getMessage("A_destination_must_be_entered"));
						mb.open();
						return;
					}
					ReportTask task = new ReportTask();
					task.runTask(testSchedule, settings);
					// Logs this run with the test trigger once it has finished.
					task.logResults(testSchedule, settings, ReportTask.TRIGGER_TEST);

					int reportStatus = task.getReportStatus();
					// COULD_NOT_CREATE_REPORT_FILE shows the report message and stops, skipping any email feedback.
					// REPORT_GENERATED shows the message and continues. Other values show nothing.
					if (reportStatus == ReportTask.COULD_NOT_CREATE_REPORT_FILE){
						MessageBox mb = new MessageBox(shell, SWT.OK);
						mb.setMessage(task.getReportMsg());
						mb.open();
						return;
					} else if (reportStatus == ReportTask.REPORT_GENERATED){
						MessageBox mb = new MessageBox(shell, SWT.OK);
						mb.setMessage(task.getReportMsg());
						mb.open();
					}

					if (testSchedule.isSendEmail()){
						Integer emailStatus = task.getEmailStatus();
						if (emailStatus == null){
							return;// no email status to report
						}
						// EMAIL_NOT_SETUP and EMAIL_AUTHENTICATION_PROBLEM offer to open email setup. EMAIL_SEND_PROBLEM and EMAIL_SENT show the
						// task's email message.
						if (emailStatus == ReportTask.EMAIL_NOT_SETUP){
							MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
							mb.setMessage(dialogMsgResource.getMessage("EmailNotConfiguredMessage"));
							int response = mb.open();
							if(response == SWT.YES){
								// The setup dialog's outcome is not checked, and the test is not
								// run again.
								new EmailSetupDialog(shell);
							}
						}
						else if (emailStatus == ReportTask.EMAIL_SEND_PROBLEM){
							MessageBox mb = new MessageBox(shell, SWT.OK);
							mb.setMessage(task.getEmailMsg());
							mb.open();
						}
						else if (emailStatus == ReportTask.EMAIL_AUTHENTICATION_PROBLEM){
							MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
							mb.setMessage(dialogMsgResource.getMessage("EmailAuthenticationProblemMessage"));
							int response = mb.open();
							if(response == SWT.YES){
								new EmailSetupDialog(shell);
							}
						}
						else if (emailStatus == ReportTask.EMAIL_SENT){
							MessageBox mb = new MessageBox(shell, SWT.OK);
							mb.setMessage(task.getEmailMsg());
							mb.open();
						}
					}
					// Skipped by the earlier returns, which happen when the report file was not
					// created or when email is on with no status; an empty message shows nothing.
					String subReportsMsg = task.getSubEmailMsg();
					if (subReportsMsg.equals("") == false){
						MessageBox mb = new MessageBox(shell, SWT.YES);
						mb.setMessage(subReportsMsg);
						mb.open();
					}
				} catch (FMApplicationException e1) {
					// Errors from updateSchedule or the task, including the past-time check, are
					// shown by the shared handler, and the dialog stays open.
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		/**************** done button  ******************/
		Button doneButton = new Button(composite, SWT.NONE);
		doneButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		doneButton.setText(dialogMsgResource.getMessage("Done"));
		doneButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e){
				try {
					ReportSchedule newSchedule = updateSchedule(destinationEmailCheckB);
					// A schedule needs a directory or, with Email checked, a non-empty address;
					// otherwise a warning is shown and the dialog stays open for correction.
					if (newSchedule.getDirectory().equals("") && (!newSchedule.isSendEmail() || newSchedule.getEmail().equals(""))){
						MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						mb.setMessage(dialogMsgResource.getMessage("A_destination_must_be_entered"));
						mb.open();
					} else {
						// saveSchedule also closes the dialog.
						saveSchedule(newSchedule);
					}
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		//exit button
		Button exitButton = new Button(composite, SWT.NONE);
		exitButton.setText(dialogMsgResource.getMessage("Exit"));
		exitButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Disposing ends the loop in open, which then returns the schedule it was given.
				shell.dispose();
			}
		});			
	}// end createContents
	
	/**
	 * Switches all email inputs together (address field, column combo and every subject and
	 * message field); the check box and the directory widgets stay active.
	 */
	private void enableDisableEmailSettings(boolean enable){
		addressFromColumnCombo.setEnabled(enable);
		destinationEmailText.setEnabled(enable);
		
		for (int type : ReportSchedule.subjectContentTypes){
			subjectText[type].setEnabled(enable);
			contentsText[type].setEnabled(enable);
		}
	}
		
	/**
	 * Copies every widget value into a clone and returns it, leaving the edited schedule
	 * untouched. The time widget writes first so the start time can be checked, and a time before
	 * now throws ScheduleInPast before the column and text fields are copied. The address and
	 * texts are copied whatever the Email box says.
	 */
	private ReportSchedule updateSchedule(Button destinationEmailCheckB) throws FMApplicationException{
		ReportSchedule testSchedule = schedule.clone();
		testSchedule.setDirectory(destinationDirectoryText.getText());
		testSchedule.setEmail(destinationEmailText.getText());
		testSchedule.setSendEmail(destinationEmailCheckB.getSelection());
		
		timeDisplay.updateSchedule(testSchedule);
		if (testSchedule.getDateTime().before(new Date())){
			throw new FMApplicationException("ScheduleInPast");
		}

		String[] translatedEmailableColNames = DBTableMgr.getTranslatedColumnNames("IntellidoXTestResults", EMAILABLECOLNAMES);
		// Maps the combo text back by position: text matching the second translated name gives
		// index 1 and "SupervisorEmail", while typed or empty text gives -1 and clears the column.
		int indexOf = Arrays.asList(translatedEmailableColNames).indexOf(addressFromColumnCombo.getText());
		if (indexOf >= 0){
			testSchedule.setGroupByEmailCol(EMAILABLECOLNAMES[indexOf]);
		} else {
			testSchedule.setGroupByEmailCol(null);
		}

		
		for (int type : ReportSchedule.subjectContentTypes){
			testSchedule.setSubject(type, subjectText[type].getText());
			testSchedule.setContents(type, contentsText[type].getText());
		}
		return testSchedule;
	}
	
	/**
	 * Adopts the validated clone as the dialog's result, confirms it with an information box, then
	 * disposes the shell so that open returns the clone.
	 */
	private void saveSchedule(ReportSchedule newSchedule) throws FMApplicationException{
		schedule = newSchedule;
		MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.OK);
		mbox.setMessage(dialogMsgResource.getMessage("ReportScheduleDoneMessage", new String[]{dialogMsgResource.getMessage("SaveReportSettings")}));
		mbox.open();
		shell.dispose();
	}
}
