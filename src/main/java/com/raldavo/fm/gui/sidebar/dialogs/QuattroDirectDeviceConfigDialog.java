/*
 * Builds and runs a modal SWT window for reading, editing and writing the settings of the device
 * that Devices.AQ identifies, through a proxy obtained from AOPFactory. The editable controls are
 * generated from an XML layout by ConfigBuilder and then linked by cross-field rules in
 * applySpecialSettings, while two rows of buttons call the proxy or open sub-dialogs. Settings
 * flow from the device or a .bwt file into the builders through setNVPValues, and back out through
 * getNVPValues to the device or a file. ATEX compliance values are inverted in both directions,
 * and identity fields are stripped before writing. The save buttons stay disabled until a retrieve
 * or load succeeds, and which buttons are visible depends on SecurityModel's system configuration
 * setting.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.ConfigFileManager;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.device.QuattroFileDownloader;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.device.QuattroVerifyDialog;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.listener.NoneO2LowHighAlarmSwapListener;
import com.raldavo.fm.gui.listener.O2LowHighAlarmSwapListener;
import com.raldavo.fm.gui.tableview.dialogs.DeviceBootloaderDialog;
import com.raldavo.fm.gui.tableview.dialogs.QuattroBlankingConfigDialog;
import com.raldavo.fm.gui.tableview.dialogs.QuattroCalibrationDialog;
import com.raldavo.fm.gui.tableview.dialogs.QuattroRNDOptionsDialog;
import com.raldavo.fm.gui.tableview.dialogs.QuattroSensorTypeDialog;
import com.raldavo.fm.gui.tableview.dialogs.QuattroSerialNumberDialog;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDown;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Extends SWT Dialog only for its parent shell and style; the window the user sees is the separate
 * shell built in createContents.
 */
public class QuattroDirectDeviceConfigDialog extends Dialog {

	Logger log = Logger.getLogger("QuattroDirectDeviceConfigDialog");
 
	protected Object result;
	protected Shell shell;
	
	
	/**
	 * Each path produces one tab and one ConfigBuilder, in this order; tabNames is read with the
	 * same index, so both arrays must stay the same length.
	 */
	private String[] xmlFiles = {
			"com/raldavo/fm/gui/xmlconfig/AQDirectConfigGui.xml", 
			};
	private String tabNames[] = { "user_options" };

	/**
	 * Holds the defaults returned by initConfigGui for the most recently loaded XML file; it is
	 * reassigned on each pass of the loop in createContents.
	 */
	private Map<String, String>              values;
	/**
	 * The last settings map read from the device or a file, after ATEX inversion, then replaced by
	 * whatever the last builder's setNVPValues returned.
	 */
	private Map<String, String>              hiddenValues;

	/**
	 * One builder per XML file, in tab order; several methods read index 0 directly and assume it
	 * holds the main configuration controls.
	 */
	private ArrayList<ConfigBuilder> controls;
	
	public ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	public ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	
	/**
	 * Kept as fields because applySecuritySettings hides or disables them and turnOnSave
	 * re-enables them after they are created.
	 */
	private Button 			resetLogsB;
	private Button 			resetAllB;
	private Button 			saveB;
	private Button 			verifyB;
	private Button 			saveToFileB;	
	private Button 			resetSNB;
	private Button           resetSensorTypeB;
	private Button 			blankingConfigB;
	private Button			RNDOptionsB;
	private Button			GetRANDDLogB;
	private Button			resetMFGModeB;
	/**
	 * Appended directly to a directory property with no separator added, so that property value
	 * must already end with a path separator.
	 */
	private static final String DeviceLogFileName = "Device.log";
	/**
	 * Create the dialog.
	 * @wbp.parser.constructor
	 * @param parent
	 * @param style
	 */

	public QuattroDirectDeviceConfigDialog(Shell parent, int style) {
		// Builds no widgets; all construction is deferred to open, which calls createContents.
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {

		// Must come first, because it creates the shell that every following line reads.
		createContents();
		shell.layout();

		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		// Centers the dialog on the parent, e.g. a parent at x=100 and 1200 wide with a 900-wide
		// dialog gives (1200-900)/2+100 = 250.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		Display display = getParent().getDisplay();
		// Runs the SWT event loop so that open blocks until the shell is disposed, either by the
		// Exit button or by closing the window.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Always returns null; callers cannot learn from the return value what the user did.
		return null;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open, and RESIZE lets the user enlarge it beyond the fixed start size.
		shell = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);
		// The fixed starting size; content taller than the window is reached through the vertical
		// scrollbar of the scrolled composite below.
		shell.setSize(900, 720);
		shell.layout();
		shell.setText(Devices.getText(Devices.AQ) + " " + dialogMsgResource.getMessage("Configuration"));		
		
		// Only vertical scrolling is requested, so wide content is clipped rather than scrolled
		// horizontally.
		ScrolledComposite scrolledComp = new ScrolledComposite(shell, SWT.V_SCROLL);
		ScrollBar verticalBar = scrolledComp.getVerticalBar();
		verticalBar.setIncrement(10);
		scrolledComp.setLayoutData(new GridData(GridData.CENTER, GridData.BEGINNING, true, true));
		Composite topComp = new Composite(scrolledComp, SWT.NONE);
		topComp.setLayout(new GridLayout());			
		CTabFolder deviceFolder = new CTabFolder(topComp, SWT.H_SCROLL | SWT.V_SCROLL);
		deviceFolder.setSimple(false);

		// Both collections are recreated here, so each call starts from an empty list of builders.
		controls = new ArrayList<ConfigBuilder>();
		values = new HashMap<String, String>();
		for (int i = 0; i < xmlFiles.length; i++) {
			// set the parent composite
			Composite userComp = new Composite(deviceFolder, SWT.NONE);
			userComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));

			// add the tab
			CTabItem userTab = new CTabItem(deviceFolder, SWT.NONE);
			// Uses the message key at the same index as the XML file; a shorter tabNames array
			// would throw ArrayIndexOutOfBoundsException.
			userTab.setText(guiMsgResource.getMessage(tabNames[i]));
			userTab.setControl(userComp);

			// Get rid of the spacing between the tab folder border and the children
			// control
			GridLayout gridLayout_1 = new GridLayout();
			gridLayout_1.verticalSpacing = 0;
			gridLayout_1.numColumns = 2;
			userComp.setLayout(gridLayout_1);
			ConfigBuilder xmlConfig = new ConfigBuilder(userComp);

			try {
				// If initConfigGui throws, the exception is logged and values keeps its previous
				// contents (an empty map on the first pass); the builder is still wired and added.
				values = xmlConfig.initConfigGui(xmlFiles[i]);
			} catch ( Exception e )
			{
				log.error("Error: ", e);
			}
			// Listeners are attached to the generated controls before the defaults are pushed in
			// with setNVPValues.
			applySpecialSettings(xmlConfig);
			xmlConfig.setNVPValues(values);
			controls.add(xmlConfig);
		}
		
		// The bottom area stacks two button rows plus a status label in a one-column grid.
		Composite bottomComp = new Composite(shell, SWT.BORDER);
		bottomComp.setLayout(new GridLayout());
		bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Composite bottomComp1 = new Composite(bottomComp, SWT.NONE);
		Composite bottomComp2 = new Composite(bottomComp, SWT.NONE);
		GridLayout bottomGL = new GridLayout();
		// The first row has 5 columns for its 9 buttons, so it wraps into rows of 5 and 4; the
		// second has 10 columns for 8 buttons, so it stays on one line.
		bottomGL.numColumns=5;
		GridLayout bottomGL1 = new GridLayout();
		bottomGL1.numColumns=10;
		bottomComp1.setLayout(bottomGL);
		bottomComp2.setLayout(bottomGL1);
		
		saveB = new Button(bottomComp1, SWT.NONE);				  
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		saveB.setLayoutData(data);
		saveB.setText(dialogMsgResource.getMessage("save_to_device"));
		saveB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Any FMApplicationException from the write is shown through
					// ApplicationExceptionHandler, and the dialog stays open.
					saveToDevice();
				} catch ( FMApplicationException e1 ) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
			
		Button retrieveB = new Button(bottomComp1, SWT.NONE);
		GridData data1 = new GridData();
		data1.grabExcessHorizontalSpace = true;
		data1.horizontalAlignment = GridData.FILL;
		retrieveB.setLayoutData(data1);
		retrieveB.setText(dialogMsgResource.getMessage("retrieve_from_device"));
		retrieveB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				
				try {
					// Reads the settings from the device; if this throws, none of the steps below
					// run, so the save buttons stay in their current state.
					hiddenValues = retrieveData();					
					String sn = hiddenValues.get("serial_number");						
					
					// Only when the device reports exactly this serial number is the user asked to
					// enter one; the dialog's result replaces it.
					if (sn.equals("QA100-000001"))
					{
						sn = new QuattroSerialNumberDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM, sn).open();
					}	
					// Written back unconditionally, so the map always carries the serial number
					// that should be shown.
					hiddenValues.put("serial_number", sn);
					
					for(String key: hiddenValues.keySet())
					{
						// Inverts each ATEX compliance value whose key does not contain "_E": a
						// device value of "0" is shown as "1", and any other value, including "1",
						// is shown as "0".
						if (key.contains("ATEX_performance_compliance") && !key.contains("_E"))
						{					
							String newValue = "";
							if (hiddenValues.get(key).equals("0"))
								newValue = "1";
							else 
								newValue = "0";
							// Replacing the value of an existing key is not a structural change,
							// so updating the map while iterating its keySet does not throw.
							hiddenValues.put(key, newValue);
						} 
					}
					
					// Each builder receives the map returned by the previous one; with a single
					// XML file this is one call.
					for (ConfigBuilder config: controls){
						hiddenValues = config.setNVPValues(hiddenValues);				
					}	
					
					// Enabling save only after a successful read ensures that a write always
					// starts from values that came from the device or a file.
					turnOnSave();
					MessageBox mb = new MessageBox(shell, SWT.OK);
		 			mb.setMessage(dialogMsgResource.getMessage("ReadFromDeviceSuccess"));
		 			mb.open();
		 			
				} catch ( FMApplicationException e1 ) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		
		saveToFileB = new Button(bottomComp1, SWT.NONE);
		GridData data2 = new GridData();
		data2.grabExcessHorizontalSpace = true;
		data2.horizontalAlignment = GridData.FILL;
		saveToFileB.setLayoutData(data2);
		saveToFileB.setText(dialogMsgResource.getMessage("save_to_file"));
		saveToFileB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));	        					
				fd.setFilterExtensions(new String[] {"*.bwt", "*"});					
				// FileDialog.open returns null when the user cancels, and then nothing is written.
				String fileName = fd.open();
				if ( fileName != null )
				{
					// Merges every builder's values; where two builders share a key, the later
					// builder's value wins through putAll.
					HashMap<String, String> nvps = new HashMap<String, String>();
					for (ConfigBuilder config: controls){
						HashMap<String, String> nvp = config.getNVPValues();
						nvps.putAll(nvp);
					}
									
					// This flips each non-_E ATEX compliance value back, "0" to "1" and anything else to
					// "0". Replacing the value of an existing key does not change the HashMap's
					// structure, so this loop does not throw ConcurrentModificationException.
					for (String key : nvps.keySet()) {
						if (key.contains("ATEX_performance_compliance") && !key.contains("_E"))
						{								
							String newValue = "";
							if (nvps.get(key).equals("0"))
							{	newValue = "1"; 
							}
							else 
								newValue = "0";
						
							nvps.put(key, newValue);
						}
					}						
					// Serial number, firmware and hardware versions are kept out of the written
					// file.
					nvps.remove("serial_number");
					nvps.remove("fw_version");
					nvps.remove("hw_version");
					
					ConfigFileManager fileManager = new ConfigFileManager();
					try {
						// The file gets the fixed tag and the inverted map; the success box
						// appears only if putDirectValues does not throw.
						fileManager.putDirectValues(fileName, "NV2AQCD", nvps);
						MessageBox mb = new MessageBox(shell, SWT.OK);
			 			mb.setMessage(dialogMsgResource.getMessage("SaveDeviceSettingToFileSuccess"));
			 			mb.open();
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell, e1);
					}
				}	
			}
		});
		
		
		Button loadFromFileB = new Button(bottomComp1, SWT.NONE);
		GridData data3 = new GridData();
		data3.grabExcessHorizontalSpace = true;
		data3.horizontalAlignment = GridData.FILL;
		loadFromFileB.setLayoutData(data3);
		loadFromFileB.setText(dialogMsgResource.getMessage("load_from_file"));
		loadFromFileB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.load_from_file_title"));						
				fd.setFilterExtensions(new String[] {"*.bwt", "*"});					
				String fileName = fd.open();
				if ( fileName != null )
				{					
					ConfigFileManager fileManager = new ConfigFileManager();
					try {
						for (ConfigBuilder config: controls)
						{
							// The file is read again on each pass, so every builder starts from
							// the full file contents, with the inversion applied once to that
							// fresh map.
							hiddenValues = fileManager.getDeviceValuesFromFile(fileName, Devices.AQ, "2");	
							
							for(String key: hiddenValues.keySet())
							{
								// The same inversion as after a device read, so file values are
								// shown the same way as device values, e.g. a stored "0" is shown
								// as "1".
								if (key.contains("ATEX_performance_compliance") && !key.contains("_E"))
								{					
									String newValue = "";
									if (hiddenValues.get(key).equals("0"))
										newValue = "1";
									else 
										newValue = "0";
									
									hiddenValues.put(key, newValue);
								} 
							}
							
							hiddenValues = config.setNVPValues(hiddenValues);								
						}
												
						// Reached only if every builder loaded without an exception; after that,
						// save to device and save to file become available.
						turnOnSave();
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell,e1);
					}
				}				
			}
		});	
		
			
		Button exitB = new Button(bottomComp1, SWT.NONE);	
		GridData data5 = new GridData();
		data5.grabExcessHorizontalSpace = true;
		data5.horizontalAlignment = GridData.FILL;
		exitB.setLayoutData(data5);
		exitB.setText(dialogMsgResource.getMessage("Exit"));
		exitB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell ends the event loop in open, which then returns null.
				shell.dispose();
			}			
		});
		
		Button setTimeB = new Button(bottomComp1, SWT.NONE);
		GridData data6 = new GridData();
		data6.grabExcessHorizontalSpace = true;
		data6.horizontalAlignment = GridData.FILL;
		setTimeB.setLayoutData(data6);
		setTimeB.setText(dialogMsgResource.getMessage("set_device_time"));
		setTimeB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				
				try {
					// setDeviceDateTime asks for confirmation itself; only the proxy's exception
					// reaches this handler.
					setDeviceDateTime();
				} catch ( FMApplicationException e1 ) {
					ApplicationExceptionHandler.handle(shell,e1);
				}
			}
		});	
		
		Button calibrateB = new Button(bottomComp1, SWT.NONE);
		calibrateB.setText(dialogMsgResource.getMessage("calibrate"));
		GridData data4 = new GridData();
		data4.grabExcessHorizontalSpace = true;
		data4.horizontalAlignment = GridData.FILL;
		calibrateB.setLayoutData(data4);
		calibrateB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the calibration dialog modally over this shell; it takes no settings from
				// this window.
				new QuattroCalibrationDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
			}
		});
		
		Button bootloaderB = new Button(bottomComp1, SWT.NONE);	
		GridData data7 = new GridData();
		data7.grabExcessHorizontalSpace = true;
		data7.horizontalAlignment = GridData.FILL;
		bootloaderB.setLayoutData(data7);
		bootloaderB.setText(dialogMsgResource.getMessage("Bootloader"));
		bootloaderB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The bootloader dialog gets the device's display text so it knows which device it
				// is targeting.
				new DeviceBootloaderDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM, Devices.getText(Devices.AQ)).open();
			}
		});	

		resetLogsB = new Button(bottomComp1, SWT.NONE);
		GridData data9 = new GridData();
		data9.grabExcessHorizontalSpace = true;
		data9.horizontalAlignment = GridData.FILL;
		resetLogsB.setLayoutData(data9);
		resetLogsB.setText(dialogMsgResource.getMessage("reset_logs"));
		resetLogsB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				try {
					// Success is reported inside resetLogs; this handler only routes failures to
					// the exception handler.
					resetLogs();
				}catch ( FMApplicationException e1 ) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		resetAllB = new Button(bottomComp2, SWT.NONE);
		resetAllB.setText(dialogMsgResource.getMessage("reset_all"));		
		resetAllB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				try {
					// A factory-default reset changes the device but not the fields on screen;
					// they only update after Retrieve.
					resetAll();
				} catch ( FMApplicationException e1 ) {
					ApplicationExceptionHandler.handle(shell,e1);
				}
			}
		});
		
		resetSNB = new Button(bottomComp2, SWT.NONE);
		resetSNB.setText("Reset S/N");
		resetSNB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				log.info("Reset S/N");
				try {	
						// The serial dialog is parented to the main window's shell rather than
						// this dialog's shell.
						String sn = new QuattroSerialNumberDialog(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
						HashMap<String, MCConfigComposite> controlMap = controls.get(0).getMcconfigControlMap();
						MCConfigComposite composite = controlMap.get("aq_serial_number");					
						// This only changes the value shown in the serial number control; no
						// device call is made in this handler.
						composite.setNVPValue(sn);
								
					
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		
		
		resetSensorTypeB = new Button(bottomComp2, SWT.NONE);
		resetSensorTypeB.setText("Change Sensor Type");
		resetSensorTypeB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				try {
					new QuattroSensorTypeDialog(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell,e1);
				}
			}
		});
		
		blankingConfigB = new Button(bottomComp2, SWT.NONE);
		blankingConfigB.setText("Blanking Config");
		blankingConfigB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				try {
					new QuattroBlankingConfigDialog(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell,e1);
				}
			}
		});
		
		resetMFGModeB = new Button(bottomComp2, SWT.NONE);
		resetMFGModeB.setText("Reset To Manufacture");
		resetMFGModeB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				log.info("Reset To Manufacture");
				try {					
					HashMap<String, String> commands = new HashMap<String, String>();
					// The single command maps key "A040" to the value 2 converted by
					// Util.getShortInC and then hex-encoded into text.
					commands.put("A040", new String(Hex.encodeHex(Util.getShortInC(2))));					
					QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();
					// Only the command map is sent; both file-related arguments are null.
					AOPFactory.getQuattroProxy(retriever).setFileToDeviceAndSetCommand((byte) -128, null, null, commands);	
					
					MessageBox successMb = new MessageBox(shell, SWT.OK);
					successMb.setMessage("Device has been set to manufacture mode.");
					successMb.open();
					
				} 
				catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell,e1);
				}
			}
		});
		
		
		RNDOptionsB= new Button(bottomComp2, SWT.NONE);
		// In SWT button text a doubled ampersand shows as one literal "&" instead of marking a
		// mnemonic.
		RNDOptionsB.setText("R&&D Options");
		RNDOptionsB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				log.info("R&&D Options");
				try {				
					new QuattroRNDOptionsDialog(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell,e1);
				}
			}
		});
		
		GetRANDDLogB = new Button(bottomComp2, SWT.NONE);
		GetRANDDLogB.setText("Device Log");
		GetRANDDLogB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				String deviceLogFile = Util.getApplicationProperties("database.application.definition.dir") + DeviceLogFileName;
				// A single downloader fetches the device file into deviceLogFile, and the progress
				// dialog tracks it.
				new ProgressBarDialog(shell, "Downloading Device Log", new QuattroFileDownloader[]
						{new QuattroFileDownloader(new QuattroDataRetrieverImpl(), "9003", deviceLogFile )}, true).open();
			}
		});
		
		// Add the verify device button
		verifyB = new Button(bottomComp2, SWT.NONE);
		verifyB.setText(dialogMsgResource.getMessage("VerifyDevice"));
		verifyB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new QuattroVerifyDialog(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
			}
		});
		
		// Created with no text; its 300-pixel indent and end alignment place it at the right of
		// the bottom area.
		Label statusL = new Label(bottomComp, SWT.NONE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.horizontalIndent = 300;
		statusL.setLayoutData(gd);

		// Must run after every button above exists, since it hides or disables them, and after the
		// tab loop, since it reads controls.get(0).
		applySecuritySettings();		
		
		// topComp is packed to its preferred size before it is handed to the scrolled composite,
		// which shows it at that size and scrolls past the visible height.
		topComp.pack();
		scrolledComp.setContent(topComp);
		bottomComp.layout();
		bottomComp1.layout();
		bottomComp2.layout();
	}
	
	/**
	 * Gathers the current field values, inverts the ATEX entries back to device form, strips the
	 * identity fields, writes a temporary config file and then sends the map to the device.
	 */
	protected void saveToDevice() throws FMApplicationException {
		log.info("Save to device");
		HashMap<String, String> nvps = new HashMap<String, String>();
		for (ConfigBuilder config: controls){
			HashMap<String, String> nvp = config.getNVPValues();
			nvps.putAll(nvp);
		}
				
		// The reverse of the inversion applied on read: an on-screen "1" goes to the device as
		// "0", and "0" goes as "1".
		for (String key : nvps.keySet()) {
			if (key.contains("ATEX_performance_compliance") && !key.contains("_E"))
			{	String newValue = "";
				if (nvps.get(key).equals("0"))
					newValue = "1";
				else 
					newValue = "0";
			
				nvps.put(key, newValue);
			} 
		}	
		
		// The device keeps its own serial number and versions; those read-only fields are never
		// sent.
		nvps.remove("serial_number");
		nvps.remove("fw_version");
		nvps.remove("hw_version");
						
		ConfigFileManager fileManager = new ConfigFileManager();					
		// The temporary file is written before the device call, so if setSettingsToDevice throws,
		// the file is already updated and no success box appears.
		fileManager.putDirectValues(ConfigFileManager.tmpCFGfile, "NV2AQCD", nvps);
		
		QuattroDataRetrieverImpl dataRetriever = new QuattroDataRetrieverImpl();
		AOPFactory.getQuattroProxy(dataRetriever).setSettingsToDevice((byte) -128, "9000", nvps);
		MessageBox mb = new MessageBox(shell, SWT.OK);
		mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
		mb.open();			
	}
	
	/**
	 * The success box appears only if the proxy call returns without throwing; failures propagate
	 * to the caller's handler.
	 */
	protected void resetLogs() throws FMApplicationException {
		QuattroDataRetriever dataRetriever = new QuattroDataRetrieverImpl();
		AOPFactory.getQuattroProxy(dataRetriever).resetLogs();
		
		MessageBox successMb = new MessageBox(shell, SWT.OK);
		successMb.setMessage(dialogMsgResource.getMessage("DeviceResetLogsSuccess"));
		successMb.open();
	}
	
	/**
	 * Same pattern as resetLogs: proxy call first, confirmation only after it completes.
	 */
	protected void resetAll() throws FMApplicationException {
		QuattroDataRetriever dataRetriever = new QuattroDataRetrieverImpl();
		AOPFactory.getQuattroProxy(dataRetriever).resetToFactoryDefaults();		

		MessageBox successMb = new MessageBox(shell, SWT.OK);
		successMb.setMessage(dialogMsgResource.getMessage("DeviceResetFactoryDefaultsSuccess"));
		successMb.open();
	}	 

	/**
	 * Returns the proxy's settings map unchanged; the caller applies the serial check and ATEX
	 * inversion.
	 */
	protected Map<String, String> retrieveData() throws FMApplicationException {
		log.info("RetrieveData from device");
		
		QuattroDataRetriever retriever = new QuattroDataRetrieverImpl();
		QuattroDataRetriever quattroProxy = AOPFactory.getQuattroProxy(retriever);
		Map<String, String> userConfiguableSettings  = quattroProxy.getUserConfiguableSettings();
		return userConfiguableSettings;
	}
	
	protected void setDeviceDateTime() throws FMApplicationException {

		log.info("RetrieveData from device");
		
		MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
		mb.setMessage(dialogMsgResource.getMessage("set_device_time_message"));
		// Any result other than YES, including closing the box, leaves the device clock untouched.
		int result = mb.open();

		if ( result == SWT.YES )
		{
			QuattroDataRetrieverImpl dataRetriever = new QuattroDataRetrieverImpl();
			// Calendar.getInstance gives the current time in the default time zone and locale of
			// the machine running this program.
			AOPFactory.getQuattroProxy(dataRetriever).setDeviceDateAndTime(Calendar.getInstance());

			MessageBox successMb = new MessageBox(shell, SWT.OK);
			successMb.setMessage(dialogMsgResource.getMessage("DeviceSetDateTimeSuccess"));
			successMb.open();
		}
	}	

	private void applySecuritySettings() {
		// Assumes the first builder's control map contains all the identifiers below; a missing
		// control would fail at the method calls that follow.
		ConfigBuilder cfgBuilder = controls.get(0);
		ControlHashMap controlMap = cfgBuilder.getControlMap();
		Control snControl = controlMap.get("aq_serial_number");
		Control fwControl = controlMap.get("aq_firmware_version");
		Control hwControl = controlMap.get("aq_hardware_version");
		
		Control startupMessageControl = controlMap.get("aq_testOpts_startMsg");
		GridData data = new GridData();
		// Gives the startup message control a fixed 140x50 area, regardless of what the XML layout
		// asked for.
		data.heightHint = 50;
		data.widthHint = 140;
		startupMessageControl.setLayoutData(data);		
	
		// Identity fields stay read-only; their values change only through a device read or the
		// Reset S/N button.
		snControl.setEnabled(false);
		fwControl.setEnabled(false);
		hwControl.setEnabled(false);
		
		// Setting 0 hides all eight buttons of the second row, setting 3 hides only Verify, and
		// any other value leaves every button visible.
		switch(SecurityModel.getSystemConfigSetting()){
		case 0:
			verifyB.setVisible(false);
			resetAllB.setVisible(false);
			resetSNB.setVisible(false);
			resetSensorTypeB.setVisible(false);
			RNDOptionsB.setVisible(false);
			GetRANDDLogB.setVisible(false);
			blankingConfigB.setVisible(false);
			resetMFGModeB.setVisible(false);					
			break;				
		case 3:
			verifyB.setVisible(false);
			break;
		default:
			break;
		}
		
		// Disabled until turnOnSave runs after a successful retrieve or load.
		saveB.setEnabled(false);
		saveToFileB.setEnabled(false);
	}
	
	
	/**
	 * Attaches the cross-field rules to one builder's generated controls, looking each control up
	 * by its XML identifier and casting it to the widget type the rule needs.
	 */
	private void applySpecialSettings( ConfigBuilder xmlConfig ) {
				
		HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();
		
		// aq_LEL_byVolCH4 
		final MCLabelledCheckBox LELByVolCH4Control = (MCLabelledCheckBox) controlMap.get("aq_LEL_byVolCH4");
		final MCLabelledSpinnerWUnit LELCFControl = (MCLabelledSpinnerWUnit) controlMap.get("aq_LEL_CF");
		final MCLabelledDropDown lelVolConversion = (MCLabelledDropDown) controlMap.get("aq_LEL_volCvt");
		
		// aq_H2S_twaType
		final MCLabelledDropDown h2sTwaType= (MCLabelledDropDown) controlMap.get("aq_H2S_twaType");
		final MCLabelledSpinnerWUnit h2sTwaPeriod = (MCLabelledSpinnerWUnit) controlMap.get("aq_H2S_twa_period");
		h2sTwaType.addChangeListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Choosing the second entry (index 1) fixes the TWA period at 8 and locks its
				// text; any other entry unlocks it but keeps the current value.
				boolean isACGIH = h2sTwaType.getSelectionIndex() == 1;
				if (isACGIH) h2sTwaPeriod.setNVPValue("8");
		        h2sTwaPeriod.setTextEnabled(!isACGIH);
			}
		});;
		
		// aq_CO_twaType
		final MCLabelledDropDown coTwaType = (MCLabelledDropDown) controlMap.get("aq_CO_twaType");
		final MCLabelledSpinnerWUnit coTwaPeriod = (MCLabelledSpinnerWUnit) controlMap.get("aq_CO_twa_period");
		coTwaType.addChangeListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Same rule as for H2S: index 1 forces the CO TWA period to "8" and disables its
				// text.
				boolean isACGIH = coTwaType.getSelectionIndex() == 1;
				if (isACGIH) coTwaPeriod.setNVPValue("8");
		        coTwaPeriod.setTextEnabled(!isACGIH);
			}
		});;
		
		// when LEL by volume CH4 is checked, fix the LEL correction factor at 100
		// and enable the volume conversion drop down
	    LELByVolCH4Control.addEventListener(new EventListener () {
			public void notify(Object data) {
				// When checked, the correction factor is forced to "100" and locked; when
				// unchecked, it is unlocked at its current value and the conversion drop-down is
				// disabled.
				if (LELByVolCH4Control.isSelected()) {
					LELCFControl.setNVPValue("100");
					LELCFControl.setEnabled(false);
					lelVolConversion.setEnabled(true);
				 } else {
					 LELCFControl.setEnabled(true);
					 lelVolConversion.setEnabled(false);
				 }
			}
		});
	    
	    // aq_deviceConf_confidence_beep 
	    addConfidenceBeepListener(controlMap, "aq_deviceConf_confidence_beep", "aq_testOpts_confidenceBeepInterval");
	    addConfidenceBeepListener(controlMap, "aq_deviceConf_IntelliFlash", "aq_testOpts_confidenceFlashInterval");	   
	    
	    // One warning listener per gas for the calibration interval.
	    addCalIntervalListener(controlMap, "H2S");
	    addCalIntervalListener(controlMap, "CO");
	    addCalIntervalListener(controlMap, "O2");
	    addCalIntervalListener(controlMap, "LEL");
	    
	    // The three non-O2 gases share one swap listener type, and O2 uses its own.
	    addNoneO2LowHighAlarmSwapListener(controlMap, "H2S");
	    addNoneO2LowHighAlarmSwapListener(controlMap, "CO");
	    addNoneO2LowHighAlarmSwapListener(controlMap, "LEL");
	    addO2LowHighAlarmSwapListener(controlMap);
	    
	    final MCLabelledSpinnerWUnit spinDatalog = (MCLabelledSpinnerWUnit) controlMap.get("aq_testOpts_datalogInterval");
	    spinDatalog.addFocusListener(new FocusListener (){
			@Override
			public void focusGained(FocusEvent e) {
			}
			@Override
			public void focusLost(FocusEvent e) {
				 // Checked when the field loses focus: values 1 to 4 only warn and are kept, while
				 // 0 and values of 5 or more pass silently.
				 String value = spinDatalog.getNVPValue();
				 try {
					 int iValue = Integer.parseInt(value);
					 if (iValue >= 1 && iValue < 5) {
						 MessageBox mb = new MessageBox(e.display.getActiveShell(), SWT.OK | SWT.ICON_WARNING);
						 mb.setMessage(dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
						 mb.open();
					 }
				 } catch (Exception ee) {
					 log.error(ee.getMessage());
				 }
			}});
	    

	    //ATEX_performance_compliance - check box
	    // CO calGas, lowAlarm and highAlarm spinner
	    String[] gases = {"CO"};
	    // Each gas in the array gets a checkbox listener built from controls named "aq_" + gas +
	    // suffix.
	    for (final String gas : gases) {
	    final MCLabelledCheckBox atexPerformanceCheckBox = (MCLabelledCheckBox)controlMap.get("aq_" + gas + "_ATEX_performance_compliance");
	    final MCLabelledSpinnerWUnit calGas = (MCLabelledSpinnerWUnit)controlMap.get("aq_" + gas + "_calGas");
	    final MCLabelledSpinnerWUnit lowAlarm = (MCLabelledSpinnerWUnit)controlMap.get("aq_" + gas + "_lowAlarm");
	    final MCLabelledSpinnerWUnit highAlarm = (MCLabelledSpinnerWUnit)controlMap.get("aq_" + gas + "_highAlarm");
	    	atexPerformanceCheckBox.addChangeListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					boolean isAtexSelected = atexPerformanceCheckBox.isSelected(); 
					// The calibration gas focus listener is removed and re-added with new numbers
					// on every toggle; for CO it gets 30 and 1000 when checked and 35 and 1000
					// when unchecked, both with the current value.
					if (isAtexSelected) {
						calGas.removeFocusListener();
						if (gas.equalsIgnoreCase("H2S"))
							calGas.addFocusListener(calGas.getNVPValue(), 50, 2000);
						else if (gas.equalsIgnoreCase("CO"))
							calGas.addFocusListener(calGas.getNVPValue(), 30, 1000);
					} else {
						calGas.removeFocusListener();
						if (gas.equalsIgnoreCase("H2S"))
							calGas.addFocusListener(calGas.getNVPValue(), 100, 2000);
						else if (gas.equalsIgnoreCase("CO"))
							calGas.addFocusListener(calGas.getNVPValue(), 35, 1000);
					}
				}
				});
	    	
	    }
	    
	}
	
	/**
	 * True only if latching alarms, forced bump and IntelliFlash are on, stealth mode is off, the
	 * flash interval is "1", and every gas condition holds. A gas passes when its bump interval is
	 * "1" and it is enabled, or when it is disabled. For O2, being disabled counts only while LEL
	 * is enabled, and LEL passes when disabled only while O2 is enabled. So with O2 and LEL both
	 * disabled, both conditions fail. An enabled LEL also needs both alarms other than "0".
	 */
	private boolean isATEXPerformanceCompliant(HashMap<String, MCConfigComposite> controlMap) {
		
		MCLabelledCheckBox latchingAlarm = (MCLabelledCheckBox) controlMap.get("aq_deviceConf_latchingHighAlarms");
		MCLabelledCheckBox stealthMode = (MCLabelledCheckBox) controlMap.get("aq_deviceConf_stealth_mode_enable");
		MCLabelledCheckBox  forceBump = (MCLabelledCheckBox) controlMap.get("aq_deviceConf_forceBump");
		MCLabelledCheckBox  intelliFlash = (MCLabelledCheckBox) controlMap.get("aq_deviceConf_IntelliFlash");
		MCLabelledSpinnerWUnit  intelliFlashInterval = (MCLabelledSpinnerWUnit) controlMap.get("aq_testOpts_confidenceFlashInterval");	
		MCLabelledCheckBox   h2sDisabeld = (MCLabelledCheckBox) controlMap.get("aq_H2S_sensorDisabled");
		MCLabelledCheckBox   lelDisabeld = (MCLabelledCheckBox) controlMap.get("aq_LEL_sensorDisabled");
		MCLabelledCheckBox   coDisabled = (MCLabelledCheckBox) controlMap.get("aq_CO_sensorDisabled");
		MCLabelledCheckBox   o2Disabled = (MCLabelledCheckBox) controlMap.get("aq_O2_sensorDisabled");
		MCLabelledSpinnerWUnit h2sBumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("aq_H2S_bumpInterval");
		MCLabelledSpinnerWUnit coBumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("aq_CO_bumpInterval");
		MCLabelledSpinnerWUnit o2BumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("aq_O2_bumpInterval");
		MCLabelledSpinnerWUnit lelBumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("aq_LEL_bumpInterval");
		MCLabelledSpinnerWUnit lelLowAlarm = (MCLabelledSpinnerWUnit) controlMap.get("aq_LEL_lowAlarm");
		MCLabelledSpinnerWUnit lelHighAlarm = (MCLabelledSpinnerWUnit) controlMap.get("aq_LEL_highAlarm");
		
		boolean latchingOn = latchingAlarm.isSelected();
		boolean stealthOff = !stealthMode.isSelected();
		boolean forceBumpOn = forceBump.isSelected();
		boolean intelliFlashOn	= intelliFlash.isSelected();
		boolean intelliFlashIntervalCondition = intelliFlashInterval.getNVPValue().equals("1");
		// Example: H2S disabled gives true whatever its bump interval is; enabled with bump
		// interval "2" gives false.
		boolean h2sCondition = (h2sBumpInterval.getNVPValue().equals("1")&& !h2sDisabeld.isSelected()) || h2sDisabeld.isSelected();
		boolean  coCondition = (coBumpInterval.getNVPValue().equals("1")&& !coDisabled.isSelected()) || coDisabled.isSelected();
		boolean o2Condition= ((o2BumpInterval.getNVPValue().equals("1")&& !o2Disabled.isSelected()) || (o2Disabled.isSelected() && !lelDisabeld.isSelected()));
		boolean lelCondition = (lelBumpInterval.getNVPValue().equals("1") && !lelLowAlarm.getNVPValue().equals("0") && !lelHighAlarm.getNVPValue().equals("0") && !lelDisabeld.isSelected()) || (!o2Disabled.isSelected() && lelDisabeld.isSelected());
		return latchingOn && stealthOff && forceBumpOn && intelliFlashOn && intelliFlashIntervalCondition && h2sCondition && coCondition && o2Condition && lelCondition;
	
	}
	
	private void addCalIntervalListener(HashMap<String, MCConfigComposite> controlMap, String gas)
	{
		final MCLabelledSpinnerWUnit calIntervalControl = (MCLabelledSpinnerWUnit)controlMap.get("aq_" + gas + "_calInterval");
		calIntervalControl.addFocusListener(new FocusListener(){
			// Starts at "180" and is replaced with the field's value each time it gains focus, so
			// No restores whatever the field held on entry.
			String origianlValue = "180";
			public void focusLost(FocusEvent arg0) {	
				// Once the user has answered Yes, the control stays confirmed and no further
				// warnings are shown for it.
				if (!calIntervalControl.isConfirmed())
				{
					try {					
						int value = Integer.valueOf(calIntervalControl.getNVPValue());
						// Warns for 0 and for 181 to 365; values 1 to 180 and those above 365 pass
						// without a prompt. For example, entering at 90 and typing 200 prompts,
						// and answering No puts 90 back.
						if (value == 0 || (value > 180 && value <= 365))
						{
							// Called from a focus event on the UI thread, so syncExec runs the
							// prompt right away, before focusLost returns.
							Display.getCurrent().syncExec(new Runnable() {
								public void run() {
									MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO);
									box.setMessage(dialogMsgResource.getMessage("CalIntervalWarning"));
									int result = box.open();
									if (result == SWT.NO)
									{
										calIntervalControl.setNVPValue(origianlValue);
										// Returns focus to the field so the user corrects it at
										// once; this focus gain also resets origianlValue to the
										// restored value.
										calIntervalControl.setFocus();
									} else
									{
										calIntervalControl.setConfirmed(true);
									}
								}
							});
						}
					} catch (Exception e )
					{
						// A non-integer entry makes Integer.valueOf throw; it is logged and no
						// prompt is shown.
						log.error("Error: ", e);
					}
				}
			}			
			public void focusGained(FocusEvent arg0) {
				origianlValue = calIntervalControl.getNVPValue();
			}
		});
	}
	
	/**
	 * Both O2 alarm fields get a listener built on the same low/high pair, so leaving either field
	 * triggers the same check.
	 */
	private void addO2LowHighAlarmSwapListener(HashMap<String, MCConfigComposite> controlMap)
	{
		final MCLabelledSpinnerWUnit lowAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("aq_O2_lowAlarm");
		final MCLabelledSpinnerWUnit highAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("aq_O2_highAlarm");
	    
		lowAlarmControl.addFocusListener(new O2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));
		highAlarmControl.addFocusListener(new O2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));
	}
	
	/**
	 * Same wiring as for O2, but with NoneO2LowHighAlarmSwapListener on the gas's low and high
	 * alarm fields.
	 */
	private void addNoneO2LowHighAlarmSwapListener(HashMap<String, MCConfigComposite> controlMap, String gas)
	{
		final MCLabelledSpinnerWUnit lowAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("aq_" + gas + "_lowAlarm");
		final MCLabelledSpinnerWUnit highAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("aq_" + gas + "_highAlarm");
	    
		lowAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));
		highAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));
	}
	/**
	 * The interval spinner's enabled state follows the checkbox on every notify, and turning the
	 * checkbox off disables it without clearing its value.
	 */
	private void addConfidenceBeepListener(HashMap<String, MCConfigComposite> controlMap, String checkboxId, String textBoxId)
	{
		final MCLabelledCheckBox confidenceBeepControl = (MCLabelledCheckBox)controlMap.get(checkboxId);
	    final MCLabelledSpinnerWUnit confidenceBeepIntervalControl = (MCLabelledSpinnerWUnit)controlMap.get(textBoxId);
	    confidenceBeepControl.addEventListener(new EventListener () {
			public void notify(Object data) {
				if (confidenceBeepControl.isSelected()) {
					confidenceBeepIntervalControl.setEnabled(true);
				 } else {
					 confidenceBeepIntervalControl.setEnabled(false);
				 }
			}	    
	    });
	    
	}
	
	/**
	 * The only place where the two save buttons become enabled again after applySecuritySettings
	 * disabled them.
	 */
	private void turnOnSave() {
		saveB.setEnabled(true);
		saveToFileB.setEnabled(true);
	}

	/**
	 * Registers the five-argument focus listener on each gas's low and high alarm fields, passing
	 * a current value and four numbers. The pairs are H2S 0, 2000, 1, 14; CO 0, 1000, 1, 9; O2 0,
	 * 300, 205, 213; and LEL 0, 60, 1, 3.
	 */
	private void applyAlarmLimit(){
		
		ConfigBuilder cfgBuilder = controls.get(0);
		final MCLabelledSpinnerWUnit h2sLowControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_H2S_lowAlarm");
		final MCLabelledSpinnerWUnit h2sHighControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_H2S_highAlarm");
		h2sLowControl.addFocusListener(h2sLowControl.getNVPValue(), 0, 2000, 1, 14);		
		h2sHighControl.addFocusListener(h2sHighControl.getNVPValue(), 0, 2000, 1, 14);
		
		final MCLabelledSpinnerWUnit coLowControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_CO_lowAlarm");
		final MCLabelledSpinnerWUnit coHighControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_CO_highAlarm");
		coLowControl.addFocusListener(coLowControl.getNVPValue(), 0, 1000, 1, 9);		
		coHighControl.addFocusListener(coHighControl.getNVPValue(), 0, 1000, 1, 9);
		
		final MCLabelledSpinnerWUnit o2LowControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_O2_lowAlarm");
		final MCLabelledSpinnerWUnit o2HighControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_O2_highAlarm");
		o2LowControl.addFocusListener(o2LowControl.getNVPValue(), 0, 300, 205, 213);		
		o2HighControl.addFocusListener(o2LowControl.getNVPValue(), 0, 300, 205, 213);
		
		final MCLabelledSpinnerWUnit lelLowControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_LEL_lowAlarm");
		final MCLabelledSpinnerWUnit lelHighControl = (MCLabelledSpinnerWUnit)cfgBuilder.getMcconfigControlMap().get("aq_LEL_highAlarm");
		lelLowControl.addFocusListener(lelLowControl.getNVPValue(), 0, 60, 1, 3);		
		lelHighControl.addFocusListener(lelHighControl.getNVPValue(), 0, 60, 1, 3);
	}
}
