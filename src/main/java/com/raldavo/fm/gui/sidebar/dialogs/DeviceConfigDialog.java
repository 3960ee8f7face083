package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.listener.NoneO2LowHighAlarmSwapListener;
import com.raldavo.fm.gui.listener.O2LowHighAlarmSwapListener;
import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.gui.xmlconfig.widgets.IMCUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBoxUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDown;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDownUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledRadio;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledRadioInlineUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitUpdateable;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the dialog for configuration devices
 */
public class DeviceConfigDialog extends Dialog {

	Logger log = Logger.getLogger("DeviceConfigDialog");
	
	/**
	 * Contains the result of the dialog's processing. This is returned to the caller.
	 */
	protected Object result;

	/**
	 * The shell of this dialog window
	 */
	protected Shell shell;

	/**
	 * Used to determine which tab was shown last while the Device Configuratino dlog was open
	 */
	private final String lastTabProperty = "DeviceConfigDialog.tab";

	/**
	 * This is the template to use for looking up the configuration UI file. The "*" is replaced with the devices short text (e.g. AB, TX)
	 */
	private String xmlFileTmpl = "com/raldavo/fm/gui/xmlconfig/*ConfigGui.xml";

	/**
	 * The "values" for the configuration UI fields (elements) from the FDC file. This is orginanized by
	 * device short text (e.g. AB, MC, etc) first and then by field (element) short name then to the value from
	 * the file
	 */
	private Map<String,Map<String,String>> values;

	/**
	 * For the values that are "hidden" (e.g. not displayed in the configuration UI) but are
	 * still part of the FDC file, this is where they are kept. They are kept organized by device type first then by field short name.
	 */
	private Map<Integer, Map<String, String>> hiddenValues;	
	
	/**
	 * The name of the FDC file the values have come from
	 */
	private String fileName;
	
	/**
	 * The type of FDC file the values have come from
	 */
	private int fileType;
	private CTabFolder deviceFolder;
	
	
	/**
	 * The list of device types that need configuration
	 */
	int [] configDevTypes = {Devices.AQ, Devices.MX, Devices.MC, Devices.M5, Devices.MI, Devices.AX};
	List<ConfigBuilder> xmlConfigs;
	public static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * Create the dialog
	 * 
	 * @param parent
	 *            The instrument selected shell
	 * @param style
	 * @param fileName
	 *            The name of the FDC file the values came from
	 * @param fileType
	 *            The type of values (debrief, file, or default)
	 * @param values
	 *            The values from the FDC file organized by device type then
	 *            field name then the value
	 */
	public DeviceConfigDialog(Shell parent, int style, String fileName, int fileType, Map<String, Map<String, String>> values) {
		super(parent, style);
		this.values = values;
		this.fileType = fileType;
		this.fileName = fileName;
	}

	/**
	 * Create the dialog
	 * 
	 * @param parent
	 * @param style
	 */
	public DeviceConfigDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog
	 * 
	 * @return the result
	 */
	public Object open() {

		// Setup the UI
		createContents();

		// Calculate where to put the dialog on the screen
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));

		// Show the dialog
		shell.open();
		shell.layout();

		// When the user closes the dialog, save some info to the property file
		// that will allow the next start to begin where they left off
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {

				// Save which part of the tab the user was in
				Util.saveMemoryProperty(lastTabProperty, deviceFolder
						.getSelectionIndex()
						+ "");
			}
		});

		// Start the event loop
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {

		// Create the top level UI (Shell). It looks like a standard popup window with the close button and the given title
		// at the top
		shell = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM
				| SWT.RESIZE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);
		shell.layout();
		shell.setText(dialogMsgResource.getMessage("DeviceConfiguration"));

		// Now create the ScrolledComposite within the shell. This allows for the device config tabs to be larger than what will fit within the
		// top level shell and the user can scroll with the mouse.
		ScrolledComposite scrolledComp = new ScrolledComposite(shell, SWT.V_SCROLL);
		ScrollBar verticalBar = scrolledComp.getVerticalBar();
		verticalBar.setIncrement(10);
		GridData compGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrolledComp.setLayoutData(compGridData);
		
		// Create the composite within the ScrolledComposite
		Composite topComp = new Composite(scrolledComp, SWT.NONE);
		topComp.setLayoutData(compGridData);
		topComp.setLayout(new GridLayout());

		// And now create the Tab folder that contains the tabs for the different configuration devices
		deviceFolder = new CTabFolder(topComp, SWT.H_SCROLL | SWT.V_SCROLL);
		deviceFolder.setSimple(false);

		// For each configuration devices create a tab
		xmlConfigs = new ArrayList<ConfigBuilder>();
		hiddenValues = new HashMap<Integer, Map<String,String>>();
		for (int deviceType : configDevTypes) {

			// First create the tab
			CTabItem devTab = new CTabItem(deviceFolder, SWT.NONE);
			if (deviceType == Devices.MC)
				devTab.setText(Devices.getText(deviceType));
			else
				devTab.setText(Devices.getText(deviceType));

			// Create a composite for this tab
			Composite comp = new Composite(deviceFolder, SWT.NONE);
			comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout gridLayout_1 = new GridLayout();
			gridLayout_1.verticalSpacing = 0;
			gridLayout_1.numColumns = 2;
			comp.setLayout(gridLayout_1);
			
			// First create the XML builder that will live the set configuration UI
			// elements into the tab when built.
			ConfigBuilder xmlConfig = new ConfigBuilder(comp);

			// Now load the configuration definitions from the XML file so the builder
			// can build the UI.
			String xmlFile;
			String customization = Util.getCustomization();
			if (deviceType == Devices.AQ  && customization.equals("1"))
				xmlFile = "com/raldavo/fm/gui/xmlconfig/AQConfigGui_BT.xml";
			else
				xmlFile = xmlFileTmpl.replace("*", Devices.getShortText(deviceType));
			try {
				
				// Now load the initial values for all configurable fields (elements) for this type of
				// device. This will be from the default values of the configuration definition.
				HashMap<String,String> defaultValues = xmlConfig.initConfigGui(xmlFile);

				// Now get from the map of configuration values from the FDC file the nvp's for
				// this type of device.
				Map<String, String> deviceConfigValues = values.get(Devices.getShortText(deviceType));
				if (deviceConfigValues == null)
					deviceConfigValues = new HashMap<String,String>();

				// Then add them to the nvp's we got from the defaults. This will
				// overwrite those elements with values loaded from the FDC file
				defaultValues.putAll(deviceConfigValues);
				defaultValues.put("CLO2_low_alarm", "10");
				defaultValues.put("O3_low_alarm", "10");
				defaultValues.put("O3_high_alarm", "20");
				
				// Now take the nvp's and ask the builder to set the GUI from them
				hiddenValues.put(deviceType, xmlConfig.setNVPValues(defaultValues));

				// Some of the config UI fields need to do additional things to be setup
				// than just setting the value of them. Now that the UI has been built from the
				// XML definition, call a method to do that.
				applySpecialSettings(deviceType, xmlConfig);	
				
				// Now add the configuration UI that is managed by the builder to the tab
				devTab.setControl(comp);
				
				// Keep a list of the builders so we can retrieve the values later
				xmlConfigs.add(xmlConfig);
			} catch (Exception e) {
				log.error("Error: ", e);
				xmlConfigs.add(null);
			}
		}

		// Set the tab to the last tab they were on when the dialog was opened previously
		int lastTab = Util.getMemoryIntegerProperty(lastTabProperty, 0,
				deviceFolder.getItemCount() - 1);
		deviceFolder.setSelection(lastTab);
		
		// First create our composite that lives at the bottom of the top
		// level UI and will contain the buttons
		Composite bottomComp = new Composite(shell, SWT.BORDER);
		bottomComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout bottomGL = new GridLayout();
		bottomGL.numColumns = 3;
		bottomComp.setLayout(bottomGL);

		// Now create the actual button that will be used to save changes made
		Button saveB = new Button(bottomComp, SWT.NONE);
		saveB.setText(dialogMsgResource.getMessage("Save"));
		saveB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// When they click save, get the values from the configuration panels
				//and then pop the save configuration files values page. 
				try {
					
					// Load the values from the configuration panels into the
					// values map. For each configuration device type, do them all 
					//so they can all be shown and go back and view them
					for (int idx = 0; idx < configDevTypes.length; idx++) {
						if (xmlConfigs.get(idx) == null)
							continue;

						// Get the values from the configuration UI fields into a map
						checkUpdatable(configDevTypes[idx], xmlConfigs.get(idx));
						HashMap<String,String> allValues = xmlConfigs.get(idx).getNVPValues();
						allValues.putAll(hiddenValues.get(configDevTypes[idx]));
						values.put(Devices.getShortText(configDevTypes[idx]), allValues);
					}

					// Now show the "save your values" dialog
					new DeviceConfigFileSelectDialog(shell, SWT.APPLICATION_MODAL, values, fileType, fileName).open();
				} catch (FMApplicationException e1) {
					log.error("Error: ", e1);
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					mb.setMessage(String.valueOf(e1.getMessage()));
					mb.open();
				}
			}
		});
		Button ExitB = new Button(bottomComp, SWT.NONE);
		ExitB.setText(dialogMsgResource.getMessage("Exit"));

		// Just dispose the shell if they exit the dialog
		ExitB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Save which part of the tab the user was in
				Util.saveMemoryProperty(lastTabProperty, deviceFolder
						.getSelectionIndex()
						+ "");
				shell.dispose();
			}
		});
		Label statusL = new Label(bottomComp, SWT.NONE);

		// Depending on the file type, set the "Configured from xxx" text at the bottom of the dialog
		if (fileType == DeviceConfigFileSelectDialog.SELECT_DF)
			statusL.setText(dialogMsgResource.getMessage("Configuration_file_from_defaults"));
		else if (fileType == DeviceConfigFileSelectDialog.SELECT_F)
			statusL.setText(dialogMsgResource.getMessage("Configuration_file") + fileName);
		else if (fileType == DeviceConfigFileSelectDialog.SELECT_MD)
			statusL.setText(dialogMsgResource.getMessage("Configuration_file_from_dock") + fileName);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.horizontalIndent = 300;
		statusL.setLayoutData(gd);
		
		// Tell the scrolled composite what it will have to scroll
		topComp.pack();
		scrolledComp.setContent(topComp);
	}
	
	/**
	 * This method is called after a builder has finished building the UI from an XML file.
	 * So if there was some special things needed for a specific device type, we can find 
	 * the fields we need here and do those things that are specific to the device type 
	 * @param deviceType The device type the UI is being built for (e.g. AB)
	 * @param xmlConfig The ConfigBuilder that contains the UI that was built
	 */
	private void applySpecialSettings(int deviceType, ConfigBuilder xmlConfig) {

		// Get the builders controls
		final ControlHashMap controlMap = xmlConfig.getControlMap();
		final HashMap<String, MCConfigComposite> mcconfigControlMap = xmlConfig.getMcconfigControlMap();
		
		// If the field is a datalog interval, they need to have a little warning telling them they can drain the batteries quick
		// if they turn the datalogging on at the 1 second interval
		String strDatalogGUIID=Devices.getShortText(deviceType).toLowerCase() + "_deviceConf_datalogInterval";
		try {
			final MCConfigComposite spinDatalog = mcconfigControlMap.get(strDatalogGUIID);
			spinDatalog.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}
	
				public void focusLost(FocusEvent e) {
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
				}
			});
		} catch (Exception e) {// no Datalog Interval field in the device
		}
		
		// Now check for the device type specific settings. Again, only for those that need it :)
		switch ( deviceType ) {
			case Devices.MC : {
				
				// The confidence beep and flash need to be enabled/disabled together as described below.
				// First get the UI fields we will need.
				final MCLabelledRadioInlineUpdatable confidenceBeepControl = (MCLabelledRadioInlineUpdatable) mcconfigControlMap.get("mc_deviceConf_confidence_beep");
				final MCLabelledRadioInlineUpdatable intelliFlashControl = (MCLabelledRadioInlineUpdatable) mcconfigControlMap.get("mc_deviceConf_IntelliFlash");
				final MCLabelledSpinnerWUnitUpdateable confidenceBeepIntervalControl = (MCLabelledSpinnerWUnitUpdateable) mcconfigControlMap.get("mc_deviceConf_confidenceBeepInterval");
				
				// Now the rules: If the confidence beep or intelliflash are enabled then the confidence interval can be edited. If the 
				// beep and flash are disabled then the interval cannot be edited.
				confidenceBeepControl.addExtraChangeListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						confidenceBeepIntervalControl.setEnabled(confidenceBeepControl.getNVPValue().equals("1") || intelliFlashControl.getNVPValue().equals("1") );
						if ( confidenceBeepControl.getNVPValue().equals("0") && intelliFlashControl.getNVPValue().equals("0") ) 
							confidenceBeepIntervalControl.setControlUpdatable(false);
					}
				});
				
				intelliFlashControl.addExtraChangeListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						confidenceBeepIntervalControl.setEnabled(confidenceBeepControl.getNVPValue().equals("1") || intelliFlashControl.getNVPValue().equals("1") );				
						if ( confidenceBeepControl.getNVPValue().equals("0") && intelliFlashControl.getNVPValue().equals("0") ) 
							confidenceBeepIntervalControl.setControlUpdatable(false);
					}
				});
				
				// At most 3 sensors can be disabled at a time. The following code counts how many are disabled
				// whenever one is changed. If it is more than 3, then it enables again the last one they tried
				// to disable.

				final String[] gases = {"CO", "H2S", "LEL", "O2"};
				
				for (int i = 0; i < gases.length; i++){
					final MCLabelledCheckBoxUpdatable control = (MCLabelledCheckBoxUpdatable)mcconfigControlMap.get("mc_" + gases[i] + "_sensorDisabled");
					control.addExtraChangeListener(new SelectionAdapter() {
						
						@Override
						public void widgetSelected(
								SelectionEvent arg0) {
							
							//check how many sensors are disabled
							int count = 0;
							for ( int j = 0; j < gases.length; j++ ){
								final MCLabelledCheckBoxUpdatable control = (MCLabelledCheckBoxUpdatable)mcconfigControlMap.get("mc_" + gases[j] + "_sensorDisabled");
								if ( control.getNVPValue().equals("1") )
									count++;
							}
							if ( count > 3 ) {
								control.setNVPValue("0");
								control.notifyListeners(SWT.Selection, null);
							}								
						}
						
					});
				}

				break;
			}
			case Devices.MX :
				addMXLELByVolCH4Listener(mcconfigControlMap);
				addConfidenceBeepListener(mcconfigControlMap,"mx_deviceConf_IntelliFlash","mx_testOpts_intelliFlashInterval");
				addConfidenceBeepListener(mcconfigControlMap,"mx_deviceConf_confidence","mx_deviceConf_confidenceInterval");
				ATEXComplianceOptions(mcconfigControlMap);
				break;
			case Devices.AQ :
				
				// Set the hint size for the startup message. This big because the default text box is very small.
				// The user needs a big text box to show them what the startup message displayed on the device will
				// look like. 
				Control startupMessageControl = controlMap.get("aq_deviceConf_startMsg");
				GridData data = new GridData();
				data.heightHint = 30;
				data.widthHint = 150;
				startupMessageControl.setLayoutData(data);
				
				// Add the listeners that will manage things for the setting of the confidence beep 
				// and the LEL by vol CH4 
				addQuattroLELByVolCH4Listener(mcconfigControlMap);
				addConfidenceBeepListener(mcconfigControlMap,"aq_deviceConf_confidence_beep","aq_deviceConf_confidenceBeepInterval");
				addConfidenceBeepListener(mcconfigControlMap,"aq_deviceConf_IntelliFlash","aq_deviceConf_confidenceFlashInterval");
				// Use this listener to warn if the calibration interval is 0 or above 180 days
				addCalIntervalListener(mcconfigControlMap,"H2S");	
				addCalIntervalListener(mcconfigControlMap,"CO");	
				addCalIntervalListener(mcconfigControlMap,"O2");	
				addCalIntervalListener(mcconfigControlMap,"LEL");		
				
				addNoneO2LowHighAlarmSwapListener(mcconfigControlMap,"LEL");					
				addNoneO2LowHighAlarmSwapListener(mcconfigControlMap,"CO");				
				addNoneO2LowHighAlarmSwapListener(mcconfigControlMap,"H2S");	
				
				addO2LowHighAlarmSwapListener(mcconfigControlMap);					
				addH2SACGIHListeners(mcconfigControlMap);
				addCOACGIHListeners(mcconfigControlMap);
				addATEXListeners(mcconfigControlMap);
				break;
			default :
				break;
		}		
	}

	private void addCOACGIHListeners(HashMap<String, MCConfigComposite> mcconfigControlMap) {
		final MCLabelledDropDown coTwaType = (MCLabelledDropDown) mcconfigControlMap.get("aq_CO_twaType");
		final MCLabelledSpinnerWUnit coTwaPeriod = (MCLabelledSpinnerWUnit) mcconfigControlMap.get("aq_CO_twa_period");
		
		coTwaType.addChangeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				boolean isACGIH = coTwaType.getSelectionIndex() == 1;
				if(isACGIH) {
					coTwaPeriod.setNVPValue("8");
				}
				coTwaPeriod.setTextEnabled(!isACGIH);				
			}
		});
	}	

	private void addATEXListeners(HashMap<String, MCConfigComposite> mcconfigControlMap) {
		String[] gases = {"CO"};
		for(final String gas : gases) {
			MCLabelledCheckBox atexPerformanceCheckBox = (MCLabelledCheckBox) mcconfigControlMap.get("aq_" + gas + "_ATEX_performance_compliance");
			final MCLabelledSpinnerWUnit calGas = (MCLabelledSpinnerWUnit) mcconfigControlMap.get("aq_" + gas + "_calGas");
			
			final MCLabelledSpinnerWUnit lowAlarm = (MCLabelledSpinnerWUnit) mcconfigControlMap.get("aq_" + gas + "_lowAlarm");
			final MCLabelledSpinnerWUnit highAlarm = (MCLabelledSpinnerWUnit) mcconfigControlMap.get("aq_" + gas + "_highAlarm");
			
			atexPerformanceCheckBox.addChangeListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					boolean isAtexSelected = atexPerformanceCheckBox.isSelected();
					 if (isAtexSelected) {						
						calGas.removeFocusListener();
						if(gas.equalsIgnoreCase("H2S")) {
							calGas.addFocusListener(calGas.getNVPValue(), 50, 2000);
						} else if(gas.equalsIgnoreCase("CO")) {
							calGas.addFocusListener(calGas.getNVPValue(), 30, 1000);
						}
					 } else {
						 calGas.removeFocusListener();
						 if(gas.equalsIgnoreCase("H2S")) {
							calGas.addFocusListener(calGas.getNVPValue(), 100, 2000);
						 } else if(gas.equalsIgnoreCase("CO")) {
							calGas.addFocusListener(calGas.getNVPValue(), 35, 1000);
						 }
					 }
				}
			});
			
		}
		
	}

	private void addH2SACGIHListeners(HashMap<String, MCConfigComposite> mcconfigControlMap) {
		final MCLabelledDropDown h2sTwaType = (MCLabelledDropDown) mcconfigControlMap.get("aq_H2S_twaType");
		final MCLabelledSpinnerWUnit h2sTwaPeriod = (MCLabelledSpinnerWUnit) mcconfigControlMap.get("aq_H2S_twa_period");
		
		h2sTwaType.addChangeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				boolean isACGIH = h2sTwaType.getSelectionIndex() == 1;
				if(isACGIH) {
					h2sTwaPeriod.setNVPValue("8");
				}
				h2sTwaPeriod.setTextEnabled(!isACGIH);				
			}
		});
	}	
	
	@SuppressWarnings("unused")
	private void ATEXComplianceOptions(HashMap<String, MCConfigComposite> controlMap) {
		final MCLabelledRadioInlineUpdatable ATEX = (MCLabelledRadioInlineUpdatable) controlMap.get("mx_ATEX_performance_compliance");
		final MCLabelledRadioInlineUpdatable latchingAlarms = (MCLabelledRadioInlineUpdatable) controlMap.get("mx_deviceConf_latchingAlarms");
		final MCLabelledRadioInlineUpdatable forceBump = (MCLabelledRadioInlineUpdatable) controlMap.get("mx_deviceConf_forceBump");
		

		final MCLabelledSpinnerWUnitUpdateable h2sBumpInterval = (MCLabelledSpinnerWUnitUpdateable)controlMap.get("mx_H2S_bumpInterval");
		final MCLabelledSpinnerWUnitUpdateable coBumpInterval = (MCLabelledSpinnerWUnitUpdateable)controlMap.get("mx_CO_bumpInterval");
		final MCLabelledSpinnerWUnitUpdateable o2BumpInterval = (MCLabelledSpinnerWUnitUpdateable)controlMap.get("mx_O2_bumpInterval");
		final MCLabelledSpinnerWUnitUpdateable lelBumpInterval = (MCLabelledSpinnerWUnitUpdateable)controlMap.get("mx_LEL_bumpInterval");
	}
	
	
	
	private void addO2LowHighAlarmSwapListener  (HashMap<String, MCConfigComposite> controlMap){		
		final MCLabelledSpinnerWUnit lowAlarmControl = (MCLabelledSpinnerWUnit) controlMap.get("aq_O2_lowAlarm");
		final MCLabelledSpinnerWUnit highAlarmControl = (MCLabelledSpinnerWUnit) controlMap.get("aq_O2_highAlarm");
		
		lowAlarmControl.addFocusListener(new O2LowHighAlarmSwapListener(lowAlarmControl,highAlarmControl));
		highAlarmControl.addFocusListener(new O2LowHighAlarmSwapListener(lowAlarmControl,highAlarmControl));
		
		
	}
	
	private void addNoneO2LowHighAlarmSwapListener  (HashMap<String, MCConfigComposite> controlMap, String gas){		
		final MCLabelledSpinnerWUnit lowAlarmControl = (MCLabelledSpinnerWUnit) controlMap.get("aq_" + gas + "_lowAlarm");
		final MCLabelledSpinnerWUnit highAlarmControl = (MCLabelledSpinnerWUnit) controlMap.get("aq_" + gas + "_highAlarm");		
		lowAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListener(lowAlarmControl,highAlarmControl));
		highAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListener(lowAlarmControl,highAlarmControl));		
	}
	
	
	
	private void addCalIntervalListener  (HashMap<String, MCConfigComposite> controlMap, String gas){		
		final MCLabelledSpinnerWUnit calIntervalControl = (MCLabelledSpinnerWUnit) controlMap.get("aq_" + gas + "_calInterval");		
		calIntervalControl.addFocusListener(new FocusListener(){
			String origianlValue = "180";

			public void focusLost(FocusEvent arg0) {
				int value = Integer.valueOf(calIntervalControl.getNVPValue());
				if(value == 0 || (value > 180 && value <= 365)){
					MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO);
					box.setMessage(dialogMsgResource.getMessage("CalIntervalWarning"));
					int result = box.open();
					if(result == SWT.NO){
						calIntervalControl.setNVPValue(origianlValue);
					}
				}		
				
			}

			public void focusGained(FocusEvent arg0) {
				origianlValue = calIntervalControl.getNVPValue();
				
			}
			
		});
		
		
	}
	
	private void addMXLELByVolCH4Listener (HashMap<String, MCConfigComposite> mcconfigControlMap){
		final MCLabelledCheckBoxUpdatable mxLELByVolCH4Control = (MCLabelledCheckBoxUpdatable) mcconfigControlMap.get("mx_LEL_byVolCH4");
		final MCLabelledSpinnerWUnitUpdateable mxLELCFControl = (MCLabelledSpinnerWUnitUpdateable) mcconfigControlMap.get("mx_LEL_CF");
		final MCLabelledSpinnerWUnitUpdateable mxLELVolConversion = (MCLabelledSpinnerWUnitUpdateable) mcconfigControlMap.get("mx_LEL_volCvt");
		
		mxLELByVolCH4Control.addEventListener(new EventListener(){

			public void notify(Object data) {
				if (mxLELByVolCH4Control.getNVPValue().equals("1")) { 
					mxLELCFControl.setControlUpdatable(true);
					mxLELCFControl.setNVPValue("100");
					mxLELCFControl.setEnabled(false);
					mxLELVolConversion.setEnabled(true);
				} else {
					mxLELCFControl.setEnabled(true);
					mxLELVolConversion.setEnabled(false);					
				}				
			}			
		});		
	}
	
	private void addQuattroLELByVolCH4Listener( HashMap<String, MCConfigComposite> mcconfigControlMap){
		
		final MCLabelledCheckBoxUpdatable aqLELByVolCH4Control = (MCLabelledCheckBoxUpdatable) mcconfigControlMap.get("aq_LEL_byVolCH4");
		final MCLabelledSpinnerWUnitUpdateable aqLELCFControl = (MCLabelledSpinnerWUnitUpdateable) mcconfigControlMap.get("aq_LEL_CF");
		final MCLabelledDropDownUpdatable aqLELVolConversion = (MCLabelledDropDownUpdatable) mcconfigControlMap.get("aq_LEL_volCvt");
		
		aqLELByVolCH4Control.addEventListener(new EventListener(){

			public void notify(Object data) {
				if (aqLELByVolCH4Control.getNVPValue().equals("1")) { 
					aqLELCFControl.setControlUpdatable(true);
					aqLELCFControl.setNVPValue("100");
					aqLELCFControl.setEnabled(false);
					aqLELVolConversion.setEnabled(true);
				} else {
					aqLELCFControl.setEnabled(true);
					aqLELVolConversion.setEnabled(false);					
				}				
			}			
		});

	}
	
	private void addConfidenceBeepListener (HashMap<String, MCConfigComposite> mcconfigControlMap, String checkboxId, String textboxId){
		
		final MCLabelledRadioInlineUpdatable confidenceBeepControl = (MCLabelledRadioInlineUpdatable) mcconfigControlMap.get(checkboxId);
		final MCLabelledSpinnerWUnitUpdateable confidenceBeepIntervalControl = (MCLabelledSpinnerWUnitUpdateable) mcconfigControlMap.get(textboxId);
		confidenceBeepControl.addExtraChangeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				String ret = confidenceBeepControl.getNVPValue();
				if (ret.equals("1")){
					
					confidenceBeepIntervalControl.setEnabled(true);
				} else {
					confidenceBeepIntervalControl.setControlUpdatable(false);
					confidenceBeepIntervalControl.setEnabled(false);
				}
			}
		});
		if (confidenceBeepControl.getNVPValue().equals("1")){
			confidenceBeepIntervalControl.setEnabled(true);
		} else {
			confidenceBeepIntervalControl.setControlUpdatable(false);
			confidenceBeepIntervalControl.setEnabled(false);
		}		
	}
	
	/**
	 * Counts the changed controls of the given device type that cannot be updated or, when
	 * reprogramming is disabled, reprogrammed, and issues warnings for them.
	 */
	protected void checkUpdatable(int deviceType, ConfigBuilder builder) throws FMApplicationException {

		// Grab all our controls
		final HashMap<String, MCConfigComposite> controlMap = builder.getMcconfigControlMap();
		
		int unUpdatableCount = 0;
		int unReprogramableCount = 0;
		
		// First grab the data changes control
		MCConfigComposite configComposite = controlMap.get(Devices.getShortText(deviceType).toLowerCase(Locale.US) + "_deviceConf_options");			
		
		MCLabelledRadio radio = (MCLabelledRadio) configComposite;
		String nvpValue = radio.getNVPOutput().get(
				(String) radio.getData( "nvpOutput" ) );
		boolean allowReprogram = true;
		if(nvpValue.equals("0")) { // disabled
			allowReprogram = false;
		}
		
		for (String guiId : controlMap.keySet()) {
			MCConfigComposite control = controlMap.get(guiId);
			if (control.getControlChanged()) {
				if (control instanceof IMCUpdatable && !((IMCUpdatable) control).getControlUpdatable()) {
					unUpdatableCount++;
				}
				if(guiId.indexOf("testOpts") < 0){
					unReprogramableCount ++;
				}
			}
		}

		if (unUpdatableCount == 1) {
	
			showMessage(deviceType, unUpdatableCount, "ChangedItemUnupdatableMessageBoxTitle", "ChangedItemUnupdatable");
		} else if (unUpdatableCount > 1) {
			showMessage(deviceType, unUpdatableCount, "ChangedItemsUnupdatableMessageBoxTitle", "ChangedItemsUnupdatable");
		}
		
		if(allowReprogram == false){
			if(unReprogramableCount == 1){
				showMessage(deviceType, unReprogramableCount, "ChangedItemNotReprogammableMessageBoxTitle","ChangedItemNotReprogammable");
			} else if (unReprogramableCount > 1){
				showMessage(deviceType, unReprogramableCount, "ChangedItemNotReprogammableMessageBoxTitle","ChangedItemsNotReprogammable");
			}
		}
		
		
	}	
	
	private void showMessage(int deviceType, int unUpdatableCount, String titleKey, String key){
		ResourceLocator messageResource = MessageResourceFactory.getDialogMessageResource();
		MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
		mb.setText(messageResource.getMessage(titleKey));
		mb.setMessage(messageResource.getMessage(key, new Object[]{String.valueOf(unUpdatableCount), Devices.getText(deviceType)}));						
		mb.open();
	}
	
	/**
	 * Adds the range check for the O2 span gas of the second configuration device.
	 */
	@SuppressWarnings("unused")
	private void applyO2Limit() {
		ConfigBuilder cfgBuilder = xmlConfigs.get(1);
		MCLabelledSpinnerWUnit o2Control = (MCLabelledSpinnerWUnit) cfgBuilder
				.getMcconfigControlMap().get("mx_O2_calGas");
		
		o2Control.addFocusListener(o2Control.getNVPValue(), 0, 300, 205, 213);
	}
	
	/**
	 * Adds the range checks for the low and high alarm set points of the first configuration device.
	 */
	private void applyAlarmLimit() {

		// First do the H2S alarm limits
		ConfigBuilder cfgBuilder = xmlConfigs.get(0);
		MCLabelledSpinnerWUnit h2sLowControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_H2S_lowAlarm");
		MCLabelledSpinnerWUnit h2sHighControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_H2S_highAlarm");		
		
		h2sLowControl.addFocusListener(h2sLowControl.getNVPValue(), 0, 2000, 1, 14);
		h2sHighControl.addFocusListener(h2sHighControl.getNVPValue(), 0, 2000, 1, 14);		

		// Next do the CO alarm limits
		MCLabelledSpinnerWUnit coLowControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_CO_lowAlarm");
		MCLabelledSpinnerWUnit coHighControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_CO_highAlarm");	
		
		coLowControl.addFocusListener(coLowControl.getNVPValue(), 0, 1000, 1, 9);
		coHighControl.addFocusListener(coHighControl.getNVPValue(), 0, 1000, 1, 9);

		// Next do the O2 alarm limits
		MCLabelledSpinnerWUnit o2LowControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_O2_lowAlarm");
		MCLabelledSpinnerWUnit o2HighControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_O2_highAlarm");	
		
		o2LowControl.addFocusListener(o2LowControl.getNVPValue(), 0, 300, 204, 213);	
		o2HighControl.addFocusListener(o2HighControl.getNVPValue(), 0, 300, 204, 213);
		
		// Finally do the LEL alarm limits
		MCLabelledSpinnerWUnit lelLowControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_LEL_lowAlarm");
		MCLabelledSpinnerWUnit lelHighControl = (MCLabelledSpinnerWUnit) cfgBuilder.getMcconfigControlMap().get("aq_LEL_highAlarm");	
		
		lelLowControl.addFocusListener(lelLowControl.getNVPValue(), 0, 60, 1, 3);
		lelHighControl.addFocusListener(lelHighControl.getNVPValue(), 0, 60, 1, 3);

	}	
		
}
