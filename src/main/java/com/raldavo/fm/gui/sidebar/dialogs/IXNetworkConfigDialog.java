/*
 * A modal SWT dialog for editing an IX radio's network settings: DHCP or static addressing,
 * security mode and key, SSID, and LM address and port. Every input widget is made through one
 * FMGUIFactory, which later returns all values as a map (getValues) or fills them from one
 * (setNetworkValues). The map is checked by validate and then either handed to an upload dialog or
 * written to a file through IXNetworkConfigConverter. Values can be filled in from the device or
 * from a config file. open must run first because createContents builds the shell and fields that
 * the listeners, validate, reset and handleError all use, and it ends by loading a default config
 * file.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.IXNetworkConfigConverter;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceRadioConfigDownloadDialog;
import com.raldavo.fm.gui.device.IX.dialog.IXDeviceRadioConfigUploadDialog;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledIPAddressBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.gui.widgets.RadioButtonWidget;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

public class IXNetworkConfigDialog extends Dialog {

    /**
     * Created in createContents, so it is null until open has been called.
     */
    private Shell shell;
    /**
     * Holds every widget built through it, so the values read and written by the handlers depend
     * on this single instance.
     */
    private FMGUIFactory factory;
    private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
    private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

    /**
     * Looked up in the directory named by the "config.data.device" property at the end of
     * createContents.
     */
    private static final String DEFAULT_CONFIG_FILE = "defaultIXRADIOCFG.BWT";
    Logger log = Logger.getLogger("IXNetworkConfigDialog");
    /**
     * Kept as fields, unlike the other widgets, because validate, reset and handleError reach them
     * outside createContents.
     */
    private LabeledDropDownWidget securityModeDropDown;
    private LabeledStringTextBoxWidget securityKeyTextBox;
    private LabeledStringTextBoxWidget ssidTextBox;

    public IXNetworkConfigDialog(Shell parent, int style) {
	super(parent, style);
    }

    /**
     * Open the dialog.
     * 
     * @return always null
     */
    public Object open() {
	// The shell must exist and be laid out before its bounds can be read for centring.
	createContents();
	this.shell.layout();
	Rectangle r = this.getParent().getBounds();
	Rectangle rect = shell.getBounds();
	// Centres on the parent: with a parent at x=100 and width 800 and a dialog width of 400, x =
	// 100 + (800 - 400) / 2 = 300.
	int x = r.x + (r.width - rect.width) / 2;
	int y = r.y + (r.height - rect.height) / 2;
	shell.setLocation(new Point(x, y));
	shell.open();
	Display display = getParent().getDisplay();
	// Blocks the caller until the shell is disposed, for example by the Cancel button.
	while (!shell.isDisposed()) {
	    if (!display.readAndDispatch()) {
		display.sleep();
	    }
	}
	return null;
    }

    /**
     * Create contents of the dialog.
     */
    protected void createContents() {
	shell = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
	GridLayout layout = new GridLayout();
	layout.verticalSpacing = 0;
	layout.numColumns = 1;
	shell.setLayout(layout);
	// shell.pack() near the end resizes the shell to its preferred size, so this size only holds
	// until then.
	shell.setSize(400, 500);
	shell.setText("Network Setting Configuration");


	factory = new FMGUIFactory();

	// The content composite is sized by topComp.pack() below, and the bars scroll when the shell
	// is smaller than that.
	ScrolledComposite scrolledComp = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
	ScrollBar vScroll = scrolledComp.getVerticalBar();
	vScroll.setIncrement(10);

	GridData gridData = new GridData(GridData.CENTER, GridData.CENTER, true, true);
	scrolledComp.setLayoutData(gridData);
	Composite topComp = new Composite(scrolledComp, SWT.BORDER);
	topComp.setLayout(new GridLayout());
	topComp.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
	scrolledComp.setContent(topComp);

	// The first argument names the entry in the factory's value map; validate and the save
	// handlers look up "Infra_S_MODE" and "Infra_ENCRYPT_KEY" by these same strings, so renaming
	// one breaks those lookups.
	final RadioButtonWidget DHCPWidget = factory.createRadioButton("Infra_DHCP", topComp, "UseDHCP");
	final RadioButtonWidget useStaticIPAddressWidget =
		factory.createRadioButton("Infra_UseStaticIPAddress", topComp, "UseStaticIPAddress");
	Group staticIPGroup = new Group(topComp, SWT.NONE);
	staticIPGroup.setText(guiMsgResource.getMessage("StaticIPAddress"));
	GridLayout layout2 = new GridLayout();
	layout2.numColumns = 2;
	staticIPGroup.setLayout(layout2);
	final LabeledIPAddressBoxWidget ipWidget =
		factory.createLabeledIPAddressBox("Infra_STATIC_IP", staticIPGroup, "StaticIPAddress", false);
	final LabeledIPAddressBoxWidget subnetMaskwidget =
		factory.createLabeledIPAddressBox("Infra_INFRA_MASK", staticIPGroup, "SubnetMask", true);
	final LabeledIPAddressBoxWidget gateWayWidget =
		factory.createLabeledIPAddressBox("IR_GATEWAY_IP", staticIPGroup, "Gateway", false);

	// Both radio buttons carry a listener, so the three static-address boxes are enabled only
	// while the static choice is selected, whichever button the user clicks.
	useStaticIPAddressWidget.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		boolean selected = useStaticIPAddressWidget.isSelected();
		ipWidget.setEnabled(selected);
		subnetMaskwidget.setEnabled(selected);
		gateWayWidget.setEnabled(selected);
	    }
	});

	DHCPWidget.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		boolean selected = DHCPWidget.isSelected();
		ipWidget.setEnabled(!selected);
		subnetMaskwidget.setEnabled(!selected);
		gateWayWidget.setEnabled(!selected);
	    }
	});

	Composite composite = new Composite(topComp, SWT.NONE);
	GridLayout layout3 = new GridLayout();
	layout3.numColumns = 2;
	composite.setLayout(layout3);
	composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	// Labels and values run in parallel: index 0 holds "1" and 1, up to index 164 holding "165"
	// and 165.
	String[] channels = new String[165];
	for (int counter = 0; counter < channels.length; counter++) {
	    channels[counter] = String.valueOf(counter + 1);
	}

	int[] channelValues = new int[165];
	for (int counter = 0; counter < channelValues.length; counter++) {
	    channelValues[counter] = counter + 1;
	}

	// The order matters: index 0 ("Disabled") disables the key box, and validate treats "0" as no
	// security and "1" as WEP.
	securityModeDropDown =
		factory.createLabeledDropDown("Infra_S_MODE", composite, "SecurityMode", new String[] { "Disabled",
			"WEP", "WPA-Personal", "WPA2-Personal", "WPA2-Mixed" });

	securityKeyTextBox =
		factory.createLabeledEncryptedTextBox("Infra_ENCRYPT_KEY", composite, "SecurityKey", 64,
			"US-ASCII");

	securityModeDropDown.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent event) {
		// Clears any warning colour that handleError left after a failed save.
		securityKeyTextBox.resetBackground();
		securityKeyTextBox.setEnable(securityModeDropDown.getSelectionIndex() != 0);

	    }
	});
	ssidTextBox =
		factory.createLabeledTextBox("Infra_ESSID", composite, "SSID", 32, "US-ASCII");

	factory.createLabeledIPAddressBox("Infra_LM_IP", composite, "LMIPAddress", false);
	// Only ports from 49152 to 65535 are accepted here.
	factory.createLabeledTextBox("Infra_LM_PORT", composite, "LMUDPPort", "", 0, 49152.0, 65535.0);

	final LabeledNumberTextBoxWidget EAModePeerUDPPort =
		factory.createLabeledTextBox("EA_PEER_PORT", composite, "EAModePeerUDPPort", "", 0, 1000.0,
			65535.0);

	final LabeledDropDownWidget EAModeChannel =
		factory.createLabeledDropDown("EA_EACHANNEL", composite, "EAModeChannel", channels, channelValues);

	// These two widgets are built but kept out of view.
	EAModePeerUDPPort.hide();
	EAModeChannel.hide();


	Composite bottomComp = new Composite(shell, SWT.NONE);
	GridLayout layout6 = new GridLayout();
	// One column for each of the six buttons added below, so they sit in one row aligned to the
	// right.
	layout6.numColumns = 6;
	bottomComp.setLayout(layout6);
	bottomComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));


	Button saveButton = new Button(bottomComp, SWT.NONE);
	saveButton.setText(dialogMsgResource.getMessage("save_to_device"));
	saveButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// Clears earlier warnings so that only the current validation marks fields.
		reset();
		try {
		    Map<String, String> values = factory.getValues();
		    // A validation failure throws before the upload dialog opens, so invalid settings are
		    // never sent.
		    validate(values);
		    for (String key : values.keySet()) {
			// the security key is masked so it never reaches the console
			System.err.println(key + "=" + ("Infra_ENCRYPT_KEY".equals(key) ? "****" : values.get(key)));
		    }
		    new IXDeviceRadioConfigUploadDialog(shell, true, true, values).open();
		}
		catch (ParseException ex) {
			ApplicationExceptionHandler.handle(shell, new FMApplicationException("ErrorInIXSetting"));
		}
		catch (FMApplicationException fa) {
		    handleError(fa);
		}
	    }
	});

	Button retrieveB = new Button(bottomComp, SWT.NONE);
	retrieveB.setText(dialogMsgResource.getMessage("retrieve_from_device"));
	retrieveB.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		IXDeviceRadioConfigDownloadDialog downloadDialog =
			new IXDeviceRadioConfigDownloadDialog(shell, false, false);
		Object results = downloadDialog.open();
		try {
			// Any failure while applying the downloaded result, including a failed cast to a map,
			// is only logged and shows the user no message.
			factory.setNetworkValues((Map<String, String>) results);;
		} catch (Exception ex) {
			log.error("Error: ", ex);
			
		}
		
	    }
	});


	Button conversionB = new Button(bottomComp, SWT.NONE);
	conversionB.setText("Conversion");
	conversionB.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// The chosen file is only read by convert, even though a save-style chooser picks it.
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));
		fd.setFilterExtensions(new String[] { "*.pfx", "*" });
		String fileName = fd.open();
		if (fileName != null) {
		    convert(fileName);
		}
	    }

	});


	Button saveToFileB = new Button(bottomComp, SWT.NONE);
	saveToFileB.setText(dialogMsgResource.getMessage("save_to_file"));
	saveToFileB.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		reset();
		FileWriter fileWriter = null;
		try {
		    Map<String, String> values = factory.getValues();
		    for (String key : values.keySet()) {
			// the security key is masked so it never reaches the console
			System.err.println(key + "=" + ("Infra_ENCRYPT_KEY".equals(key) ? "****" : values.get(key)));
		    }
		    // Validation runs before the file chooser, so invalid input never opens it.
		    validate(values);
		    FileDialog fd = new FileDialog(shell, SWT.SAVE);
		    fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));
		    fd.setFilterExtensions(new String[] { "*.Radio.IX.bwt", "*" });
		    String fileName = fd.open();
		    if (fileName != null) {
			// The converter turns the whole map into one config string, which is written in a
			// single call.
			String icapString = new IXNetworkConfigConverter().convertMapToConfigString(values);
			fileWriter = new FileWriter(fileName);
			fileWriter.write(icapString);
			fileWriter.flush();
		    }
		}
		catch (FMApplicationException fa) {
		    handleError(fa);
		}
		catch (Exception ex) {
		    log.error("Error: ", ex);
		    ApplicationExceptionHandler.handle(shell, new FMApplicationException("ErrorInIXSetting"));
		}
		finally {
		    // The writer is closed whether the write succeeded or threw.
		    if (fileWriter != null)
			try {
			    fileWriter.close();
			}
			catch (IOException ex) {
			    log.error("Error: ", ex);
			}
		}
	    }
	});

	Button loadFromFileButton = new Button(bottomComp, SWT.NONE);
	loadFromFileButton.setText("load from file");
	loadFromFileButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {

		FileDialog fd = new FileDialog(shell, SWT.OPEN);
		fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.load_from_file_title"));
		fd.setFilterExtensions(new String[] { "*" });
		String fileName = fd.open();
		// A cancelled chooser returns null, and nothing is loaded.
		if (fileName == null) {
		    return;
		}
		try {
		    loadFromFile(fileName);
		}
		catch (FMApplicationException ex) {
		    ApplicationExceptionHandler.handle(shell, ex);
		}
	    }
	});

	Button cancelButton = new Button(bottomComp, SWT.NONE);
	cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
	cancelButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		shell.close();
	    }
	});

	topComp.pack();
	shell.layout();
	shell.pack();

	// Runs after packing but before the default file is loaded.
	applySpecialSettings();

	// Reading the default file fills the fields as soon as the dialog is built.
	String dataDir = Util.getApplicationProperties("config.data.device");
	// The file name is joined to the data directory with a slash separator.
	String defaultFile = dataDir + "/" + DEFAULT_CONFIG_FILE;
	try {
		loadFromFile(defaultFile);
	}
	catch (FMApplicationException ex) {
		// A bad or missing default file shows an error before the shell has even been opened.
		ApplicationExceptionHandler.handle(shell, ex);
	}
    }

    /**
     * The key is read from its text box rather than the map. For example, mode "1" with an empty
     * key throws SecurityKeyEmptyWEP, while mode "3" with a key runs the WPA check. The SSID is
     * checked in every mode.
     */
    protected void validate(Map<String, String> values) throws FMApplicationException {
	String securityMode = values.get("Infra_S_MODE");
	String securityKey = securityKeyTextBox.getText();
	if (!securityMode.equals("0")) {
	    if (securityKey.length() == 0) {
		if (securityMode.equals("1"))
		    throw new FMApplicationException("SecurityKeyEmptyWEP");
		else
		    throw new FMApplicationException("SecurityKeyEmptyWPA");
	    }
	    else {
		if (securityMode.equals("1"))
		    Util.WEPKeyValidate(securityKey);
		else
		    Util.WPAKeyValidate(securityKey);
	    }
	}
	Util.validateSSID(ssidTextBox.getText(), "SSID");
    }

    /**
     * Removes the warning marks that handleError sets on the key and SSID boxes.
     */
    public void reset() {
	securityKeyTextBox.resetBackground();
	ssidTextBox.resetBackground();
    }


    /**
     * Loads the file as a PKCS12 key store and prints its aliases and one certificate to the
     * console; every failure is only logged.
     */
    protected void convert(String fileName) {
	try {
	    KeyStore ks = KeyStore.getInstance("PKCS12");
	    FileInputStream in = new FileInputStream(fileName);
	    try {
		// With a null password, KeyStore.load skips the integrity check.
		ks.load(in, null);
	    }
	    finally {
		in.close();
	    }
	    Enumeration<String> aliases = ks.aliases();
	    String alias = "";
	    // Each alias is printed, and only the last one enumerated is used for the certificate
	    // lookup.
	    while (aliases.hasMoreElements()) {
		alias = aliases.nextElement();
		System.err.println("alias=" + alias);
	    }
	    Certificate cert = ks.getCertificate(alias);
	    System.err.println(cert);
	}
	catch (FileNotFoundException e) {
	    log.error("Error: ", e);
	}
	catch (IOException e) {
	    log.error("Error: ", e);
	}
	catch (KeyStoreException e) {
	    log.error("Error: ", e);
	}
	catch (NoSuchAlgorithmException e) {
	    log.error("Error: ", e);
	    log.error("Error: ", e);
	}
	catch (CertificateException e) {
	    log.error("Error: ", e);
	}
    }
    
    private void applySpecialSettings() {
    }


    /**
     * Any parse or apply failure is replaced by an IXFileParseError key, and the original cause is
     * not kept.
     */
    private void loadFromFile(String fileName) throws FMApplicationException {
	try {
	    IXNetworkConfigConverter converter = new IXNetworkConfigConverter();
	    Map<String, String> map = converter.parseConfig(fileName);
	    factory.setNetworkValues(map);
	}
	catch (Exception ex) {
	    throw new FMApplicationException("IXFileParseError");
	}
    }


    /**
     * Shows the error, then marks the field it names. syncExec runs the work on the UI thread and
     * waits for it to finish.
     */
    private void handleError(final FMApplicationException e) {
	Display display = shell.getDisplay();
	display.syncExec(new Runnable() {
	    public void run() {
		ApplicationExceptionHandler.handle(shell, e);
		String key = e.getKey();
		// The choice goes by substring: "SecurityKeyEmptyWEP" contains "Key", so the key box is
		// cleared, focused and marked. A key containing both "Key" and "SSID" marks both boxes.
		if (key.contains("Key")) {
		    securityKeyTextBox.clear();
		    securityKeyTextBox.setFocus();
		    securityKeyTextBox.setWarning();
		}
		if (key.contains("SSID")) {
		    ssidTextBox.clear();
		    ssidTextBox.setFocus();
		    ssidTextBox.setWarning();
		}
	    }
	});
    }

}
