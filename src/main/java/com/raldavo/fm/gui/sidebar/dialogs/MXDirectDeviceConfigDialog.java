/*
 * Runs a modal SWT dialog for editing an MX device's configuration directly over USB. Tabs are
 * built from XML layouts through ConfigBuilder and seeded from a default configuration file. The
 * shared hiddenValues map carries every device value, including those without a widget. Each save,
 * or write to file, overlays the tabs' current values on that map, writes a temporary
 * configuration file and sends it through the MX proxy. Tab builders live in the controls list,
 * and the security-level setting decides both how many tabs exist and which buttons and fields are
 * usable. createContents must fill controls before applySpecialSettings, applySecuritySettings or
 * applyO2Limit run, since each of them reads controls.get(0).
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.ConfigFileManager;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.MXDataRetrieverImpl;
import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.device.MXVerifyDialog;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.tableview.dialogs.BootloaderDialog;
import com.raldavo.fm.gui.tableview.dialogs.MXCalibrationDialog;
import com.raldavo.fm.gui.tableview.dialogs.MXSerialNumberDialog;
import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.gui.xmlconfig.widgets.DeviceConfigLabelledTextBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog whose open() blocks in its own event loop until the shell is disposed, by Exit or
 * by closing the window.
 */
public class MXDirectDeviceConfigDialog extends Dialog {

	protected Object result;
	Logger log = Logger.getLogger("DirectDeviceConfigDialog");
	protected Shell shell;
	/**
	 * Indexed in step with tabNames: entry i builds tab i, so both arrays must keep the same order
	 * and hold at least as many entries as tabs created (one or two).
	 */
	private String xmlFiles[] = { //
			"com/raldavo/fm/gui/xmlconfig/MXDirectConfigGui.xml", //
			"com/raldavo/fm/gui/xmlconfig/MXRNDDirectConfigGui.xml", //
	};
	private String tabNames[] = {"user_options", "RND_tab_name" };
	
	/**
	 * Values read from the default configuration file; hiddenValues starts out as this very map
	 * instance.
	 */
	private Map<String, String> values;
	/**
	 * Complete name/value map for the device, replaced by each setNVPValues return; saves put the
	 * controls' values over it, so keys with no widget still reach the device or file.
	 */
	private Map<String, String> hiddenValues;
	/**
	 * One ConfigBuilder per tab, index 0 being the user options tab and index 1 the second tab
	 * when it exists; several methods reach widgets only through controls.get(0).
	 */
	private ArrayList<ConfigBuilder> controls;
	
	public static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	public static ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	private Button resetLogsB;
	private Button resetAllB;
	private Button resetSNB;
	private Button saveB;
	private Button verifyB;
	private Button saveSome;
	private Button saveToFileB;
	/**
	 * Kept to centre the dialog over the parent's bounds in open().
	 */
	private Control parent;
	

	public MXDirectDeviceConfigDialog(Shell parent, int style) {
		super(parent, style);
		this.parent  = parent;
	}


	/**
	 * Centres on the parent: a parent at x=100 with width 1200 and a 900-wide dialog gives
	 * locationX = (1200-900)/2+100 = 250; the same formula applies vertically.
	 */
	public Object open() {
		createContents();
		shell.layout();

		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));

		shell.open();
		Display display = getParent().getDisplay();
		// Standard SWT loop that dispatches events until Exit or the window close disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// The result field is never returned; callers always get null.
		return null;
	}

	protected void createContents() {
		// APPLICATION_MODAL blocks input to the other windows while the dialog is open.
		shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);
		shell.setSize(900, 675);
		shell.layout();
		
		shell.setText(Devices.getText(Devices.MX) + " " + dialogMsgResource.getMessage("Configuration"));
		
		// Only vertical scrolling is offered; the content composite is packed and attached near
		// the end of createContents, after all tabs and listeners exist.
		ScrolledComposite scrolledComp = new ScrolledComposite(shell, SWT.V_SCROLL);
        final ScrollBar verticalBar = scrolledComp.getVerticalBar();
        verticalBar.setIncrement(10);
        
        scrolledComp.setLayoutData(new GridData(GridData.CENTER, GridData.BEGINNING, true, true));

		Composite topComp = new Composite(scrolledComp, SWT.NONE);
		topComp.setLayout(new GridLayout());
		
		final CTabFolder deviceFolder = new CTabFolder(topComp, SWT.H_SCROLL | SWT.V_SCROLL);
		deviceFolder.setSimple(false);

		controls = new ArrayList<ConfigBuilder>();

		// Load default values
		try {
			// Directory for device data files, read from application properties; the default MX
			// file is expected inside it.
			String dataDir = Util.getApplicationProperties("config.data.device");
			// The separator is a slash appended to the configured directory.
			String defaultFile =  dataDir + "/defaultMXCFG.BWT";
			ConfigFileManager fileManager = new ConfigFileManager();
			
			// If reading fails, the error is only logged and construction continues with whatever
			// values holds.
			values = fileManager.getDeviceValuesFromFile(defaultFile, Devices.MX, "0");
			hiddenValues = values;
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
		}
		
		// Number of tabs to build: setting 1 gives k=2 (user options plus the second layout), any
		// other setting gives k=1 (user options only).
		int k=1;
		int systemConfigSetting = SecurityModel.getSystemConfigSetting(); 
		if (systemConfigSetting == 1) {
			k = 2;
		}
		for (int i = 0; i < k; i++) {
			Composite userComp = new Composite(deviceFolder, SWT.NONE);
			userComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
			
			CTabItem userTab = new CTabItem(deviceFolder, SWT.NONE);
			userTab.setText(guiMsgResource.getMessage(tabNames[i])); 
			userTab.setControl(userComp);
			GridLayout gridLayout_1 = new GridLayout();
			gridLayout_1.verticalSpacing = 0;
			gridLayout_1.numColumns = 2;
			userComp.setLayout(gridLayout_1);
			
			// ConfigBuilder creates the tab's widgets inside userComp from the XML layout; a
			// layout error is logged and the tab is still added.
			ConfigBuilder xmlConfig = new ConfigBuilder(userComp);
			try {
				xmlConfig.initConfigGui(xmlFiles[i]);
			} catch (Exception e) {
				log.error("Error: ", e);
			}
			// The map returned here becomes hiddenValues, so the second tab is filled from the
			// result of the first.
			hiddenValues = xmlConfig.setNVPValues(hiddenValues);
			controls.add(xmlConfig);
		}

		// Button area with two rows: bottomComp1 holds the main file/device actions in five
		// columns, bottomComp2 the device maintenance actions in eight.
		Composite bottomComp = new Composite(shell, SWT.BORDER);
		bottomComp.setLayout(new GridLayout());
		bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Composite bottomComp1 = new Composite(bottomComp, SWT.NONE);
		
		Composite bottomComp2 = new Composite(bottomComp, SWT.NONE);

		GridLayout bottomGL = new GridLayout();
		bottomGL.numColumns = 5;

		GridLayout bottomGL1 = new GridLayout();
		bottomGL1.numColumns = 8;

		bottomComp1.setLayout(bottomGL);
		bottomComp2.setLayout(bottomGL1);

		saveB = new Button(bottomComp1, SWT.NONE);
		saveB.setText(dialogMsgResource.getMessage("save_to_device"));
		// BusyIndicator runs the save synchronously on the UI thread while showing a busy cursor;
		// failures go to the shared exception handler with this shell.
		saveB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				BusyIndicator.showWhile(e.display, new Runnable() {
					public void run() {
						try {
							saveToDevice();
						} catch (FMApplicationException e1) {
							ApplicationExceptionHandler.handle(shell, e1);
						}
					}
				});
			}
		});

		Button retrieveB = new Button(bottomComp1, SWT.NONE);
		retrieveB.setText(dialogMsgResource.getMessage("retrieve_from_device"));
		retrieveB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				BusyIndicator.showWhile(e.display, new Runnable() {
					public void run() {
						try {
							// Device values replace hiddenValues entirely, so values loaded
							// earlier from a file are dropped here.
							hiddenValues = retrieveData();
							System.out.println("Retrieved: " + hiddenValues.toString());
							String sn = hiddenValues.get("serial_number");
							
							int systemConfigSetting = SecurityModel.getSystemConfigSetting();
							// A serial number equal to this literal prompts for a new one only
							// under security settings 0 and 3; whatever the dialog returns is
							// stored as the serial.
							if (sn.equals("MA107-000000") &&
									(systemConfigSetting == 0 ||
											systemConfigSetting == 3)) {
								MXSerialNumberDialog snDialog = new MXSerialNumberDialog
										(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, hiddenValues.get("memory_version"));
								sn = snDialog.open();
							}
							hiddenValues.put("serial_number", sn);

							// Pushes the device values into every tab in list order, each call's
							// result feeding the next.
							for (ConfigBuilder config : controls) {
								hiddenValues = config.setNVPValues(hiddenValues);
							}
							
							// The date/time field exists only on the second tab, which is built
							// only for setting 1; its text comes from a separate read of the
							// device clock.
							if (controls.size()>1) {
								ConfigBuilder config = controls.get(1); 
								Control dateTimeControl = config.getMcconfigControlMap().get("mx_date_time");
								if(dateTimeControl != null) {
									((DeviceConfigLabelledTextBox)dateTimeControl).setNVPValue(getDateTime());
								}
							}
							
							// Called after the fields are filled so the O2 widget's listener
							// receives the newly loaded value.
							applyO2Limit();
							
							// Enables save to device, save to file and reset S/N once data is in
							// the fields.
							turnOnSave();
							MessageBox mb = new MessageBox(shell, SWT.OK);
							mb.setMessage(dialogMsgResource.getMessage("ReadFromDeviceSuccess"));
							mb.open();
						} catch (FMApplicationException e1) {
							ApplicationExceptionHandler.handle(shell, e1);
						}
					}
				});
			}
		});

		saveToFileB = new Button(bottomComp1, SWT.NONE);
		saveToFileB.setText(dialogMsgResource.getMessage("save_to_file"));
		saveToFileB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.save_to_file_title"));				
				fd.setFilterExtensions(new String[] {"*.bwt", "*"});
				String fileName = fd.open();
				
				if (fileName != null) {
					// hiddenValues is copied first and each tab's values are put over it, so a key
					// present in both takes the tab's value.
					HashMap<String, String> nvps = new HashMap<String, String>();
					nvps.putAll(hiddenValues);
					
					for (ConfigBuilder config : controls) {
						HashMap<String, String> nvp = config.getNVPValues();
						nvps.putAll(nvp);
					}
					
					ConfigFileManager fileManager = new ConfigFileManager();
					try {
						// The same adjustment as saveToDevice is applied before writing, under the
						// same file tag.
						Util.adjustMaxXTBaselineBlankingMax(nvps);
						fileManager.putDirectValues(fileName, "NV2MXCD", nvps);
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
		loadFromFileB.setText(dialogMsgResource.getMessage("load_from_file"));
		loadFromFileB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setText(dialogMsgResource.getMessage("DirectDeviceConfig.load_from_file_title"));
				fd.setFilterExtensions(new String[] {"*.bwt", "*"});
				String fileName = fd.open();
				
				if (fileName != null) {
					ConfigFileManager fileManager = new ConfigFileManager();
					try {
						for (ConfigBuilder config : controls) {
							
							// The file is re-read for every tab, so each ConfigBuilder starts from
							// the file's values; hiddenValues ends up as the map returned by the
							// last tab.
							hiddenValues = fileManager.getDeviceValuesFromFile(fileName, Devices.MX, "0");
							hiddenValues.replace("serial_number", "");	// clear the serial number if present
							
							hiddenValues = config.setNVPValues(hiddenValues);
						}
						applyO2Limit();
						turnOnSave();
						
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell, e1);
					}
				}
			}
		});

		Button exitB = new Button(bottomComp1, SWT.NONE);
		exitB.setText(dialogMsgResource.getMessage("Exit"));
		exitB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Disposing the shell ends the event loop in open().
				shell.dispose();
			}
		});

		Button setTimeB = new Button(bottomComp2, SWT.NONE);
		setTimeB.setText(dialogMsgResource.getMessage("set_device_time"));
		setTimeB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					// Asks for confirmation first; nothing is sent if the user answers No.
					setDeviceDateTime();

				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});

		Button calibrateB = new Button(bottomComp2, SWT.NONE);
		calibrateB.setText(dialogMsgResource.getMessage("calibrate"));
		calibrateB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				openCalibrate();
			}
		});
		
		Button bootloaderB = new Button(bottomComp2, SWT.NONE);
		bootloaderB.setText(dialogMsgResource.getMessage("Bootloader"));
		bootloaderB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				openBootloader();
			}
		});


		resetLogsB = new Button(bottomComp2, SWT.NONE);
		resetLogsB.setText(dialogMsgResource.getMessage("reset_logs"));
		resetLogsB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					resetLogs();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});

		resetAllB = new Button(bottomComp2, SWT.NONE);
		resetAllB.setText(dialogMsgResource.getMessage("reset_all"));
		resetAllB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					resetAll();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});

		resetSNB = new Button(bottomComp2, SWT.NONE);
		resetSNB.setText("Reset S/N");
		resetSNB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
					openResetSN();
			}
		});
		
		
		saveSome = new Button(bottomComp2, SWT.NONE);
		saveSome.setText(dialogMsgResource.getMessage("save_most_to_device"));
		saveSome.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				try {
					saveSomeToDevice();
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});

		
		verifyB = new Button(bottomComp2, SWT.NONE);
		verifyB.setText(dialogMsgResource.getMessage("VerifyDevice"));
		verifyB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				MXVerifyDialog verifyDialog = new MXVerifyDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				verifyDialog.open();
			}
		});
		
		// Order matters: listeners are attached before packing, and security settings run last so
		// they can disable fields and hide buttons that already exist.
		applySpecialSettings();
		topComp.pack();
		scrolledComp.setContent(topComp);		
		
		applySecuritySettings();
	}

	
	/**
	 * Saves everything except a few device-specific values. Reads the device first, overlays the
	 * tabs on hiddenValues, then restores the device's own serial number, pump duty and three LEL
	 * zero-temperature compensation values. The result goes to the shared temporary file and is
	 * sent with flag false. Unlike saveToDevice, no memory-version check and no success message.
	 */
	protected void saveSomeToDevice() throws FMApplicationException {
		 Map<String, String> deviceData = retrieveData();
		 
		 HashMap<String, String> nvps = new HashMap<String, String>();
			nvps.putAll(hiddenValues);
			
			for (ConfigBuilder config : controls) {
				HashMap<String, String> nvp = config.getNVPValues();
				nvps.putAll(nvp);
			}
			nvps.put("serial_number", deviceData.get("serial_number"));
			nvps.put("pump_duty", deviceData.get("pump_duty"));
			nvps.put("LEL_zero_temp_comp0", deviceData.get("LEL_zero_temp_comp0"));
			nvps.put("LEL_zero_temp_comp1", deviceData.get("LEL_zero_temp_comp1"));
			nvps.put("LEL_zero_temp_comp2", deviceData.get("LEL_zero_temp_comp2"));
			
			ConfigFileManager fileManager = new ConfigFileManager();
			// The same temporary file path is used by saveToDevice, so the last send overwrites
			// it.
			fileManager.putDirectValues(ConfigFileManager.tmpCFGfile, "NV2MXCD", nvps);
			
			// Send to Device
			MXDataRetrieverImpl connector = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
			AOPFactory.getMXProxy(connector).sendDataToMXDevice(ConfigFileManager.tmpCFGfile, false);		
	}
	
	/**
	 * Full save: overlays the tabs on hiddenValues, forces fixed H2S and CO sensor maxima and
	 * removes the serial number, then reads the device. It throws WrongMemoryVersion if the edited
	 * map and the device disagree on memory_version. The edited values are put over the device's
	 * map, so device keys the dialog lacks keep the device's values. The result is sent with flag
	 * true.
	 */
	protected void saveToDevice() throws FMApplicationException {
		log.info("SaveToDevice");
		HashMap<String, String> nvps = new HashMap<String, String>();
		nvps.putAll(hiddenValues);
		
		for (ConfigBuilder config : controls) {
			HashMap<String, String> nvp = config.getNVPValues();
			nvps.putAll(nvp);
			// Set inside the loop, so these fixed maxima override any value the tabs supply.
			nvps.put("H2S_sensor_max", "2000");
			nvps.put("CO_sensor_max", "10000");
			// Removing the serial here means the device's own serial, from retrieveData, survives
			// the later putAll.
			nvps.remove("serial_number");
		}

		System.out.println("Before: " + nvps.toString());
		Map<String, String> retrieveData = retrieveData();
		System.out.println("Retrieved: " + retrieveData.toString());

		if (!nvps.get("memory_version").equals(retrieveData.get("memory_version"))) {
			throw new FMApplicationException("WrongMemoryVersion");
		}

		ConfigFileManager fileManager = new ConfigFileManager();
			
			Util.adjustMaxXTBaselineBlankingMax(nvps);
			// Device data is the base and edited values win: a key in both takes the dialog's
			// value, a key only on the device keeps it.
			retrieveData.putAll(nvps);
			System.out.println("After:" + retrieveData.toString());
			fileManager.putDirectValues(ConfigFileManager.tmpCFGfile, "NV2MXCD", retrieveData );
		
		// Send to Device
		MXDataRetrieverImpl connector = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
		AOPFactory.getMXProxy(connector).sendDataToMXDevice(ConfigFileManager.tmpCFGfile, true);
		MessageBox mb = new MessageBox(shell, SWT.OK);
		mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
		mb.open();		
	}

	/**
	 * Throws SerailNumberInvalid when checkMX(false) rejects the given serial.
	 */
	private void serialNumberCheck(String sn) throws FMApplicationException{
		if (!new SerialNumberCheck(sn).checkMX(false)) {
			throw new FMApplicationException("SerailNumberInvalid");
		}
	}

	/**
	 * Each device action builds a fresh connector over the USB JNI layer and calls the device
	 * through the AOP proxy.
	 */
	protected void resetLogs() throws FMApplicationException {
		MXDataRetrieverImpl connector = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
		AOPFactory.getMXProxy(connector).resetLogs();		
	}

	protected void resetAll() throws FMApplicationException {
		MXDataRetrieverImpl connector = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
		AOPFactory.getMXProxy(connector).resetAll();		
	}


	/**
	 * Shared device read used by the retrieve button, saveToDevice and saveSomeToDevice.
	 */
	protected Map<String, String> retrieveData() throws FMApplicationException {
		log.info("RetrieveData");
		MXDataRetrieverImpl connector = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
		return AOPFactory.getMXProxy(connector).retrieveDataFromDevice();
	}
	
	protected void openBootloader() {
		BootloaderDialog bootloaderDialog = new BootloaderDialog(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		bootloaderDialog.open();
	}

	protected void openCalibrate() {
		MXCalibrationDialog calibrationDialog = new MXCalibrationDialog(shell,  SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		calibrationDialog.open();
	}
	
	/**
	 * Opens the serial dialog in override mode. A non-null result other than the literal only
	 * updates the first tab's serial field. Neither hiddenValues nor the device changes until a
	 * save.
	 */
	protected void openResetSN() {
		MXSerialNumberDialog SNdialog = new MXSerialNumberDialog
				(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, hiddenValues.get("memory_version"));
		SNdialog.overRideExistingSN(true);
		String sn = SNdialog.open();
		if (sn != null && ! sn.equals("MA107-000000")) {
			ConfigBuilder cfgBuilder = controls.get(0);
			Map<String, MCConfigComposite> controlMap = cfgBuilder.getMcconfigControlMap();
			MCConfigComposite snControl = controlMap.get("mx_serial_number"); 
			snControl.setNVPValue(sn);
		}
	}

	/**
	 * Sets the device clock to the computer's current local time at the moment Yes is pressed.
	 */
	protected void setDeviceDateTime() throws FMApplicationException {
		MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
		mb.setMessage(dialogMsgResource.getMessage("set_device_time_message"));

		int result = mb.open();
		if (result == SWT.YES) {
			MXDataRetrieverImpl connector = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
			AOPFactory.getMXProxy(connector).setDeviceDateAndTime(Calendar.getInstance());
			
			MessageBox successMb = new MessageBox(shell, SWT.OK);
			successMb.setMessage(dialogMsgResource.getMessage("DeviceSetDateTimeSuccess"));
			successMb.open();
		} 
	}
	
	/**
	 * Firmware and hardware fields start disabled. Setting 1 re-enables hardware. Setting 0
	 * disables the serial field and hides verify, reset all, reset S/N and save most. Setting 3
	 * disables the serial field and hides verify and save most. Any other value leaves the
	 * defaults. Hidden buttons keep their grid cells because no exclude is set.
	 */
	private void applySecuritySettings() {
		ConfigBuilder cfgBuilder = controls.get(0);
		ControlHashMap controlMap = cfgBuilder.getControlMap();
		Control snControl = controlMap.get("mx_serial_number");
		Control fwControl = controlMap.get("mx_firmware_version");
		Control hwControl = controlMap.get("mx_hardware_version");

		fwControl.setEnabled(false);
		hwControl.setEnabled(false);

		switch (SecurityModel.getSystemConfigSetting()) {

		case 0:
			snControl.setEnabled(false);
			verifyB.setVisible(false);
			resetAllB.setVisible(false);
			resetSNB.setVisible(false);
			saveSome.setVisible(false);
			break;
		case 1:
			hwControl.setEnabled(true);
			break;
		case 3:
			snControl.setEnabled(false);
			verifyB.setVisible(false);
			saveSome.setVisible(false);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Attaches the O2 calibration gas widget's focus check, passing its current value and fixed
	 * bounds. It is called after each load or retrieve so the listener starts from the value then
	 * shown.
	 */
	private void applyO2Limit() {
		ConfigBuilder cfgBuilder = controls.get(0);
		MCLabelledSpinnerWUnit o2Control = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("mx_O2_calGas");
		o2Control.addFocusListener(o2Control.getNVPValue(), 0, 300, 203, 215);

	}

	/**
	 * Returns null when the device reports no date; otherwise the date is formatted by
	 * Util.getDateString.
	 */
	private String getDateTime() throws FMApplicationException {
		String date = null;
		MXDataRetrieverImpl connector = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
		Date deviceDateAndTime = AOPFactory.getMXProxy(connector).getDeviceDateAndTime();
		if (deviceDateAndTime != null) {
			date = Util.getDateString(deviceDateAndTime);
		}
		return date;
	}

	/**
	 * Keeps the spinner's enabled state matching the checkbox on each checkbox notification. No
	 * initial sync is done here, so the first state comes from the widgets as built.
	 */
	private void addEnableListener(HashMap<String, MCConfigComposite> controlMap, String checkboxId,
			final String textBoxId) {
		final MCLabelledCheckBox confidenceBeepControl = (MCLabelledCheckBox) controlMap.get(checkboxId);
		final MCLabelledSpinnerWUnit confidenceBeepIntervalControl = (MCLabelledSpinnerWUnit) controlMap.get(textBoxId);

		confidenceBeepControl.addEventListener(new EventListener() {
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
	 * Wires rules between widgets on the first tab. Ticking LEL by volume CH4 forces the
	 * correction factor to 100 and locks it, and unticking unlocks it without restoring the old
	 * value. The intelliFlash interval follows its checkbox. Leaving the datalog interval field
	 * warns about small values.
	 */
	private void applySpecialSettings() {
		ConfigBuilder cfgBuilder = controls.get(0);
		HashMap<String, MCConfigComposite> controlMap = cfgBuilder.getMcconfigControlMap();

		final MCLabelledCheckBox LELByVolCH4Control = (MCLabelledCheckBox) controlMap.get("mx_LEL_byVolCH4");
		final MCLabelledSpinnerWUnit LELCFControl = (MCLabelledSpinnerWUnit) controlMap.get("mx_LEL_CF");
		LELByVolCH4Control.addChangeListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				if (LELByVolCH4Control.getNVPValue().equals("1")) {
					LELCFControl.setNVPValue("100");
					LELCFControl.setEnabled(false);
				} else {
					LELCFControl.setEnabled(true);
				}
			};
		});

		MCLabelledCheckBox ATEX = (MCLabelledCheckBox) controlMap.get("mx_ATEX_performance_compliance");

		MCLabelledCheckBox latchingAlarms = (MCLabelledCheckBox) controlMap.get("mx_deviceConf_latchingAlarms");
		MCLabelledCheckBox forceBump = (MCLabelledCheckBox) controlMap.get("mx_deviceConf_forceBump");
		MCLabelledSpinnerWUnit h2sBumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("mx_H2S_bumpInterval");
		MCLabelledSpinnerWUnit coBumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("mx_CO_bumpInterval");
		MCLabelledSpinnerWUnit o2BumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("mx_O2_bumpInterval");
		MCLabelledSpinnerWUnit lelBumpInterval = (MCLabelledSpinnerWUnit) controlMap.get("mx_LEL_bumpInterval");

		addEnableListener(controlMap, "mx_deviceConf_IntelliFlash", "mx_testOpts_intelliFlashInterval");

		final MCLabelledSpinnerWUnit spinDatalog = (MCLabelledSpinnerWUnit) controlMap.get("mx_testOpts_datalogInterval");
		spinDatalog.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				String value = spinDatalog.getNVPValue();
				try {
					int iValue = Integer.parseInt(value);
					// Warns for 1 to 4, so 3 warns while 0 and 5 do not. A non-numeric value is
					// only logged, and the value is never changed here.
					if (iValue >= 1 && iValue < 5) {
						MessageBox mb = new MessageBox(e.display.getActiveShell(), SWT.ICON_WARNING | SWT.OK);
						mb.setMessage(dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
						mb.open();
					}
				} catch (Exception ee) {
					log.error(ee.getMessage());
				
				}
			}

		});

	}

	/**
	 * Enables save to device, save to file and reset S/N once data has been loaded or retrieved.
	 */
	private void turnOnSave() {
		 saveB.setEnabled(true);
		 saveToFileB.setEnabled(true);
		 resetSNB.setEnabled(true);
		
	}

}
