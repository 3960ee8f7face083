/*
 * Builds a modal SWT dialog that lays out one settings tab from an XML layout and writes the
 * edited values to a connected device. open() calls createContents(), which builds the tab through
 * createConfigurationPart(); that method creates one ConfigBuilder per XML file, wires
 * cross-control rules in applySpecialSettings(), then fills the widgets. The controls list built
 * there is the shared state that saveToDevice() later reads, so saving is only possible after
 * createContents() has run. Saving merges every builder's name-value pairs, drops identity keys,
 * encodes them with BroncoConfigParser using the slot-5 sensor type read over the same link, and
 * writes the result back.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.BroncoDataRetrieverImpl;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.listener.NoneO2LowHighAlarmSwapListener;
import com.raldavo.fm.gui.listener.O2LowHighAlarmSwapListener;
import com.raldavo.fm.gui.widgets.WidgetElements;
import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDown;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.parser.BroncoConfigParser;
import com.raldavo.parser.IConfigurationParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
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
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

public class BroncoNFCDeviceConfigDialog extends Dialog {
    Logger log = Logger.getLogger("BroncoDirectDeviceConfigDialog");

    protected Object result;
    protected Shell  shell;
    /**
     * Parallel to tabNames: entry i of each array describes one tab, so tabNames must be at least
     * as long as xmlFiles or the tab loop fails with an index error.
     */
    private String[] xmlFiles = new String[] {"com/raldavo/fm/gui/xmlconfig/BRNFCConfigGui.xml"};
    /**
     * Each entry is a message key, resolved through guiMsgResource to get the tab caption.
     */
    private String[] tabNames = new String[] {"user_options"};
    /**
     * Reassigned by each initConfigGui call, so after the tab loop it holds the map for the last
     * XML file only; it starts as an empty HashMap on every createConfigurationPart call.
     */
    private Map<String, String>        values;
    /**
     * One builder per XML file, in file order; saveToDevice merges their values in this order, so
     * on a duplicate key the later builder's value wins.
     */
    private ArrayList<ConfigBuilder>   controls;
    public ResourceLocator             dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
    public ResourceLocator             guiMsgResource    = MessageResourceFactory.getGUIMessageResource();

    public BroncoNFCDeviceConfigDialog(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Blocks the caller in a local event loop until the dialog shell is disposed and always
     * returns null. The dialog is centred on the parent: for a parent at x=100 with width 1200 and
     * a dialog 900 wide, locationX = (1200 - 900) / 2 + 100 = 250.
     */
    public Object open() {
        createContents();
        // Lays out the children before the bounds are read; the size itself is the 900x600 fixed
        // in createContents.
        shell.layout();
        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = shell.getBounds();
        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
        shell.setLocation(new Point(locationX, locationY));

        shell.open();
        Display display = getParent().getDisplay();
        // Standard SWT modal loop: dispatch pending events, sleep when none are queued, and leave
        // once the shell has been closed and disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }

    protected void createContents() {
        // The new shell is a child of the parent's shell, and APPLICATION_MODAL blocks input to
        // the application's other windows while it is open.
        shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS | SWT.APPLICATION_MODAL);
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 0;
        gridLayout.numColumns = 1;
        shell.setLayout(gridLayout);
        shell.setSize(900, 600);
        shell.layout();

        shell.setText(Devices.getText(Devices.BR) + " " + dialogMsgResource.getMessage("Configuration"));
        // Only a vertical scroll bar is requested; the scrolled content is attached at the end of
        // this method, after it has been packed.
        ScrolledComposite scrolledComp = new ScrolledComposite(shell, SWT.V_SCROLL);
        ScrollBar verticalBar = scrolledComp.getVerticalBar();
        verticalBar.setIncrement(10);
        // The scroll area grabs both extra width and height, so resizing the dialog gives spare
        // room to the settings rather than the button area.
        scrolledComp.setLayoutData(new GridData(GridData.CENTER, GridData.BEGINNING, true, true));

        Composite topComp = new Composite(scrolledComp, SWT.NONE);
        topComp.setLayout(new GridLayout());

        createConfigurationPart(topComp);

        // The button area sits directly in the shell below the scroll area and grabs width but not
        // height, keeping it at its natural height.
        Composite bottomComp = new Composite(shell, SWT.NONE);
        bottomComp.setLayout(new GridLayout());
        bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        WidgetElements.drawSpacer(bottomComp);

        // Operate Panel
        Group groupBotton = new Group(bottomComp, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        gridData.widthHint = 250;
        groupBotton.setLayoutData(gridData);
        groupBotton.setText(guiMsgResource.getMessage("Operations"));
        groupBotton.setLayout(new GridLayout());

        Composite bottomComp1 = new Composite(groupBotton, SWT.NONE);
        GridLayout bottomGL = new GridLayout();
        // Ten columns let buttons added here line up in one row.
        bottomGL.numColumns = 10;
        bottomComp1.setLayout(bottomGL);

        createNFCOperationButtonGroup(bottomComp1);
        
        Label statusL = new Label(bottomComp, SWT.NONE);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gd.horizontalIndent = 300;
        statusL.setLayoutData(gd);

        // The content must be packed before setContent, because the scrolled composite uses the
        // content's own size to decide how far it can scroll.
        topComp.pack();
        scrolledComp.setContent(topComp);
        bottomComp.layout();
        bottomComp1.layout();

    }

    /**
     * Adds the single write button. A FMApplicationException from saveToDevice is handed to
     * ApplicationExceptionHandler with this dialog's shell as parent; other runtime exceptions are
     * not caught here.
     */
    private void createNFCOperationButtonGroup(Composite bottomComp1) {

        // Save settings to the device
        Button btnSaveToNFCCard = new Button(bottomComp1, SWT.NONE);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        btnSaveToNFCCard.setLayoutData(data);
        btnSaveToNFCCard.setText(dialogMsgResource.getMessage("Write to NFC Card"));

        btnSaveToNFCCard.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    saveToDevice();
                } catch (FMApplicationException e1) {
                    ApplicationExceptionHandler.handle(shell, e1);
                }
            }
        });

    }

    /**
     * Creates the tab folder and, for each XML file, a tab whose two-column composite is filled by
     * a ConfigBuilder. Listeners are wired by applySpecialSettings before the loaded values are
     * applied with setNVPValues, and the builder is then kept in controls for saving.
     */
    private void createConfigurationPart(Composite topComp) {
        CTabFolder deviceFolder = new CTabFolder(topComp, SWT.V_SCROLL | SWT.H_SCROLL);
        deviceFolder.setSimple(false);
        // Both collections are recreated here, so controls only ever holds builders from the
        // latest call.
        controls = new ArrayList<ConfigBuilder>();
        values = new HashMap<String, String>();

        for (int i = 0; i < xmlFiles.length; i++) {
            // create tab, composite and tabcontrol
            Composite userComp = new Composite(deviceFolder, SWT.NONE);
            userComp.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, true, false));

            CTabItem userTab = new CTabItem(deviceFolder, SWT.NONE);
            userTab.setText(guiMsgResource.getMessage(tabNames[i]));
            userTab.setControl(userComp);

            final GridLayout gridLayout_1 = new GridLayout();
            gridLayout_1.verticalSpacing = 0;
            gridLayout_1.numColumns = 2;
            userComp.setLayout(gridLayout_1);

            ConfigBuilder xmlConfig = new ConfigBuilder(userComp);
            try {
                // If loading fails the error is only logged and values keeps its previous content,
                // which for the first file is the empty map created above, so the tab is still
                // built and later steps run.
                values = xmlConfig.initConfigGui(xmlFiles[i]);
            } catch (Exception e) {
                log.error("Error: ", e);
            }
            // Must run after initConfigGui, because it looks up widgets by ID in the control map
            // that the XML load fills.
            applySpecialSettings(xmlConfig);
            xmlConfig.setNVPValues(values);
            controls.add(xmlConfig);
        }

    }

    /**
     * Sends a log reset through the proxy that AOPFactory wraps around a new retriever; the
     * success box opens only if the call returns, and a FMApplicationException goes to the caller.
     */
    protected void resetLogs() throws FMApplicationException {

        QuattroDataRetriever retriever = new QuattroDataRetrieverImpl();
        AOPFactory.getQuattroProxy(retriever).resetLogs();

        MessageBox successMb = new MessageBox(shell, SWT.OK);
        successMb.setMessage(dialogMsgResource.getMessage("DeviceResetLogsSuccess"));
        successMb.open();

    }

    /**
     * Same pattern as resetLogs, but asks the device for a factory-default reset before showing
     * the matching success message.
     */
    protected void resetAll() throws FMApplicationException {
        QuattroDataRetriever retriever = new QuattroDataRetrieverImpl();
        AOPFactory.getQuattroProxy(retriever).resetToFactoryDefaults();

        MessageBox successMb = new MessageBox(shell, SWT.OK);
        successMb.setMessage(dialogMsgResource.getMessage("DeviceResetFactoryDefaultsSuccess"));
        successMb.open();
    }

    /**
     * Builds the settings map from a configuration string held in code, without opening any device
     * link, and returns what the parser produces from it.
     */
    protected Map<String, String> retrieveData1() throws FMApplicationException {
        log.info("Retrieve configuration...");

		try {
			String strConfig = "";
			strConfig = "<CONFIG USER  >4100=0;4102=00;4103=000F;410E=0;410F=0;4120=0;4127=0;4128=0;4129=;4132=00000000;4133=00000000;4134=0;4135=0;4136=0;4301=5220BWC01140100000;4303=BRONF_00_403;4302=BRONE-10A";
			log.info(strConfig);

			// Parse config to map of NVPs
			IConfigurationParser configParser = new BroncoConfigParser();
			Map<String, String> userConfiguableSettings = configParser.getConfigurationFromICAPHexString(strConfig);
			log.info(userConfiguableSettings.toString());

			return userConfiguableSettings;
		} catch (Exception ee) {
			log.error(ee.getMessage());
			throw ee;
		}
    }

    /**
     * Follows the same gather-and-encode steps as saveToDevice, but stops after logging the
     * encoded string: no link is opened, nothing is written, and the success box is shown anyway.
     */
    protected void saveToDevice1() throws FMApplicationException {
        log.info("Save configuration...");

        // Get values from GUI
        HashMap<String, String> nvps = new HashMap<String, String>();
        for (ConfigBuilder config : controls) {
            HashMap<String, String> nvp = config.getNVPValues();
            nvps.putAll(nvp);
        }

        // These values should not be sent
        nvps.remove("serial_number");
        nvps.remove("fw_version");
        nvps.remove("hw_version");

        log.info(nvps.toString());

        try {
            // Convert Map<String,String> to result format
            BroncoConfigParser configParser = new BroncoConfigParser();
            String userConfiguableSettings = configParser.getICAPHexStringConfiguration(nvps);
            log.info(userConfiguableSettings);

            MessageBox mb = new MessageBox(shell, SWT.OK);
            mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
            mb.open();

        } catch (Exception ee) {
            log.error(ee.getMessage());
            throw ee;
        }
    }

    /**
     * Opens a link, reads the raw configuration string, and parses it into name-value pairs. The
     * finally block closes the link on success and on failure; errors from closing are logged and
     * swallowed so they cannot replace the returned map or the original exception.
     */
    protected Map<String, String> retrieveData() throws FMApplicationException {
        log.info("Retrieve configuration...");
        ICAPIRDataRetriever retriever = null;
        try {
            retriever = new BroncoDataRetrieverImpl();
            retriever.openLink();

            String strConfig = retriever.getConfigurationString();
            log.info(strConfig);

            IConfigurationParser configParser = new BroncoConfigParser();
            Map<String, String> userConfiguableSettings = configParser.getConfigurationFromICAPHexString(strConfig);
            log.info(userConfiguableSettings.toString());

            return userConfiguableSettings;
        } catch (Exception ee) {
            log.error(ee.getMessage());
            throw ee;
        } finally {
            try {
                retriever.closeLink();
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
    }

    /**
     * Collects the GUI values, opens a link, encodes the values for the device and writes them.
     * The success box is shown only after setConfigurationString returns, and the link is closed
     * in the finally block whatever happens, with close errors only logged.
     */
    protected void saveToDevice() throws FMApplicationException {
        log.info("Save configuration...");

        // Get values from GUI
        HashMap<String, String> nvps = new HashMap<String, String>();
        // Merges every tab's name-value pairs into one map; a key present in several builders
        // keeps the value from the last one.
        for (ConfigBuilder config : controls) {
            HashMap<String, String> nvp = config.getNVPValues();
            nvps.putAll(nvp);
        }

        // These values should not be sent
        nvps.remove("serial_number");
        // Removing a key that is absent is a no-op, so tabs without these fields need no special
        // handling.
        nvps.remove("fw_version");
        nvps.remove("hw_version");

        log.info(nvps.toString());

        BroncoDataRetrieverImpl retriever = null;

        try {
            retriever = new BroncoDataRetrieverImpl();
            retriever.openLink();

            // Read over the same open link before encoding, because the parser is given this
            // sensor type before it builds the configuration string.
            String slot5SensorMake = retriever.getSlot5SensorType();

            // Convert Map<String,String> to result format
            BroncoConfigParser configParser = new BroncoConfigParser();
            log.info("Sensor ID is " + slot5SensorMake);
            configParser.setSlot5SensorType(slot5SensorMake);
            // Encoding happens after setSlot5SensorType; changing this order would encode without
            // the sensor type that was just read.
            String userConfiguableSettings = configParser.getICAPHexStringConfiguration(nvps);
            log.info(userConfiguableSettings);

            retriever.setConfigurationString(userConfiguableSettings);

            MessageBox mb = new MessageBox(shell, SWT.OK);
            mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
            mb.open();

        } catch (Exception ee) {
            log.error(ee.getMessage());
            throw ee;
        } finally {
            try {
                retriever.closeLink();
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
    }

    /**
     * Asks for confirmation first; any answer other than YES, including closing the box, returns
     * without contacting the device. On YES the current local time from Calendar.getInstance() is
     * sent through the proxy, and a success box follows only if that call returns.
     */
    protected void setDeviceDateTime() throws FMApplicationException {

        MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
        mb.setMessage(dialogMsgResource.getMessage("set_device_time_message"));
        int result = mb.open();

        if (result != SWT.YES) {
            return;
        }

        // update date-time
        QuattroDataRetrieverImpl dataRetriever = new QuattroDataRetrieverImpl();
        AOPFactory.getQuattroProxy(dataRetriever).setDeviceDateAndTime(Calendar.getInstance());

        MessageBox successMb = new MessageBox(shell, SWT.OK);
        successMb.setMessage(dialogMsgResource.getMessage("DeviceSetDateTimeSuccess"));
        successMb.open();
    }

    /**
     * All worker classes are initiated from interface, thus no special changes to enabled disabled elements are
     * possible that's why add listeners for exceptional controls here
     * 
     * @param xmlConfig
     */
    private void applySpecialSettings(final ConfigBuilder xmlConfig) {
        // Every ID looked up in this method, except in the sensor mutex helper, must exist in the
        // XML layout with the type it is cast to; otherwise a NullPointerException or
        // ClassCastException escapes and stops the dialog from being built.
        HashMap<String, MCConfigComposite> controlMap = xmlConfig.getMcconfigControlMap();

        // Adjust H2S TWA period only 8-hour can be set for ACHGIH
        final MCLabelledDropDown h2sTwaType = (MCLabelledDropDown)controlMap.get("br_H2S_twaType");
        final MCLabelledSpinnerWUnit h2sTwaPeriod = (MCLabelledSpinnerWUnit)controlMap.get("br_H2S_twa_period");
        // When the type drop-down is at index 1 the period is forced to "8" and its text is
        // locked; any other index unlocks the text but leaves the last value in place.
        h2sTwaType.addChangeListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                boolean isACGIH = h2sTwaType.getSelectionIndex() == 1; 
                if (isACGIH){
                    h2sTwaPeriod.setNVPValue("8");
                }
                h2sTwaPeriod.setTextEnabled(!isACGIH);
            }
        });
        // Adjust CO TWA period only 8-hour can be set for ACHGIH
        final MCLabelledDropDown coTwaType = (MCLabelledDropDown)controlMap.get("br_CO_twaType");
        final MCLabelledSpinnerWUnit coTwaPeriod = (MCLabelledSpinnerWUnit)controlMap.get("br_CO_twa_period");
        // Same rule as the H2S pair above, applied to the CO type drop-down and period spinner.
        coTwaType.addChangeListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                boolean isACGIH = coTwaType.getSelectionIndex() == 1; 
                if (isACGIH){
                    coTwaPeriod.setNVPValue("8");
                }
                coTwaPeriod.setTextEnabled(!isACGIH);
            }
        });
        
        // Adjust LEL Conversion Factor and volume conversion depending on byvolCH4
        final MCLabelledCheckBox LELByVolCH4Control = (MCLabelledCheckBox)controlMap.get("br_LEL_byVolCH4");
        final MCLabelledSpinnerWUnit LELCFControl = (MCLabelledSpinnerWUnit)controlMap.get("br_LEL_CF");
        final MCLabelledSpinnerWUnit lelVolConversion = (MCLabelledSpinnerWUnit)controlMap.get("br_LEL_volCvt");
        // Checking the box forces the conversion factor to "100", locks it and enables the volume
        // conversion; unchecking re-enables the factor, without restoring its earlier value, and
        // disables the volume conversion.
        LELByVolCH4Control.addEventListener(new EventListener(){
            @Override
            public void notify(Object data) {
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
        // Adjust IR LEL Conversion Factor and volume conversion depending on byvolCH4
        final MCLabelledCheckBox IRLELByVolCH4Control = (MCLabelledCheckBox)controlMap.get("br_IRLEL_byVolCH4");
        final MCLabelledSpinnerWUnit IRLELCFControl = (MCLabelledSpinnerWUnit)controlMap.get("br_IRLEL_CF");
        final MCLabelledSpinnerWUnit IRlelVolConversion = (MCLabelledSpinnerWUnit)controlMap.get("br_IRLEL_volCvt");
        // Mirrors the LEL rule for the IR LEL checkbox, conversion factor and volume conversion
        // controls.
        IRLELByVolCH4Control.addEventListener(new EventListener(){
            @Override
            public void notify(Object data) {
                if (IRLELByVolCH4Control.isSelected()) {
                    IRLELCFControl.setNVPValue("100");
                    IRLELCFControl.setEnabled(false);
                    IRlelVolConversion.setEnabled(true);
                } else {
                    IRLELCFControl.setEnabled(true);
                    IRlelVolConversion.setEnabled(false);
                }
            }
            
        });


        // The IDs passed here pair one checkbox or drop-down with the interval spinner it enables
        // or disables.
        addConfidenceBeepListener(controlMap, "br_deviceConf_confidence_beep","br_testOpts_confidenceBeepInterval");
        addIntelliFlashModeListener(controlMap, "br_deviceConf_IntelliFlash_Mode","br_testOpts_confidenceFlashInterval");

        // Each gas name is expanded to an ID of the form br_<gas>_calInterval, e.g. "H2S" becomes
        // "br_H2S_calInterval", so every listed gas needs that spinner in the layout.
        addCalIntervalListener(controlMap, "H2S");
        addCalIntervalListener(controlMap, "CO");
        addCalIntervalListener(controlMap, "O2");
        addCalIntervalListener(controlMap, "LEL");
        addCalIntervalListener(controlMap, "SO2");
        addCalIntervalListener(controlMap, "CO2");
        addCalIntervalListener(controlMap, "NH3");
        addCalIntervalListener(controlMap, "VOC");
        addCalIntervalListener(controlMap, "IRLEL");
        
        // Non-O2 gases share one swap listener type built from br_<gas>_lowAlarm and
        // br_<gas>_highAlarm; O2 is wired separately below with its own listener class.
        addNoneO2LowHighAlarmSwapListener(controlMap, "H2S");
        addNoneO2LowHighAlarmSwapListener(controlMap, "CO");
        addNoneO2LowHighAlarmSwapListener(controlMap, "LEL");
        addNoneO2LowHighAlarmSwapListener(controlMap, "SO2");
        addNoneO2LowHighAlarmSwapListener(controlMap, "CO2");
        addNoneO2LowHighAlarmSwapListener(controlMap, "NH3");
        addNoneO2LowHighAlarmSwapListener(controlMap, "VOC");
        addNoneO2LowHighAlarmSwapListener(controlMap, "IRLEL");
        addO2LowHighAlarmSwapListener(controlMap);
        
        
        // You can enable ONLY ONE of the R-sensors
        List<String> mutexSensors = new ArrayList<String>();
        mutexSensors.add("SO2");
        mutexSensors.add("CO2");
        mutexSensors.add("NH3");
        mutexSensors.add("VOC");
        mutexSensors.add("IRLEL");

        addOnlyOneSensorEnalbedAmong4RSensor(controlMap, mutexSensors);
        
        //Datalogger Intervall has to be >= 5s
        final MCLabelledSpinnerWUnit spinDatalog = (MCLabelledSpinnerWUnit)controlMap.get("br_testOpts_datalogInterval");
        // On focus loss the value is parsed and values 1 to 4 raise a warning, while the value
        // itself is left unchanged. For example 3 warns, while 0 and 5 do not; a non-numeric value
        // is only logged.
        spinDatalog.addFocusListener(new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent arg0) {
                String value = spinDatalog.getNVPValue();
                try {
                    int iValue = Integer.parseInt(value);
                    if (iValue >= 1 && iValue < 5) {
                        // The warning is parented to whichever shell is active when focus leaves
                        // the spinner.
                        MessageBox mb = new MessageBox(arg0.display.getActiveShell(), SWT.ICON_WARNING | SWT.OK);
                        mb.setMessage(dialogMsgResource.getMessage("DataLogIntervalLessThen5"));
                        mb.open();
                        
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
                
            }
            
            @Override
            public void focusGained(FocusEvent arg0) {
                
            }
        });
    }

    /**
     * Maps each gas to its br_<gas>_sensorDisabled checkbox, skipping gases whose ID is missing or
     * not a checkbox, so unlike the other helpers an absent control here causes no error.
     */
    private void addOnlyOneSensorEnalbedAmong4RSensor(HashMap<String, MCConfigComposite> controlMap, List<String> mutexSensors) {
        
        final Map<String, MCLabelledCheckBox> disableChecks = new HashMap<String, MCLabelledCheckBox>();
        for (String sensor : mutexSensors) {
            String gui_id = "br_" +  sensor + "_sensorDisabled";
            if (controlMap.containsKey(gui_id)) {
                MCConfigComposite control = controlMap.get(gui_id);
                if (control instanceof MCLabelledCheckBox) {
                    disableChecks.put(sensor, (MCLabelledCheckBox)control);
                }
            }
        }
        
        for (final String sensor : disableChecks.keySet()) {
            final MCLabelledCheckBox checkBox = disableChecks.get(sensor);
            checkBox.addSelectionListener(new SelectionListener() {
                
                @Override
                public void widgetSelected(SelectionEvent arg0) {
                    // Acts only when a disable box is unchecked, meaning that sensor is being
                    // enabled. Every other box in the map is then checked, and a message lists
                    // them. For example, unchecking VOC with SO2 and CO2 present checks both
                    // others and formats the message with "VOC" and a space-separated list of the
                    // others, whose order follows HashMap iteration rather than the list order.
                    if (!checkBox.isSelected()) {
                        String otherSensors = "";
                        for (String sensorToDisable : disableChecks.keySet()) {
                            if (!sensorToDisable.equals(sensor)) {
                                otherSensors+= sensorToDisable + " ";
                                disableChecks.get(sensorToDisable).setValue(true);
                            }
                        }
                        
                        MessageBox msgBox = new MessageBox(checkBox.getShell(), SWT.ICON_INFORMATION | SWT.YES);
                        // The message resource is used as a format string with two %s slots: the
                        // enabled sensor and the sensors just disabled.
                        String msg = String.format(dialogMsgResource.getMessage("OnlyOneSensorEnabled"), sensor, otherSensors);
                        msgBox.setMessage(msg);
                        msgBox.open();
                    }
                }
                
                @Override
                public void widgetDefaultSelected(SelectionEvent arg0) {
                    // do nothing when this is clicked
                }
            });
        }
    }

    /**
     * Warns on leaving a calibration interval spinner unless the user has already confirmed it.
     * Because && binds tighter than ||, the test is 0 or 181 to 365: 200 warns, 180 and 400 do
     * not, and 0 does.
     */
    private void addCalIntervalListener(HashMap<String, MCConfigComposite> controlMap, String gas) {
        final MCLabelledSpinnerWUnit calIntervalControl = (MCLabelledSpinnerWUnit)controlMap.get("br_"+gas+"_calInterval");
        
        calIntervalControl.addFocusListener(new FocusListener() {
            // Starts at "180" and is replaced with the spinner's value on every focus gain, so NO
            // restores what was there when the user entered the field.
            String origianlValue = "180";
            @Override
            public void focusLost(FocusEvent arg0) {
                if (!calIntervalControl.isConfirmed()){
                    try {
                        int value = Integer.valueOf(calIntervalControl.getNVPValue());
                        if (value == 0 || value > 180 &&  value <= 365){
                            // Runs on the calling UI thread's display; since focus events already
                            // arrive on that thread, the box opens before focusLost returns.
                            Display.getCurrent().syncExec( new Runnable() {
                                @Override
                                public void run() {
                                // Create a message box with the current shell
                                    MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO);
                                    box.setMessage(dialogMsgResource
                                                    .getMessage("CalIntervalWarning"));

                                // Open the message box returns the selection
                                    int result = box.open();
                                    // NO restores the remembered value and puts focus back; YES
                                    // marks the spinner confirmed, and nothing shown here clears
                                    // that flag, so later focus losses skip the check.
                                    if (result == SWT.NO) {
                                        calIntervalControl.setNVPValue(origianlValue);
                                        calIntervalControl.setFocus();
                                    } else {
                                        calIntervalControl.setConfirmed(true);
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        log.error("Error: ", e);
                    }
                }

            }
            
            @Override
            public void focusGained(FocusEvent arg0) {
                origianlValue = calIntervalControl.getNVPValue();
            }
        });
    }

    /**
     * Both O2 spinners receive a listener built with the same low/high pair, so the check runs
     * whichever one loses focus.
     */
    private void addO2LowHighAlarmSwapListener(HashMap<String, MCConfigComposite> controlMap) {
        final MCLabelledSpinnerWUnit lowAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("br_O2_lowAlarm");
        final MCLabelledSpinnerWUnit highAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("br_O2_highAlarm");
        
        lowAlarmControl.addFocusListener(new O2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));
        highAlarmControl.addFocusListener(new O2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));
    }

    /**
     * Same pairing as the O2 version, with IDs built from the gas name, e.g. "CO" gives
     * br_CO_lowAlarm and br_CO_highAlarm.
     */
    private void addNoneO2LowHighAlarmSwapListener(HashMap<String, MCConfigComposite> controlMap, String gas) {
        final MCLabelledSpinnerWUnit lowAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("br_" + gas + "_lowAlarm");
        final MCLabelledSpinnerWUnit highAlarmControl = (MCLabelledSpinnerWUnit)controlMap.get("br_" + gas + "_highAlarm");
        
        lowAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));
        highAlarmControl.addFocusListener(new NoneO2LowHighAlarmSwapListener(lowAlarmControl, highAlarmControl));

    }

    /**
     * Drop-down index 0 disables the interval spinner and any other index enables it; the variable
     * name is reused from the confidence-beep helper.
     */
    private void addIntelliFlashModeListener(HashMap<String, MCConfigComposite> controlMap, String dropdownId, String textBoxId) {
        final MCLabelledDropDown dropdownControl = (MCLabelledDropDown)controlMap.get(dropdownId);
        final MCLabelledSpinnerWUnit confidenceBeepIntervalControl = (MCLabelledSpinnerWUnit)controlMap.get(textBoxId);

        dropdownControl.addEventListener(new EventListener(){
            @Override
            public void notify(Object data) {
                if (dropdownControl.getSelectionIndex() != 0) {
                    confidenceBeepIntervalControl.setEnabled(true);
                } else {
                    confidenceBeepIntervalControl.setEnabled(false);
                }
            }
        });        
    }

    /**
     * The interval spinner is enabled exactly while the checkbox is selected.
     */
    private void addConfidenceBeepListener(HashMap<String, MCConfigComposite> controlMap, String checkboxId, String textBoxId) {
        final MCLabelledCheckBox confidenceBeepControl = (MCLabelledCheckBox)controlMap.get(checkboxId);
        final MCLabelledSpinnerWUnit confidenceBeepIntervalControl = (MCLabelledSpinnerWUnit)controlMap.get(textBoxId);
        
        confidenceBeepControl.addEventListener(new EventListener(){

            @Override
            public void notify(Object data) {
                if (confidenceBeepControl.isSelected()) {
                    confidenceBeepIntervalControl.setEnabled(true);
                } else {
                    confidenceBeepIntervalControl.setEnabled(false);
                }
            }
            
        });        
    }

}
