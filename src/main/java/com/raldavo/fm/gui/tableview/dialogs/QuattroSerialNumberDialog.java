package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a Quattro serial number. Nothing is sent to the device here: open() returns the
 * validated number, which the caller puts into the configuration. Closed without saving, it
 * returns the number passed in, or the factory default serial number.
 */
public class QuattroSerialNumberDialog extends BaseDialog {

	/** The serial number a Quattro reports before one has been assigned. */
	public static final String DEFAULT_SERIAL_NUMBER = "QA100-000001";

	private String serialNumber;

	public QuattroSerialNumberDialog(Shell parent, int style) throws FMApplicationException {
		this(parent, style, DEFAULT_SERIAL_NUMBER);
	}

	public QuattroSerialNumberDialog(Shell parent, int style, String serialNumber) throws FMApplicationException {
		super(parent, style);
		this.serialNumber = serialNumber;
	}

	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		selectSH.setLayout(gridLayout);
		selectSH.setSize(250, 100);
		selectSH.setText(dialogMsgResource.getMessage("Quattro_SN_CONFIG"));
		Label snLabel = new Label(selectSH, SWT.NONE);
		snLabel.setText(databaseMsgResource.getMessage("SerialNumber") + ":");

		final Text snText = new Text(selectSH, SWT.BORDER);
		snText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		snText.setTextLimit(12);
		if (serialNumber != null)
			snText.setText(serialNumber);

		Button saveButton = new Button(selectSH, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				String sn = snText.getText().trim();
				// An invalid number is reported and the dialog stays open for correction.
				if (new SerialNumberCheck(sn).checkQA(false)) {
					serialNumber = sn;
					selectSH.dispose();
				} else {
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("SerailNumberInvalid"));
				}
			}
		});
	}

	@Override
	public String open() {
		display = getParent().getDisplay();
		init();
		selectSH.open();

		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();
		selectSH.setLocation(new Point((parentSize.width - mySize.width) / 2 + parentSize.x,
				(parentSize.height - mySize.height) / 2 + parentSize.y));
		selectSH.layout();

		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return serialNumber;
	}
}
