/*
 * Lets the user view and change the device operating mode through a modal dialog of four radio
 * buttons. The constructor reads property A040 into mode. init preselects the button whose
 * constant matches and wires the Save button. Save turns the checked button back into a mode,
 * writes it as A040 and disposes the shell. open runs the event loop until that disposal or until
 * the window is closed.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class QuattroRNDOptionsDialog extends BaseDialog {

	Logger log = Logger.getLogger("QuattroRNDOptionsDialog");
	private int mode;

	/**
	 * These are the mode values read from and written to A040. The value 1 has no constant, so a
	 * device reporting it gets no button preselected.
	 */
	private static final int ENGINEERING_MODE = 0;
	private static final int MANUFACTURING_MODE = 2;
	private static final int USER_MODE = 3;
	private static final int SERVICE_MODE = 4;
	private static final int UNKNOWN_MODE = -1;

	public QuattroRNDOptionsDialog(Shell parent, int style) throws FMApplicationException {
		super(parent, style);

		QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();

		String[] properties = { "A040" };
		Map<String, String> map = AOPFactory.getQuattroProxy(retriever).getProperties(properties);

		try {
			// If the read fails, mode stays unknown and no button is preselected.
			mode = UNKNOWN_MODE;
			mode = Util.getIntFromHexText(map.get("A040").getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} catch (DecoderException e) {
			log.error("Error: ", e);
		} catch (IOException e) {
			log.error("Error: ", e);
		}
	}

	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

		GridLayout gridLayout = new GridLayout();
		selectSH.setLayout(gridLayout);
		selectSH.setSize(220, 170);
		selectSH.setText("GAQ Operating Mode");

		final Button engButton = new Button(selectSH, SWT.RADIO);
		engButton.setText("ENG:Engineering Mode");

		final Button mfgButton = new Button(selectSH, SWT.RADIO);
		mfgButton.setText("MFG:Manufacturing Mode");

		final Button userButton = new Button(selectSH, SWT.RADIO);
		userButton.setText("User:User Mode");

		final Button servButton = new Button(selectSH, SWT.RADIO);
		servButton.setText("SERV:Service Mode");

		// Any value without a case, including UNKNOWN_MODE, leaves every radio button unchecked.
		switch (mode) {
		case ENGINEERING_MODE:
			engButton.setSelection(true);
			break;
		case MANUFACTURING_MODE:
			mfgButton.setSelection(true);
			break;
		case USER_MODE:
			userButton.setSelection(true);
			break;
		case SERVICE_MODE:
			servButton.setSelection(true);
			break;
		}

		Button saveButton = new Button(selectSH, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Radio buttons that share the shell allow only one to be checked, so at most
					// one of these assignments runs. If none is checked, mode keeps the value read
					// at construction.
					if (engButton.getSelection())
						mode = ENGINEERING_MODE;
					if (mfgButton.getSelection())
						mode = MANUFACTURING_MODE;
					if (userButton.getSelection())
						mode = USER_MODE;
					if (servButton.getSelection())
						mode = SERVICE_MODE;
					// With no button checked and no mode read, nothing is written and the dialog
					// stays open.
					if (mode == UNKNOWN_MODE)
						return;

					HashMap<String, String> commands = new HashMap<String, String>();
					// For example, SERVICE_MODE 4 is converted by getShortInC and hex-encoded to
					// form the new A040 text.
					commands.put("A040", new String(Hex.encodeHex(Util.getShortInC(mode))));

					QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();
					AOPFactory.getQuattroProxy(retriever).setFileToDeviceAndSetCommand((byte) -128, null, null, commands);

					selectSH.dispose();

				} catch (FMApplicationException e) {
					// A failed write is shown over this shell and dispose is skipped, so the user
					// can retry.
					ApplicationExceptionHandler.handle(selectSH, e);
				}

			}
		});
	}

	@Override
	public String open() {
		display = getParent().getDisplay();

		init();

		selectSH.open();
		selectSH.layout();
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return null;
	}
}
