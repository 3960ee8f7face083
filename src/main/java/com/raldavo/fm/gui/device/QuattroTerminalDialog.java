/*
 * Builds a small terminal dialog that sends typed text to a device and shows the exchange as a
 * transcript. Clicking Send queues work on the display thread that echoes the input and encodes it
 * as US-ASCII. That work sends the bytes through a new QuattroCommunicationLogic and appends the
 * decoded reply. The status bar turns green on success and red when an FMApplicationException is
 * raised. Reset clears the transcript only.
 */
package com.raldavo.fm.gui.device;

import com.raldavo.fm.device.communication.QuattroCommunicationLink;
import com.raldavo.fm.device.communication.QuattroCommunicationLogic;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.util.FMConstants;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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

public class QuattroTerminalDialog extends BaseDialog {
	Logger log=Logger.getLogger("MXVerifyDialog");
	/**
	 * Holds the session transcript: each send adds a "You:" line and, on success, a "Quattro:"
	 * line.
	 */
	private StyledText reportText;

	public QuattroTerminalDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void init() {
		selectSH=new Shell(getParent().getShell(), SWT.CLOSE|SWT.TITLE|SWT.BORDER);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(400, 400);
		selectSH.setText("Quattro Terminal");

		GridData compGridData=new GridData(SWT.FILL, SWT.FILL, true, false);
		Composite composite=new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(compGridData);
		GridLayout layout=new GridLayout();
		layout.numColumns=2;
		composite.setLayout(layout);

		Label snLabel=new Label(composite, SWT.NONE);
		snLabel.setText("Content:");
		// Unlike the read-only fields in the verify dialogs, this field is editable. Its text at
		// the moment the queued work runs is what gets sent.
		final Text contentText=new Text(composite, SWT.BORDER);
		GridData textGridData=new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		contentText.setLayoutData(textGridData);


		Composite buttonComp=new Composite(selectSH, SWT.NONE);
		buttonComp.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
		GridLayout gridLayout=new GridLayout();
		// Four columns hold the four buttons in one centred row.
		gridLayout.numColumns=4;
		buttonComp.setLayout(gridLayout);
		Button sendButton=new Button(buttonComp, SWT.NONE);
		sendButton.setText("Send");
		Button getFileButton=new Button(buttonComp, SWT.NONE);
		getFileButton.setText("Download File");
		Button putFileButton=new Button(buttonComp, SWT.NONE);
		putFileButton.setText("Upload File");
		Button resetButton=new Button(buttonComp, SWT.NONE);
		resetButton.setText("Reset");
		// The listener reads the reportText field only when clicked, after init has assigned it
		// further down, so registering it before the widget exists works.
		resetButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the transcript is cleared; the input text and status colour are left as
				// they are.
				reportText.setText("");
			}
		});

		reportText=new StyledText(selectSH, SWT.BORDER);
		reportText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		reportText.setEditable(false);

		final Label statusLabel=new Label(selectSH, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sendButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// A neutral background marks the exchange in progress until it ends green or red.
				statusLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				selectSH.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							String content=contentText.getText();
							// The input is echoed before sending, so it stays in the transcript
							// even if the exchange fails.
							reportText.append("You:"+content+"\n");
							// A new logic and link are created for every send, and this dialog
							// keeps no connection between messages.
							QuattroCommunicationLogic quattroCommunicationLogic = new QuattroCommunicationLogic(new QuattroCommunicationLink());
							// Both directions use US-ASCII, so the typed text is sent one byte per
							// character and the reply is decoded the same way.
							byte[] receivedMessage = quattroCommunicationLogic.sendAndReceiveMessage(content.getBytes("US-ASCII"));
							reportText.append("Quattro:"+new String(receivedMessage, "US-ASCII")+"\n");
							statusLabel.setBackground(FMConstants.Color_Green);
						} catch (UnsupportedEncodingException e) {
							log.error("Error: ", e);
						} catch (FMApplicationException e) {
							// A failed exchange turns the status red before the handler reports
							// the error over this shell.
							statusLabel.setBackground(FMConstants.Color_Red);
							ApplicationExceptionHandler.handle(selectSH, e);
						}
					}
				});
			}
		});
	}
}
