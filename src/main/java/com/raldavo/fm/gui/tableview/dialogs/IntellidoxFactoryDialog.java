/*
 * Builds a modal dialog where the user types an IP address and a serial number and pushes factory
 * settings to a device over HTTP. init creates the shell, the two text fields, Save and Close
 * buttons, and a status label whose background reports the outcome. The Save handler queues its
 * work with asyncExec, checks the serial number, calls the settings service, then turns the status
 * green on success or red on any failure. After each attempt the serial field is cleared and focus
 * returns to the IP field, so the next device can be entered at once.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.ngfm.service.IntellidoXHttpSetFactorySettingsService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * IntelliDoX Set Factory Settings Dialog
 *
 */

public class IntellidoxFactoryDialog extends BaseDialog {

	Logger log = Logger.getLogger("IntellidoxFactoryDialog");
	public static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();

	public IntellidoxFactoryDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void init() {
		// Application-modal and parented to the caller's shell, so other windows of the
		// application take no input while this dialog is open.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		// The size stays at 400 by 410 because init never calls pack.
		selectSH.setSize(400, 410);
		selectSH.setText("IntelliDoX Configure");

		Composite snComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		snComposite.setLayout(gridLayout2);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		snComposite.setLayoutData(gridData);

		snComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label ipLabel = new Label(snComposite, SWT.NONE);
		ipLabel.setText("IP Address:");
		final Text ipText = new Text(snComposite, SWT.BORDER);
		ipText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label snLabel = new Label(snComposite, SWT.NONE);
		snLabel.setText("Serial Number:");
		final Text snText = new Text(snComposite, SWT.BORDER);
		snText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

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
				// The status goes back to the neutral background first, so an earlier green or red
				// does not linger while the queued work waits to run.
				statusLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				// asyncExec runs the runnable later on the UI thread, after this click event
				// returns; the HTTP call therefore still blocks the dialog until it finishes.
				selectSH.getDisplay().asyncExec(new Runnable() {			
					@Override
					public void run() {

						try {

							// Trimmed, so " 1234 " is both checked and sent as "1234".
							String sn = snText.getText().trim();

							//check serial number is valid
							SerialNumberCheck serialNumberCheck = new SerialNumberCheck(sn);
							// A failed check throws with key SerialNumberInvalid; the outer catch
							// shows it through the handler and turns the status red, and the
							// service is never called.
							if (!serialNumberCheck.checkIntellidox(false)) {
								throw new FMApplicationException("SerialNumberInvalid");
							}

							// An IOException is logged and not rethrown; it turns the status red
							// without going through the handler.
							try {
								// The IP text is only trimmed; its format is not checked here.
								new IntellidoXHttpSetFactorySettingsService(ipText.getText().trim(), sn).process();
							} catch (IOException ex) {
								log.error("Error: ", ex);
								statusLabel.setBackground(FMConstants.Color_Red);
								return;
							}

							// Reached only when both the check and process() finish without an
							// exception.
							statusLabel.setBackground(FMConstants.Color_Green);

						} catch (FMApplicationException e) {
							ApplicationExceptionHandler.handle(selectSH, e);
							statusLabel.setBackground(FMConstants.Color_Red);
						} finally {
							// The finally block runs on every path, including the early return
							// after an IOException, so the serial is always cleared while the IP
							// text is kept.
							snText.setText("");
							ipText.setFocus();
						}
					}
				});

			}
		});
		ipText.setFocus();
	}
}
