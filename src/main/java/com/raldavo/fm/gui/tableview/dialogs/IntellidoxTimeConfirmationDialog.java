/*
 * Shows a modal dialog with a time zone drop-down and a read-only field giving the current time in
 * that zone, and on Save opens the date-time dialog with the chosen zone. The timezone field
 * starts at Etc/UTC in init and is rewritten by the drop-down's selection listener, which also
 * refreshes the time field; Save passes whatever zone is current at that moment. Drop-down entries
 * are expected in the form "(UTC +00:00)  Etc/UTC", with two spaces before the zone id, because
 * both places that read the zone split on those two spaces. Save runs the date-time dialog under a
 * busy cursor and then closes this dialog.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.gui.intellidoXimport.IntellidoXSetDatetimeDialog;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.TimeZoneSelectorWidget;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * IntelliDoX Time Confirmation Dialog
 * 
 */

public class IntellidoxTimeConfirmationDialog extends BaseDialog {

	Logger log = Logger.getLogger("IntellidoxTimeConfirmationDialog");
	public static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	/**
	 * Holds only the zone id without the offset prefix, for example "Etc/UTC"; the Save handler
	 * reads it.
	 */
	private String timezone;

	/**
	 * Kept so the date-time dialog is parented to the caller's shell and not to selectSH, which is
	 * closed right after.
	 */
	private Shell parentShell;

	public IntellidoxTimeConfirmationDialog(Shell parent, int style) {
		super(parent, style);
		parentShell = parent;
	}
	/**
	 * The stored zone is overwritten in init before it is read, so the shown and saved zone always
	 * starts at Etc/UTC.
	 */
	public IntellidoxTimeConfirmationDialog(Shell parent, int style, String timezone) {
		super(parent, style);
		parentShell = parent;
		this.timezone = timezone;
	}
	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("IntelliDoX Time Confirmation");

		Composite snComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		snComposite.setLayout(gridLayout2);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		snComposite.setLayoutData(gridData);
		snComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label confirmStr = new Label(snComposite, SWT.NONE);
		confirmStr.setText(guiMessageResource.getMessage("IntelliDoXTimeConfirmationLabel"));
		confirmStr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, SWT.NONE));

		String[] values = TimeZoneSelectorWidget.getValues();
		LabeledDropDownWidget timezoneWidget = new LabeledDropDownWidget("", snComposite, guiMsgResource.getMessage("TimeZone") + ": ", values, 200, true);

		// Splitting on two spaces gives ["(UTC +00:00)", "Etc/UTC"]; index 1 is the zone id.
		timezone = "(UTC +00:00)  Etc/UTC".split("  ")[1];
		// The same string as the line above, so the shown selection and the stored zone agree
		// before the user picks anything.
		timezoneWidget.getDropDown().setText("(UTC +00:00)  Etc/UTC");
		
		Label ipLabel = new Label(snComposite, SWT.NONE);
		ipLabel.setText(guiMessageResource.getMessage("Time") + ": ");
		final Text ipText = new Text(snComposite, SWT.BORDER);
		ipText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ipText.setText(Util.currentTime(timezone, "EEEE, MMMM dd, yyyy, h:mm aaaa"));
		// Disabled so the time is for display only; it is never parsed back.
		ipText.setEnabled(false);

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 2;
		composite.setLayout(gridLayout3);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		Button saveButton = new Button(composite, SWT.NONE);
		saveButton.setText("Save to IntelliDoX");

		Button closeButton = new Button(composite, SWT.NONE);
		closeButton.setText("Close");
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				selectSH.close();
			}
		});

		final Label statusLabel = new Label(selectSH, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// showWhile runs the runnable on this thread and keeps the busy cursor until it
				// returns; this dialog closes only after open() returns.
				BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {
					@Override
					public void run() {
						new IntellidoXSetDatetimeDialog(parentShell, timezone).open();
					}
				});
				selectSH.close();
			}
		});
		ipText.setFocus();
		// No fixed size is set, so pack sizes the shell to fit its contents.
		selectSH.pack();

		timezoneWidget.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Combo source = (Combo) event.getSource();
				// Each entry must contain two spaces before the zone id; an entry without them
				// makes index 1 throw ArrayIndexOutOfBoundsException.
				timezone = source.getText().split("  ")[1];
				ipText.setText(Util.currentTime(timezone, "EEEE, MMMM dd, yyyy, h:mm aaaa"));
			}
		});
		// keep the mouse wheel from changing the selected time zone
		timezoneWidget.getDropDown().addListener(SWT.MouseWheel, new Listener() {
			public void handleEvent(Event e) {
				// Setting doit to false cancels the wheel event, so scrolling over the closed
				// drop-down leaves the selection as it is.
				e.doit = false;
			}
		});
	}
}
