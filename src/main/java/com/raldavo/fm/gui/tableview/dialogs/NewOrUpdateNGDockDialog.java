package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.LabeledIPAddressBoxWidget;
import com.raldavo.fm.gui.widgets.WaitDialog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.IntellidoXHttpQueryDockInfoService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Adds an IntelliDoX, or edits one row of the NGDocks table. The user gives the dock's address,
 * location and network passcode; the dock is then asked for its serial number, type, MAC, IP mode
 * and firmware, and the result is stored. open() returns whether it was saved.
 */
public class NewOrUpdateNGDockDialog extends BaseDialog {

	private static final Logger log = Logger.getLogger("NewOrUpdateNGDockDialog");

	/**
	 * The row being edited, in the column order of the IntelliDoXs page: SerialNumber, Location,
	 * Type, IPAddress, IpMode, MacAddress, FirmwareVersion, NetworkPasscode, Status. Null for a
	 * new dock.
	 */
	private ArrayList<String> existingValues;

	private LabeledIPAddressBoxWidget ipAddress;
	private Text location;
	private Text networkPasscode;
	private boolean saved;

	public NewOrUpdateNGDockDialog(Shell parent, ArrayList<String> existingValues) {
		super(parent);
		this.existingValues = existingValues;
	}

	public Object open() {
		super.open();
		return saved;
	}

	@Override
	protected void init() {
		selectSH = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("ManageIntelliDoXs"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		if (existingValues != null) {
			new Label(composite, SWT.NONE).setText(databaseMsgResource.getMessage("SerialNumber") + ":");
			new Label(composite, SWT.NONE).setText(existingValues.get(0));
		}
		ipAddress = new LabeledIPAddressBoxWidget("IPAddress", composite, databaseMsgResource.getMessage("IPAddress"), false);
		location = createText(composite, databaseMsgResource.getMessage("Location"), SWT.BORDER);
		networkPasscode = createText(composite, databaseMsgResource.getMessage("NetworkPasscode"), SWT.BORDER | SWT.PASSWORD);

		if (existingValues != null) {
			HashMap<String, String> ip = new HashMap<String, String>();
			ip.put("IPAddress", String.valueOf(existingValues.get(3)));
			ipAddress.setValue(ip);
			// empty database values may come as null
			location.setText(existingValues.get(1) == null ? "" : existingValues.get(1));
			networkPasscode.setText(existingValues.get(7) == null ? "" : existingValues.get(7));
		}

		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, true));
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					save();
					saved = true;
					selectSH.close();
				} catch (FMApplicationException ex) {
					ApplicationExceptionHandler.handle(selectSH, ex);
				}
			}
		});

		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectSH.close();
			}
		});

		selectSH.pack();
	}

	private Text createText(Composite composite, String labelText, int style) {
		new Label(composite, SWT.NONE).setText(labelText + ":");
		Text text = new Text(composite, style);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 150;
		text.setLayoutData(gridData);
		return text;
	}

	/**
	 * Queries the dock at the given address and stores what it reports with the location and
	 * passcode given here.
	 */
	private void save() throws FMApplicationException {
		String ip = ipAddress.getIP();
		String passcode = networkPasscode.getText().trim();
		try {
			NGFMDao ngfmDao = new NGFMDao(Database.getInstance());
			// another dock of the table already stands at this address
			boolean ipChanged = existingValues == null || !ip.equals(existingValues.get(3));
			if (ipChanged && ngfmDao.doesIPAddressExistsInExistingDocks(ip)) {
				throw new FMApplicationException("IPDuplicationError", new String[] { ip });
			}

			IntellidoX dock = (IntellidoX) new WaitDialog(selectSH,
					new IntellidoXHttpQueryDockInfoService(ip, passcode),
					"Retrieving IntelliDoX information").open();
			if (dock == null || dock.getSerialNumber() == null) {
				throw new FMApplicationException("NGFMDockNotFound", new String[] { ip });
			}
			dock.setIpAddress(ip);
			dock.setLocation(location.getText().trim());
			dock.setNetworkPasscode(passcode);

			if (existingValues != null && !dock.getSerialNumber().equals(existingValues.get(0))) {
				// another dock answers at this row's address: it replaces the row's dock
				ngfmDao.updateDockWithOldSerialNumber(dock.getSerialNumber(), ip, dock.getLocation(),
						dock.getMacAddress(), dock.getType(), dock.getIpMode(), passcode, existingValues.get(0));
			} else {
				ArrayList<IntellidoX> docks = new ArrayList<IntellidoX>();
				docks.add(dock);
				ngfmDao.newDocks(docks, false);
			}
		} catch (SQLException e) {
			// includes Database.DatabaseBusyException
			log.error("Error: ", e);
			throw new FMApplicationException(e.getMessage());
		}
	}
}
