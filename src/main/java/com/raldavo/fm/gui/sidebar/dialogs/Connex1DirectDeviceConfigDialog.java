/*
 * Builds and runs a modal SWT dialog for editing one device configuration, and sends that
 * configuration to the device or saves it to a file. createContents builds the widgets through
 * FMGUIFactory, which later serves as the single place values are read from (getValues) and
 * written to (setDeviceValues, setDefaultValues). It then calls loadContent, which fills the form
 * from a file, then from a region alarm file and then from a map. The bottom buttons read the
 * form, validate it and hand it to uploader, converter or proxy objects. Some of these buttons
 * show only for certain SecurityModel settings. open must run first because it creates the shell,
 * the factory and every widget that the other methods use.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Connex1ConfigConverter;
import com.raldavo.fm.device.Connex1ConfigFileUploader;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.Connex1FileDownloader;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.device.Connex1VerifyDialog;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.tableview.dialogs.Connex1CalibrationDialog;
import com.raldavo.fm.gui.tableview.dialogs.Connex1DeviceBootloaderDialog;
import com.raldavo.fm.gui.tableview.dialogs.Connex1RAndDConfigDialog;
import com.raldavo.fm.gui.tableview.dialogs.Connex1RAndDGasIdDialog;
import com.raldavo.fm.gui.widgets.Connex1ProfileTabWidget;
import com.raldavo.fm.gui.widgets.LabeledCheckBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.LabeledIPAddressBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.gui.widgets.PasswordSettingWidget;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.gui.widgets.RadioButtonWidget;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The region constants, standard, fileNameField and map are the inputs that the constructors and
 * setters store; loadContent reads them once, at the end of createContents.
 */
public class Connex1DirectDeviceConfigDialog {
	
	/**
	 * Region codes 0 to 9 are matched by setValueByRegion, and each one adds its own suffix to the
	 * alarm file name.
	 */
	private static final int REGION_US =0;
	private static final int REGION_UK =1;
	private static final int REGION_FR =2;
	private static final int REGION_DE =3;
	private static final int REGION_IT =4;
	private static final int REGION_ES =5;
	private static final int REGION_DU =6;
	private static final int REGION_EU =7;
	private static final int REGION_CN =8;
	private static final int REGION_AU =9;
	
	/**
	 * File name used under the config.data.device directory whenever no file name has been
	 * supplied.
	 */
	private static final String DEFAULT_CONFIG_FILE = "defaultC1CFG.BWT";
	private Shell shell;
	private FMGUIFactory factory;
	private Shell parent;
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	Logger log = Logger.getLogger("IXDirectTabDeviceConfigDialog");	
	private Composite topComp;
	private ScrolledComposite scrolledComp;
	
	private LabeledDropDownWidget securityModeDropDown;
	private LabeledStringTextBoxWidget securityKeyTextBox;
	private LabeledStringTextBoxWidget retypeSecurityKeyTextBox;
	private LabeledStringTextBoxWidget ssidTextBox;
	private Button saveB;
	private Button saveToFileB;
	private Button GetRANDDLogB;
	private Button GetLcdBufferB;
	/**
	 * Region code for setValueByRegion; the constructors that take a file name or a map store -1,
	 * which loadContent treats as "no region".
	 */
	private int standard;
	private String fileNameField;
	/**
	 * Extra values applied after the file and region values in loadContent; when this is null the
	 * map step is skipped.
	 */
	private Map<String, String>map;
	private Connex1ProfileTabWidget profile1Tab;
    private LabeledStringTextBoxWidget locationAnchorSSIDTextBox;
    private RadioButtonWidget useStaticIPAddressWidget;
	private LabeledIPAddressBoxWidget subnetMaskwidget;

    
	/**
	 * Region-only form; no file name, so loadContent falls back to the default configuration file.
	 */
	public Connex1DirectDeviceConfigDialog(Shell parent, int standard) {
		this(parent, standard, null, null);
	}
	
	/**
	 * File-based form; standard is -1, so no region alarm file is applied.
	 */
	public Connex1DirectDeviceConfigDialog(Shell parent,String fileName) {
		this(parent, -1, fileName, null);
	}

	/**
	 * Map-based form; the default file is loaded first and then the map is applied over the form.
	 */
	public Connex1DirectDeviceConfigDialog(Shell parent, Map<String, String>map) {
		this(parent, -1, null, map);
	}

	/**
	 * Only stores the arguments; no widget exists until open is called.
	 */
	public Connex1DirectDeviceConfigDialog(
			Shell parent, int standard, String fileName, Map<String, String>map) {
		this.standard = standard;
		this.fileNameField=fileName;
		this.map = map;
		this.parent = parent;
	}

	/**
	 * The setters change only the stored inputs; they take effect the next time loadContent runs.
	 */
	public void setFileNameField(String fileName) {
		this.fileNameField = fileName;
	}

	public void setValueMap(Map<String, String>map) {
		this.map = map;
	}
	
	public void setStandard(int standard) {
		this.standard = standard;
	}
	
	public void setParent(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Blocks the caller in its own event loop until the shell is disposed, and always returns
	 * null.
	 */
	public Object open() {
		createContents();
		shell.layout();
		
        Rectangle parentSize = parent.getBounds(); 
        Rectangle mySize = shell.getBounds(); 
        
        // Centres the dialog over the parent: a parent at x=100 and 1200 wide, with this 900-wide
        // shell, gives (1200-900)/2+100 = 250.
        int locationX = (parentSize.width - mySize.width)/2 + parentSize.x; 
        int locationY = (parentSize.height - mySize.height)/2 + parentSize.y; 
        
        shell.setLocation(new Point(locationX, locationY)); 
		shell.setMaximized(false);
		shell.open();
		Display display = parent.getDisplay();
		// Standard SWT modal loop: it dispatches pending events and sleeps when there are none,
		// until the dialog is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}
    /**
     * Create contents of the dialog
     */
	protected void createContents() {
		
		// Application-modal and resizable; the 900x670 size set below is the starting size, and
		// the scrolled composite handles content larger than that.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);
		shell.setSize(900, 670);
		shell.setText(Devices.getText(Devices.C1) + " " + dialogMsgResource.getMessage("Configuration"));
		factory = new FMGUIFactory();
		// The scrolled composite holds topComp, which holds the tab folder, so the whole form
		// scrolls as one piece inside the shell.
		scrolledComp = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalAlignment = GridData.CENTER;
		GridData gridData1 = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData1.verticalAlignment = GridData.CENTER;
		gridData1.horizontalAlignment = GridData.CENTER;
		scrolledComp.setLayoutData(gridData);
		topComp = new Composite(scrolledComp, SWT.NONE);
		topComp.setLayout(new GridLayout());
		topComp.setLayoutData(gridData1);
		scrolledComp.setContent(topComp);

		// Tab order in the folder is General, then the profile tab from the factory, then Network
		// Information, then the sensor info tab that the factory adds.
		CTabFolder profileFolder = new CTabFolder(topComp, SWT.H_SCROLL | SWT.V_SCROLL);
		profileFolder.setSimple(false);
		CTabItem tab1 = new CTabItem(profileFolder, SWT.NONE);
		tab1.setText(dialogMsgResource.getMessage("General"));
		
		Composite comp = new Composite(profileFolder, SWT.NONE);
		tab1.setControl(comp);
		comp.setLayout(new GridLayout());
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		/**************General Tab  [Begin] *******************/

		//Composites for 2 columns;
		Composite all2comp = new Composite(comp, SWT.NONE);
		GridLayout col2Layout = new GridLayout();
		col2Layout.numColumns = 2;
		all2comp.setLayout(col2Layout);

		//first column
		Composite leftComp = new Composite(all2comp, SWT.NONE);
		leftComp.setLayout(new GridLayout());
		leftComp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		

		// Each factory call takes a message key for the label, the parent, and a value key; the
		// numeric and charset arguments appear to set field limits and encoding.
		Group assignmentGroup = factory.createLabeledGroup(leftComp, 2, "Assignment");
		factory.createLabeledTextBox("SerialNumber", assignmentGroup, "SerialNumber", false, "US-ASCII");
		factory.createLabeledTextBox("OwnerName", assignmentGroup, "OwnerName", 10, "UTF-16LE");
		factory.createLabeledTextBox("DistributorName", assignmentGroup, "DistributorName", 10, "UTF-16LE");
		factory.createLabeledTextBox("DistributorContactInfo", assignmentGroup, "DistributorContactInfo", 30, "UTF-16LE");
			
		Group passcodeGroup = factory.createLabeledGroup(leftComp, 1, "Passcode");
		final PasswordSettingWidget passwordButton = 
			factory.createPasswordSettingWithButton("Password", passcodeGroup, "", true, 4);
		final LabeledCheckBoxWidget enableConfigPasswordCheckBox = 
			factory.createCheckBox("EnableConfigPassword", passcodeGroup, "EnableConfigPassword");
        final LabeledCheckBoxWidget enableSwitchOffPasswordCheckBox = 
        	factory.createCheckBox("EnableSwitchOffPassword", passcodeGroup, "EnableSwitchOffPassword");

		Group operatorsGroup = factory.createLabeledGroup(leftComp, 3, "Operators");
		// Builds the labels Operator1 to Operator10 for the ten operator name entries.
		String[] operators = new String[10];
		for (int i=0; i<10; i++) {
			operators[i] = "Operator" + String.valueOf(i+1);
		}
		factory.createLabeledDropDownWithButton("OperatorsName", operatorsGroup, "OperatorsName", operators, 10, "UTF-16LE");

		Group preferencesGroup = factory.createLabeledGroup(leftComp, 2, "Preferences");
		factory.createLabeledDropDown("DateFormat", preferencesGroup, "DateFormat", new String[]{"mm/dd/yyyy", "dd/mm/yyyy"});
		factory.createLabeledDropDown("TimeFormat", preferencesGroup, "TimeFormat", new String[]{"12", "24"});

		Group timingIntervalsGroup = factory.createLabeledGroup(leftComp, 2, "TimingIntervals");
		// Data log interval accepts 1 to 600 seconds; the focus listener below adds a warning for
		// very short values.
		final LabeledNumberTextBoxWidget widgetLogInterval = factory.createLabeledTextBox("datalogInterval", timingIntervalsGroup, "datalogInterval", "seconds", 0, 1d, 600d);
		
		widgetLogInterval.addfocusLostListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {

			}
			@Override
			public void focusLost(FocusEvent e) {
				// The value is cut to its integer part before the check: 4.9 becomes 4 and warns,
				// 5 does not warn, and 0.5 becomes 0 and does not warn.
				Double value = widgetLogInterval.getDoubleValue();
				
				try {
                    int iValue = value.intValue();
                    if (iValue >=1 && iValue < 5) {
                         // very short log interval, show warning
                    	MessageBox mb = new MessageBox(e.display.getActiveShell(), SWT.ICON_WARNING | SWT.OK);
                    	mb.setMessage(dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
                    	mb.open();
                    }
                }catch (Exception ee) {
                    // Any failure here, such as a null value being unboxed, is only logged, so
                    // leaving the field never shows an error dialog.
                    log.error(ee.getMessage());
                }						
			}
		});		
		
		
		factory.createLabeledTextBox("ConfidenceBeepFlashInterval", timingIntervalsGroup, "confidenceBeepInterval", "seconds", 0, 1d, 120d);
		factory.createLabeledTextBox("IntelliFlashInterval", timingIntervalsGroup, "confidenceFlashInterval", "seconds", 0, 1d, 120d);
		factory.createLabeledTextBox("BacklightTimeout", timingIntervalsGroup, "BacklightTimeout", "seconds", 0, 0d, 30d);

		//second column
		Composite rightComp = new Composite(all2comp, SWT.NONE);
		rightComp.setLayout(new GridLayout());
		rightComp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		Group safeLinkGroup = factory.createLabeledGroup(rightComp, 1, "Messaging");

		Composite messageComposite= new Composite (safeLinkGroup, SWT.NONE);
		GridLayout layout4 = new GridLayout();
		layout4.numColumns = 3;
		messageComposite.setLayout(layout4);
		messageComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		String[] messages = new String[10];
		for (int i=0; i<10; i++) {
			messages[i] = "Message" + String.valueOf(i+1);
		}
		// Ten preset messages, Message1 to Message10, are handled like the operator names.
		factory.createLabeledDropDownWithButton("PreConfigedMessageToLM", messageComposite, "PreConfigedMessageToLM", messages, 20, "UTF-16LE");
		
		Composite enableStartupMessageComp = new Composite(safeLinkGroup, SWT.NONE);
		enableStartupMessageComp.setLayout(new GridLayout());
		enableStartupMessageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final LabeledCheckBoxWidget enableStartupMessageCheckBox = 
			factory.createCheckBox("EnableStartupMessage", enableStartupMessageComp, "EnableStartupMessage");

		Composite startupMessageComp = new Composite(safeLinkGroup, SWT.NONE);
		GridLayout layout7 = new GridLayout();
      	layout7.numColumns = 2;
		startupMessageComp.setLayout(layout7);
		startupMessageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final LabeledStringTextBoxWidget startupMessageTextBox = 
			factory.createLabeledTextBox("StartupMessage", startupMessageComp, "StartupMessage", 150, 35, 25, "UTF-16LE");
		
        // The startup message box can be edited only while its check box is ticked.
        enableStartupMessageCheckBox.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent arg0) {
            	if (enableStartupMessageCheckBox.isSelected()){
            		startupMessageTextBox.setEnable(true);
            	} else {
            		startupMessageTextBox.setEnable(false);
            	}
            }
        });
		
        Group mandownGroup = factory.createLabeledGroup(rightComp, 1, "MandownAlert");
		Composite composite = new Composite(mandownGroup, SWT.NONE);
		composite.setLayout(new GridLayout());

		GridLayout gridLayout9 = new GridLayout();
      	gridLayout9.numColumns = 2;
      	factory.createCheckBox("EnableMandownFeature", composite, "EnableMandownFeature");
      	
		Composite composite6 = new Composite(mandownGroup, SWT.NONE);
		composite6.setLayout(gridLayout9);

		factory.createLabeledTextBox("MandownTimeout", composite6, "MandownTimeout", "seconds", 0, 1d, 120d);
		factory.createLabeledTextBox("MandownSensitivity", composite6, "MandownSensitivity", "", 0, 0d, 100d);
		
		// The password button stays enabled while either password check box is ticked; both
		// listeners compute the same OR, so either order of clicks gives the same state.
		enableConfigPasswordCheckBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
            	passwordButton.setEnable(enableConfigPasswordCheckBox.isSelected() || enableSwitchOffPasswordCheckBox.isSelected());
            }
        });
        enableSwitchOffPasswordCheckBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
            	passwordButton.setEnable(enableConfigPasswordCheckBox.isSelected() || enableSwitchOffPasswordCheckBox.isSelected());
            }
        });

        Group securityGroup = factory.createLabeledGroup(rightComp, 1, "Security");
		factory.createCheckBox("EnableCalibrationLock", securityGroup, "EnableCalibrationLock");
		factory.createCheckBox("EnableForceCalibration", securityGroup, "EnableForceCalibration");
		factory.createCheckBox("EnableForceBump", securityGroup, "EnableForceBump");
		factory.createCheckBox("EnableWirelessModeSelection", securityGroup, "EnableWirelessModeSelection");
		
		Group behaviourGroup = factory.createLabeledGroup(rightComp, 1, "Behaviour");
		factory.createCheckBox("EnableConfidenceBeep", behaviourGroup, "EnableConfidenceComplianceBeep");
		factory.createCheckBox("EnableConfidenceFlash", behaviourGroup, "EnableIntelliFlash");
		factory.createCheckBox("EnableBeepPerKeyPress", behaviourGroup, "EnableBeepPerKeyPress");
		factory.createCheckBox("EnableLatchingAlarm", behaviourGroup, "EnableLatchingAlarm");		

		factory.createCheckBox("EnableWiFi",behaviourGroup,"EnableWiFi");
 
		
		// This composite uses gridLayout9, which has two columns; gridLayout10 is built but not
		// attached.
		Composite operationMode = new Composite (behaviourGroup, SWT.NONE);
      	GridLayout gridLayout10 = new GridLayout();
      	gridLayout10.numColumns = 2;
      	operationMode.setLayout(gridLayout9);
      	operationMode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		factory.createLabeledDropDown("DefaultOperationMode", operationMode, "DefaultOperationMode", new String[]{"Standard", "Stealth", "Safe"});
       
		
		// The profile tab widget is kept in a field because setValueByRegion passes it the alarm
		// file path.
		profile1Tab = factory.createConnex1ProfileTab(profileFolder);
				
		CTabItem tab2 = new CTabItem(profileFolder, SWT.NONE);
		tab2.setText(dialogMsgResource.getMessage("NetworkInformation"));
		Composite tabComp = new Composite(profileFolder, SWT.NONE);
		tab2.setControl(tabComp);
		GridLayout gridLayout7 = new GridLayout();
		gridLayout7.makeColumnsEqualWidth = true;
		tabComp.setLayout(gridLayout7);
		
		//use DHCP and use static IP address
		final RadioButtonWidget DHCPWidget = factory.createRadioButton("DHCP", tabComp, "UseDHCP");
		// DHCP and static IP are radio buttons; the two listeners below enable the address,
		// gateway and mask fields only while static IP is selected.
		useStaticIPAddressWidget = factory.createRadioButton("UseStaticIPAddress", tabComp, "UseStaticIPAddress");
		Group staticIPGroup = new Group(tabComp, SWT.NONE);
		staticIPGroup.setText(guiMsgResource.getMessage("StaticIPAddress"));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		staticIPGroup.setLayout(layout);
		final LabeledIPAddressBoxWidget ipWidget = factory.createLabeledIPAddressBox("StaticIPAddress", staticIPGroup, "StaticIPAddress", false);
		final LabeledIPAddressBoxWidget gateWayWidget = factory.createLabeledIPAddressBox("Gateway", staticIPGroup, "Gateway", false);
		subnetMaskwidget = factory.createLabeledIPAddressBox("SubnetMask", staticIPGroup, "SubnetMask", true);
		
		useStaticIPAddressWidget.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent arg0) {
            	boolean selected = useStaticIPAddressWidget.isSelected();
            	ipWidget.setEnabled(selected);
            	subnetMaskwidget.setEnabled(selected);
            	gateWayWidget.setEnabled(selected);
            }
        });

		DHCPWidget.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent arg0) {
            	boolean selected = DHCPWidget.isSelected();
            	ipWidget.setEnabled(!selected);
            	subnetMaskwidget.setEnabled(!selected);
            	gateWayWidget.setEnabled(!selected);
            }
        });
		
		
		Composite composite1 = new Composite(tabComp, SWT.NONE);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 2;
		 
		composite1.setLayout(layout3); 
		
		// Channel choices are the strings "1" to "13".
		String[] channelList = new String[13];
		for (int i=0; i < channelList.length; i++) {
			channelList[i] = String.valueOf(i+1);
		}
		factory.createLabeledSelectionTextBoxWithButton(
				"ScanChannelList",
				composite1,
				"ScanChannelList",
				channelList,
				"ChannelNumber",
				1);
		 
		// Drop-down index 0 is "Disabled"; validate skips every key check when the mode value is
		// "0".
		securityModeDropDown = factory.createLabeledDropDown(
				"SecurityMode",
				composite1,
				"SecurityMode",
				new String[] {"Disabled", "WEP", "WPA-Personal", "WPA2-Personal", "WPA2-Mixed"});
		securityKeyTextBox =
			factory.createLabeledEncryptedTextBox(
					"SecurityKey",	composite1,	"SecurityKey",
					64, "US-ASCII");
		retypeSecurityKeyTextBox =
			factory.createLabeledEncryptedTextBox(
					"RetypeSecurityKey", composite1, "RetypeSecurityKey",
					64, "US-ASCII");
		// A mode change clears any warning colour on both key boxes and disables them when index 0
		// (Disabled) is chosen.
		securityModeDropDown.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent arg0) {
            	securityKeyTextBox.resetBackground();
            	securityKeyTextBox.setEnable(securityModeDropDown.getSelectionIndex() != 0);
            	retypeSecurityKeyTextBox.resetBackground();
            	retypeSecurityKeyTextBox.setEnable(securityModeDropDown.getSelectionIndex() != 0);
            }
        });

		// The SSID and location anchor SSID boxes are kept in fields because validate and reset
		// reach them directly.
		ssidTextBox = factory.createLabeledTextBox("ESSID", composite1, "SSID", 32, "US-ASCII");
		locationAnchorSSIDTextBox = factory.createLabeledTextBox("LocationAnchorSSID", composite1, "LocationAnchorSSID", 32, "US-ASCII");
		final LabeledCheckBoxWidget enableSSIDScanCheckBox = factory.createCheckBox("EnableDirectedSSIDScan", composite1, "EnableDirectedSSIDScan");
        // The location anchor SSID box can be edited only while the directed scan check box is
        // ticked.
        enableSSIDScanCheckBox.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent arg0) {
            	boolean selected = enableSSIDScanCheckBox.isSelected();
            	locationAnchorSSIDTextBox.setEnable(selected);
            }
        });
        // placeholder to keep the two-column grid aligned
        new Label(composite1, SWT.NONE);

		factory.createLabeledIPAddressBox("LMIPAddress", composite1, "LMIPAddress", false);
		factory.createLabeledIPAddressBox("FTPServerIP", composite1, "FTPServerIP", false);		
		// The UDP port box accepts 1 to 65535.
		factory.createLabeledTextBox("LMUDPPort", composite1,"LMUDPPort","",  0, 1d, 65535d);
		 	
		factory.createConnex1SensorInfo(profileFolder);

		// The first tab, General, is selected, and the packs below size the content before the
		// scrolled composite shows it.
		profileFolder.setSelection(0);
		profileFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		profileFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor, FMConstants.colorPercentage, true);
		topComp.pack();
		profileFolder.pack();
		scrolledComp.pack();
				
		Composite bottomComp = new Composite(shell, SWT.BORDER);
		final GridLayout layout6 = new GridLayout();
		// Seven columns fit the seven buttons every user sees; any buttons added by the security
		// checks below wrap onto further rows.
		layout6.numColumns = 7;
		bottomComp.setLayout(layout6);

		bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		saveB = new Button (bottomComp, SWT.NONE);
		saveB.setText(dialogMsgResource.getMessage("save_to_device"));
		saveB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Clears warning colours left by an earlier failed validation before validating
				// again.
				reset();
				try {
					Map<String, String> values = factory.getValues();
					
					// On a failed validation the folder switches to the tab at index 2, and
					// nothing is sent.
					if(!validate(values)) {
						profileFolder.setSelection(2);
						return ;
					}
					
					Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();

					// The upload runs as the only process in a progress dialog, which gets the
					// validated values and a new retriever.
					ProgressBarDialog progressBarDialog = new ProgressBarDialog(shell,
							dialogMsgResource.getMessage("SavingToDevice"),
							new LongExecutionProcess[] {new Connex1ConfigFileUploader(retriever, values)},
							false);
					Object[] progressBarResult = progressBarDialog.open();
					// The first result element is taken as the count of processes that succeeded;
					// with one uploader passed, success means it equals 1.
					int numberOfSuccess = (int) progressBarResult[0];

					boolean success = numberOfSuccess == 1;
					if (success) {
						MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
						mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
						mb.open();
					} else {
						ApplicationExceptionHandler.handle(shell, new FMApplicationException("SaveToDeviceFailed"));
					}
				} catch (Exception e) {
					// Any exception during the save, including one from validation, is reported
					// under the single key ErrorInConnex1Setting.
					ApplicationExceptionHandler.handle(shell, new FMApplicationException("ErrorInConnex1Setting"));
				}
			}
		});

		Button retrieveB = new Button (bottomComp, SWT.NONE);
		retrieveB.setText(dialogMsgResource.getMessage("LoadDeviceConfiguration"));
		retrieveB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Passes this dialog to the file selection dialog so that it can reach this
				// dialog's public setters and loaders.
				new Connex1ConfigFileSelectionDialog(shell, Connex1DirectDeviceConfigDialog.this).open();
			}
		});

		saveToFileB = new Button (bottomComp, SWT.NONE);
		saveToFileB.setText(dialogMsgResource.getMessage("save_to_file"));
		saveToFileB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					Map<String, String> values = factory.getValues();
					// The UseStandard entry is left out of saved files; the save-to-device path
					// keeps it.
					values.remove("UseStandard");
					for (String key : values.keySet()) {
						System.err.println(key);
					}
					// The same validation as the device save, but a failure here leaves the
					// selected tab unchanged.
					if (!validate(values)) {
						return;
					}
					
					FileDialog fd = new FileDialog(shell, SWT.SAVE);
					fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));
					// The first filter shows only files ending in .Connex1.bwt, and the second
					// shows all files.
					fd.setFilterExtensions(new String[] {"*.Connex1.bwt", "*"});
					String fileName = fd.open();
					
					// fd.open returns null when the user cancels, so in that case nothing is
					// written.
					if (fileName != null) {
						Connex1ConfigConverter connex1ConfigConverter = new Connex1ConfigConverter();
						connex1ConfigConverter.mapToLocalDockFile(values, fileName);
					}					
				} catch(Exception e) {
					log.error("Error: " , e);
					ApplicationExceptionHandler.handle(shell, new FMApplicationException("ErrorInConnex1Setting"));
				}

			}
		});
		
		Button calibrateB = new Button(bottomComp, SWT.NONE);
		calibrateB.setText(dialogMsgResource.getMessage("calibrate"));
		calibrateB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The calibration dialog is parented to this shell; the bootloader and engineering
				// dialogs below are parented to the outer parent shell.
				new Connex1CalibrationDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open(); 
				
			}			
		});
		
		Button bootloadB = new Button (bottomComp, SWT.NONE);
		bootloadB.setText(dialogMsgResource.getMessage("Bootloader"));
		bootloadB.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent arg0){
				new Connex1DeviceBootloaderDialog(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, Devices.getText(Devices.C1)).open();
			}
		});
		
		// resetLogs and setDeviceDateTime pass FMApplicationException up to these handlers, which
		// show it on this shell.
		Button resetLogB = new Button(bottomComp, SWT.NONE);
		resetLogB.setText(dialogMsgResource.getMessage("reset_logs"));
		resetLogB.addSelectionListener(new SelectionAdapter() {
		
			public void widgetSelected(SelectionEvent arg0) {
				try {
					resetLogs();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		Button setTimeB = new Button(bottomComp, SWT.NONE);
		setTimeB.setText(dialogMsgResource.getMessage("set_device_time"));
		setTimeB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					setDeviceDateTime();
				} catch (FMApplicationException e1) {
					 ApplicationExceptionHandler.handle(shell, e1);
				}
			} 
		});
	
		
		// The reset-all button appears for system config setting 3 or 1; the buttons that follow
		// appear only for setting 1.
		if (SecurityModel.getSystemConfigSetting() == 3||SecurityModel.getSystemConfigSetting()==1) {
			Button resetAllB = new Button(bottomComp, SWT.NONE);
			resetAllB.setText(dialogMsgResource.getMessage("reset_all"));
			resetAllB.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {					
					try {
						// A new retriever is made per click, wrapped by the factory proxy, and
						// then used for one command.
						Connex1DataRetriever retriever = new Connex1DataRetrieverImpl();
												
						// The success box appears only if the proxy call returns normally.
						// FMApplicationException goes to the handler; any other exception is
						// logged and reported as a general error.
						AOPFactory.getConnex1Proxy(retriever).resetToFactoryDefaults();
							
						MessageBox successMb = new MessageBox(shell, SWT.ICON_WORKING);
						successMb.setMessage(dialogMsgResource
								.getMessage("DeviceResetFactoryDefaultsSuccess"));
						successMb.open();
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell, e1);
					} catch (Exception e2){
						log.error("Error: " , e2);
						ApplicationExceptionHandler.handle(shell, new FMApplicationException("ErrorInConnex1Setting"));
					}
				}
			});
		}
	
		// R&D and internal use only
		if (SecurityModel.getSystemConfigSetting() == 1) {
			Button RAndDOptionB = new Button(bottomComp, SWT.NONE);
			RAndDOptionB.setText("Engineering Options");
			RAndDOptionB.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {					
					try {
						new Connex1RAndDConfigDialog(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open(); 
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell, e1);
					}
				}
			});
		}
		
		// Each setting-1 button below is added in its own check; their order decides where they
		// land in the seven-column grid.
		if (SecurityModel.getSystemConfigSetting() == 1) {
			Button RAndDGasIdB = new Button(bottomComp, SWT.NONE);
			RAndDGasIdB.setText("Gas ID");
			RAndDGasIdB.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try{ 
						new Connex1RAndDGasIdDialog(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open(); 
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell, e1);
				}
				}
			});
		}
		
		if (SecurityModel.getSystemConfigSetting() == 1) {
			Button VerifyB = new Button(bottomComp, SWT.NONE);
			VerifyB.setText("Verify Device");
			VerifyB.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
				
						new Connex1VerifyDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open(); 
				}
			});
		}
		
		if (SecurityModel.getSystemConfigSetting() == 1) {
			GetRANDDLogB = new Button(bottomComp, SWT.NONE);
			GetRANDDLogB.setText("Device Log");
			GetRANDDLogB.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {					
					// The downloader is given one identifier string; the progress dialog runs it,
					// and its result is not examined here.
					new ProgressBarDialog(
							shell, "Downloading Device Log",
							new Connex1FileDownloader[] { new Connex1FileDownloader(
									new Connex1DataRetrieverImpl(), new String[] {"9003"}) }, true)
					.open();
			
				}
			});
		}
		
		// Same pattern as the device log button, with a different identifier string.
		if (SecurityModel.getSystemConfigSetting() == 1) {
			GetLcdBufferB = new Button(bottomComp, SWT.NONE);
			GetLcdBufferB.setText("LCD Buffer");			
			GetLcdBufferB.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					new ProgressBarDialog(
							shell, "Downloading LCD Buffer",
							new Connex1FileDownloader[] { new Connex1FileDownloader(
									new Connex1DataRetrieverImpl(), new String[] {"904E"}) }, true)
					.open();					
				}
			});
		}
		
		if (SecurityModel.getSystemConfigSetting() == 1) {
			Button RovingRadioFirmwareUpdateB = new Button(bottomComp, SWT.NONE);
			RovingRadioFirmwareUpdateB.setText("Roving Radio Firmware Update");
			RovingRadioFirmwareUpdateB.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Only FMApplicationException is caught here; any other exception from the
					// proxy call leaves this handler.
					Connex1DataRetrieverImpl dataRetriever = new Connex1DataRetrieverImpl();
					try {
						// On failure the exception is logged and shown to the user.
						AOPFactory.getConnex1Proxy(dataRetriever).sendRovingRadioFirmwareUpdateCommand();
						
						MessageBox successMb = new MessageBox(shell, SWT.ICON_WORKING);
						successMb.setMessage(dialogMsgResource.getMessage("RovingRadioFirmwareUpdateInitiated"));
						successMb.open();
					} catch (FMApplicationException e1) {
						log.error("Error: " , e1);
						ApplicationExceptionHandler.handle(shell, e1);
					}
				}
			});
		}
	
	// Runs last because loadContent writes into widgets that exist only after everything above has
	// been built.
	loadContent();
		
	}
	
	/**
	 * Fixed order: configuration file, then region alarm file, then map. Any
	 * FMApplicationException stops the later steps and is shown on the shell.
	 */
	public void loadContent() {
		String dataDir = Util.getApplicationProperties("config.data.device");
		// Joined with a slash, giving dataDir/defaultC1CFG.BWT. This file is used whenever no
		// file name was supplied.
		String defaultFile = dataDir + "/" + DEFAULT_CONFIG_FILE;
		try {
			// With one argument, isNoneBlank is true only for a non-null string that is not empty
			// and not just whitespace; otherwise the default file under config.data.device is
			// loaded.
			if (StringUtils.isNoneBlank(fileNameField)) {
				loadFromFile(fileNameField);
			} else {
				loadFromFile(defaultFile);
			}
			// Negative standard values, such as the -1 stored by the file and map constructors,
			// skip the region step.
			if (standard >=0) {
				setValueByRegion(standard);
				
			} 
			if (map !=null) {
				loadFromMap (map);
			}
		} catch (FMApplicationException e1) {
			ApplicationExceptionHandler.handle(shell, e1);
		} 
		
		
	}
	public void loadFromMap(Map<String, String> results) {
		try {
			// Unlike loadFromFile, a failure here is only logged and is not shown to the user.
			factory.setDeviceValues(results);
		} catch(Exception e) {
			log.error("Error: " , e);
		}
	}
		
	/**
	 * The success box appears only if the proxy call returns; its FMApplicationException goes up
	 * to the caller.
	 */
	protected void resetLogs() throws FMApplicationException{
		Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
		
		AOPFactory.getConnex1Proxy(retriever).resetLogs();
		
		MessageBox successMb = new MessageBox(shell, SWT.ICON_WORKING);
		successMb.setMessage(dialogMsgResource
				.getMessage("DeviceResetLogsSuccess"));
		successMb.open();
	}
	
	protected void setDeviceDateTime() throws FMApplicationException {
		// Yes/No confirmation; any answer except Yes returns without contacting the device.
		MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
		mb.setMessage(dialogMsgResource.getMessage("set_device_time_message"));
		int result = mb.open();
		if (result == SWT.YES) {						
			Connex1DataRetrieverImpl dataRetriever = new Connex1DataRetrieverImpl();
			
			// Sends the local clock's current date and time, taken at the moment of the call.
			AOPFactory.getConnex1Proxy(dataRetriever).setDeviceDateAndTime(Calendar.getInstance());
				
			MessageBox successMb = new MessageBox(shell, SWT.ICON_WORKING);
			successMb.setMessage(dialogMsgResource
					.getMessage("DeviceSetDateTimeSuccess"));
			successMb.open();
		}
	}
		
	/**
	 * A null file name does nothing; every failure while parsing or applying values becomes
	 * FMApplicationException with the key IXFileParseError.
	 */
	public void loadFromFile (String fileName) throws FMApplicationException {
		if (fileName != null) {
						
			try {
				Connex1ConfigConverter connex1ConfigConverter = new Connex1ConfigConverter();
				
				// The converter turns the file into a name/value map, which the factory then
				// pushes into the matching widgets.
				Map<String, String> results = connex1ConfigConverter.parseDockConfig(fileName);
				factory.setDeviceValues(results);		
			} catch (Exception e) {
				throw new FMApplicationException("IXFileParseError");
			}
	
		}
	}
	
	/**
	 * Shows the error, then clears, focuses and marks the widget that failed, so that the user
	 * retypes that value.
	 */
	private void handleError(final FMApplicationException e, final LabeledStringTextBoxWidget widget) {
		Display display = shell.getDisplay();
		// syncExec runs the block on the UI thread and waits for it; when called from the UI
		// thread, as validate is, it runs at once.
		display.syncExec(new Runnable() {
			public void run() {
				ApplicationExceptionHandler.handle(shell, e);
				widget.clear();
				widget.setFocus();
				widget.setWarning();
				
				// Error keys containing "Key", such as SecurityKeyNoMatch, also clear the retype
				// box so that both entries are typed again.
				if (e.getKey().contains("Key") && retypeSecurityKeyTextBox!=null) {
					retypeSecurityKeyTextBox.clear();
				}
			}
		});
	}
	
	/**
	 * Builds the alarm file name from the region code. For example, region 2 gives
	 * dataDir/C1Alarms_FR.BWT. A code outside 0 to 9 matches no case and yields
	 * dataDir/C1Alarms_.BWT.
	 */
	public void setValueByRegion (int region) {
		// Requires createContents to have run, because factory and profile1Tab are used at the
		// end.
		String dataDir = Util.getApplicationProperties("config.data.device");
		String defaultFile = dataDir + "/" + "C1Alarms_";
		
		switch(region){
		case REGION_US:
			defaultFile += "US";
			break;
		case REGION_UK:
			defaultFile += "UK";
			break;
		case REGION_FR:
			defaultFile += "FR";
			break;
		case REGION_DE:
			defaultFile += "DE";
			break;
		case REGION_IT:
			defaultFile += "IT";
			break;
		case REGION_ES:
			defaultFile += "ES";
			break;
		case REGION_DU:
			defaultFile += "DU";
			break;
		case REGION_EU:
			defaultFile += "EU";
			break;
		case REGION_CN:
			defaultFile += "CN";
			break;
		case REGION_AU:
			defaultFile += "AU";
			break;
		}
		
		defaultFile += ".BWT";
		
		// The alarm file is read as name/value pairs and applied as defaults, and the same path is
		// handed to the profile tab for its alarms.
		Map<String, String> values = Util.readNVFile(defaultFile, "");
		factory.setDefaultValues(values);
		profile1Tab.setAlarms(defaultFile);
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: subnet mask, security key, SSID,
	 * then location anchor SSID. Each failure is shown before false is returned.
	 */
	protected boolean validate(Map<String, String> values) {
		// The subnet mask is checked only while static IP is selected; with DHCP any mask value
		// passes.
		if(useStaticIPAddressWidget.isSelected()) {
			boolean validSubnetMask = Util.isValidSubnetMask(subnetMaskwidget.getIP());
			if(!validSubnetMask) {
				ApplicationExceptionHandler.handle(shell, new FMApplicationException("InvalidSubnetMask"));
				subnetMaskwidget.setFocus();
				return false;
			}
		}
		
		
		/* Validate Security */
		String securityMode = values.get("SecurityMode");
		String securityKey = securityKeyTextBox.getText();
		String confirmSecurityKey = retypeSecurityKeyTextBox.getText();
		// The mode comes from the values map, but the keys come straight from the text boxes.
		if (!securityMode.equals("0")) {
			// An empty key gives a WEP message for mode "1" and a WPA message for every other mode
			// other than "0".
			if (securityKey.length() == 0) {
				if (securityMode.equals("1")) {
					handleError(new FMApplicationException("SecurityKeyEmptyWEP"), securityKeyTextBox);
				} else {
					handleError(new FMApplicationException("SecurityKeyEmptyWPA"), securityKeyTextBox);
				}
				return false;
			}
			
			// Both entries must be identical, checked before format, so that a mismatch is
			// reported even when the first key is well-formed.
			if (!securityKey.equals(confirmSecurityKey)) {
				handleError(new FMApplicationException("SecurityKeyNoMatch"), securityKeyTextBox);
				return false;
			}
			
			// Mode "1" uses WEP key rules; every other mode other than "0" uses WPA key rules.
			try {
				if(securityMode.equals("1")){
				
					Util.WEPKeyValidate(securityKey);
				}else{
				
					Util.WPAKeyValidate(securityKey);
				}
			} catch (FMApplicationException e) {
				handleError(e, securityKeyTextBox);
				return false;
			}
		}
		
		/* Validate SSID */
		try {
			// Both SSID boxes go through the same check, with the field name passed for the
			// message.
			Util.validateSSID(ssidTextBox.getText(), "SSID");
		} catch (FMApplicationException e) {
			handleError(e, ssidTextBox);
			return false;
		}
		
		try {
			Util.validateSSID(locationAnchorSSIDTextBox.getText(), "LocationAnchorSSID");
		} catch (FMApplicationException e) {
			handleError(e, locationAnchorSSIDTextBox);
			return false;
		}
		
		// True only when every check above passed.
		return true;
	}
		
	/**
	 * Clears the warning colour that handleError sets on the key and SSID boxes; the
	 * save-to-device button calls it before validating.
	 */
	public void reset(){
		securityKeyTextBox.resetBackground();
		retypeSecurityKeyTextBox.resetBackground();
		ssidTextBox.resetBackground();
		locationAnchorSSIDTextBox.resetBackground();
	}
	
}
