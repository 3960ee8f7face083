/*
 * Builds an engineering configuration dialog for a Connex1 device. The constructor reads a fixed
 * list of properties into `map` before any shell exists. `init` then creates labelled text boxes,
 * drop-downs and a checkbox through one `FMGUIFactory`, fills them from `map`, and adds the action
 * buttons. Save checks the serial number and sends every factory value to the device. Reload, user
 * mode and mfg mode each re-read the device and refresh the same widgets through
 * `loadFromInstrumentToDialog`, and turn off only sends a command. The shared state is `map`,
 * which each load replaces, and the factory captured by every button listener.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Connex1ConfigConverter;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class Connex1RAndDConfigDialog extends BaseDialog {
    Logger log = Logger.getLogger("Connex1RAndDConfigDialog");
    public static final ResourceLocator guiMessageResource = MessageResourceFactory
    .getGUIMessageResource();
    /**
     * Parsed device values from the most recent successful `loadFromInstrument`; `init` copies
     * them into the widgets.
     */
    private Map<String, String> map = new HashMap<String, String>();
    private HashMap<String, String> gasIdNameMap;
    /**
     * Create a new dialog
     * 
     * @param parent
     * @param style
     */
    public Connex1RAndDConfigDialog(Shell parent, int style)
            throws FMApplicationException {
        super(parent, style);
        // The device is read before `init` runs, so a communication failure aborts construction
        // and no dialog is shown. A parse failure is only logged and leaves `map` empty, so the
        // fields open blank.
        loadFromInstrument();
    }

    @Override
    protected void init() {

        selectSH = new Shell(getParent().getShell(), (SWT.DIALOG_TRIM
                | SWT.APPLICATION_MODAL));
        selectSH.setLayout(new GridLayout());
        selectSH.setText("Engineering Config");

        final Composite composite2 = new Composite(selectSH, SWT.NONE);
        GridLayout gridLayout2 = new GridLayout();
        gridLayout2.numColumns = 2;
        composite2.setLayout(gridLayout2);
        
        final FMGUIFactory factory = new FMGUIFactory();

        factory.createLabeledTextBox("FirstDeadzoneBandHigh", composite2,
        		"FirstDeadzoneBandHigh", "", 2,
                0.0, -1);
        factory.createLabeledTextBox("FirstDeadzoneBandLow", composite2,
        		"FirstDeadzoneBandLow", "", 2,
                0.0, -1);
        factory.createLabeledTextBox("SecondDeadzoneBandHigh", composite2,
        		"SecondDeadzoneBandHigh", "", 2,
                0.0, -1);
        factory.createLabeledTextBox("SecondDeadzoneBandLow", composite2,
        		"SecondDeadzoneBandLow", "", 2,
                0.0, -1);
        factory.createLabeledTextBox("LastCalDate", composite2,
        		"LastCalDate", "", 0,
                0.0, -1);
        factory.createLabeledTextBox("LastCalFailFlag", composite2,
        		"LastCalFailFlag", "", 0,
                0.0, -1);
        factory.createLabeledTextBox("LastBumpDate", composite2,
        		"LastBumpDate", "", 0,
                0.0, -1);
        factory.createLabeledTextBox("LastBumpFailFlag", composite2,
        		"LastBumpFailFlag", "", 0,
                0.0, -1);
        factory.createLabeledTextBox("SensorBaseline", composite2,
        		"SensorBaseline", "", 1, -999999.0, -1);
        factory.createLabeledTextBox("SensorSensitivity", composite2,
        		"SensorSensitivity", "", 1, 
                0.0, -1);
        factory.createLabeledTextBox("RadioUpdateRate", composite2,
        		"RadioUpdateRate", "seconds",
                0, 0.0, -1);
        
        factory.createLabeledDropDown("GasId", composite2,
        		"GasId", 
				new String[] { "H2S", "O2", "CO", "SO2", "LowRangeH2S", "LowRangeSO2" });
        
        factory.createLabeledDropDown("ScanType", composite2,
        		"ScanType", new String[] {
                        "Active", "Passive" });
        
        factory.createLabeledTextBox("ChannelDwellTime", composite2,
        		"ChannelDwellTime", "milliseconds",
                0, 0.0, -1);
        factory.createLabeledTextBox("ScanIterations", composite2,
        		"ScanIterations", "", 0,
                0.0, -1);
        
        // The three modes are paired with codes 0, 2 and 3, so code 1 cannot be chosen from this
        // drop-down.
        factory.createLabeledDropDown("OperationMode", composite2, "OperationMode",
				new String[] { "OperationModeEngineering", "OperationModeFactory", "OperationModeUser"},
				new int[]{0,2,3} );
        // This widget is kept in a local so the Save handler can read the serial number directly
        // from it.
        final LabeledStringTextBoxWidget snTextBox = factory.createLabeledTextBox("SerialNumber", composite2, "SerialNumber", true,
        		18, "US-ASCII");
        
        factory.createCheckBox("EnableRSSIAveraging", composite2,
        		"EnableRSSIAveraging");

		// Keys "0" to "5" follow the same order as the entries of the GasId drop-down above.
		gasIdNameMap = new HashMap<String, String>();
		gasIdNameMap.put( "0", "H2S" );
		gasIdNameMap.put( "1", "O2" );
		gasIdNameMap.put( "2", "CO" );
		gasIdNameMap.put( "3", "SO2" );
		gasIdNameMap.put( "4", "LowRangeH2S" );
		gasIdNameMap.put( "5", "LowRangeSO2" );
		
        try {
			// Values are applied only after every widget exists. A failure is logged and the
			// dialog still opens with whatever fields were filled.
			factory.setDeviceValues(map);
        } catch (Exception e1) {
			log.error("Error: ", e1);
        }
        // ********************************************************************
        // Button Area
        // ********************************************************************
        final Composite buttons = new Composite(selectSH, SWT.NONE);
        buttons
                .setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        GridLayout gridLayout = new GridLayout();
        // With six buttons in three columns, the buttons wrap into two rows of three.
        gridLayout.numColumns = 3;
        gridLayout.horizontalSpacing = 10;
        buttons.setLayout(gridLayout);

        Button okButton = new Button(buttons, SWT.NONE);
        okButton.setText( "save" );
        okButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent arg0) {
                try {
                    // If reading the widget values throws `ParseException`, it is logged, nothing
                    // is sent and the dialog stays open.
                    Map<String, String> values = factory.getValues();
                    
                    /**
                     * Make sure the serial number is valid before allowing it to be sent
                     */
                    String sn = snTextBox.getText().trim();
                    // The serial number is checked before anything is sent, so an invalid one
                    // stops the whole save and the handler reports "SerialNumberInvalid".
                    if( !(new SerialNumberCheck(sn)).checkCO(false) ) {
                    	throw new FMApplicationException("SerialNumberInvalid");
                    }
                    
                    /**
                     * Send the data to the device
                     */
                    Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
                    // The shell is disposed only after a successful send; a device error goes to
                    // the handler and leaves the dialog open with the user's edits.
                    AOPFactory.getConnex1Proxy(retriever).setValuesToDeviceWithGasId(values);

                    selectSH.dispose();
                } catch (FMApplicationException e) {
                    ApplicationExceptionHandler.handle(selectSH, e);
                } catch (ParseException e) {
        			log.error("Error: ", e);
                }
            }

        });
        
        Button reloadButton = new Button(buttons, SWT.NONE);
        reloadButton.setText( "reload" );
        reloadButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
            	loadFromInstrumentToDialog( factory );
            }
        });
        
        Button closeButton = new Button(buttons, SWT.NONE);
        closeButton.setText( "close" );
        closeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
                selectSH.close();
            }
        });
        
        Button userButton = new Button(buttons, SWT.NONE);
        userButton.setText( "user mode" );
        userButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
            	Map<String, String> dlg_values;
				try {
					dlg_values = factory.getValues();
	                // The gas id comes from the current widget selection rather than the last
	                // value read from the device, so an unsaved change is used.
	                String gasId = dlg_values.get("GasId");
	                userMode(  factory, gasId );
				} catch (ParseException e) {
        			log.error("Error: ", e);
				}
            }
        });
 
        Button mfgButton = new Button(buttons, SWT.NONE);
        mfgButton.setText( "mfg mode" );
        mfgButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
	               mfgMode(  factory );
            }
        });
        
        Button offButton = new Button(buttons, SWT.NONE);
        offButton.setText( "turn off" );
        offButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent arg0) {
	               turnOff();
            }
        });

        selectSH.pack();
    }
    
    /**
     * Sends only the GasId entry to `setToUserMode`, then re-reads the device so the widgets show
     * the new state. A failure is only logged, and the user sees no message.
     */
    void userMode(FMGUIFactory factory, String gasId ) {
    	try {
    		Map<String, String> values = new HashMap<String, String>();
    		values.put( "GasId", gasId );
            Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
            AOPFactory.getConnex1Proxy(retriever).setToUserMode(values);
        	loadFromInstrumentToDialog( factory );
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
		}
    }
    /**
     * Sends an empty map to `setToMfgMode`, then refreshes the widgets from the device the same
     * way as user mode.
     */
    void mfgMode(FMGUIFactory factory) {
    	try {
    		Map<String, String> values = new HashMap<String, String>();
            Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
            AOPFactory.getConnex1Proxy(retriever).setToMfgMode(values);
        	loadFromInstrumentToDialog( factory );
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
		}
    }
    /**
     * Only sends the turn-off command; the dialog is neither refreshed nor closed, and a failure
     * is only logged.
     */
    void turnOff() {
    	try {
            Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
            AOPFactory.getConnex1Proxy(retriever).sendTurnOffCmd();
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
		}
    }
    /**
     * Requests all 20 property codes in one `getProperties` call, then parses the reply, prefixed
     * with ">", into a new map that replaces `map`.
     */
    private void loadFromInstrument() throws FMApplicationException {
        Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
        String[] properties = { "A595", "A596", "A597", "A598",
                "A522","A505","A532","A506","A584","A586","A507",
                "A040","A090","A050","8547","8539","8548","8545","8549","854A"
        };
        String input = AOPFactory.getConnex1Proxy(retriever).getProperties(
                properties);
        Connex1ConfigConverter connex1ConfigConverter = new Connex1ConfigConverter();
        try {
            // If parsing fails, `map` keeps its previous contents, so a reload can silently show
            // the old values again.
            map = connex1ConfigConverter.parseConfigInputString(">" + input);
        } catch (IOException e) {
			log.error("Error: ", e);
        } catch (DecoderException e) {
			log.error("Error: ", e);
		}
    }

    /**
     * Catches and logs every exception, so reload and the mode buttons never show the user an
     * error and the widgets keep their earlier values on failure.
     */
    private void loadFromInstrumentToDialog( FMGUIFactory factory ) {
        try {
    		loadFromInstrument();
        	factory.setDeviceValues(map);
        } catch (FMApplicationException e) {
			log.error("Error: ", e);
        } catch (Exception e) {
			log.error("Error: ", e);
        }
    }
}
