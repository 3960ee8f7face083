/*
 * Builds a modal window for configuring a Quattro device: four gas rows, each with a bounded
 * spinner and an "include" checkbox, feed `calibrate`, and order number and serial number fields
 * drive a save to the device. Pressing Enter in the order field loads settings into
 * `deviceValues`. Pressing Enter in the serial field fires the save button, which validates the
 * serial, writes the map to a temporary config file and sends that file to the device over the
 * configured port. The order matters: a save refuses to run until an order lookup has filled
 * `deviceValues`. Two more buttons open the contrast and verify dialogs.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.ConfigFileManager;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.device.communication.QuattroCommandConstants;
import com.raldavo.fm.device.communication.bwir.quattro.commands.CalibrateGas;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.facade.DeviceVerifierFacade;
import com.raldavo.fm.gui.device.QuattroVerifyDialog;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AQFactoryDialog extends BaseDialog {

    /**
     * Instance logger named by the class's simple name; only the order lookup and `calibrate`
     * failures are logged.
     */
    Logger log = Logger.getLogger(AQFactoryDialog.class.getSimpleName());

    /**
     * Default spinner values, kept as strings because each is passed both to `setNVPValue` and to
     * `addFocusListener`.
     */
    private static final String H2S_DEFAULT = "250";
    private static final String CO_DEFAULT = "1000";
    private static final String O2_DEFAULT = "180";
    private static final String LEL_DEFAULT = "500";
    
    public static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();

    private Button h2sSelection;
    private Button coSelection;
    private Button o2selection;
    private Button lelSelection;

    private MCLabelledSpinnerWUnit h2s;
    private MCLabelledSpinnerWUnit co;
    private MCLabelledSpinnerWUnit o2;
    private MCLabelledSpinnerWUnit lel;
    
    /**
     * Settings for the current order, replaced as a whole by each order-number lookup. Save adds
     * "serial_number" to it. It starts empty, so a save before any lookup is refused.
     */
    protected Map<String, String> deviceValues = new HashMap<String, String>();
    
    public AQFactoryDialog(Shell parent, int style) {
        super(parent, style);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldavo.fm.gui.tableview.dialogs.BaseDialog#init()
     */
    protected void init() {
        // `BaseDialog.open` lays out, centres and runs the event loop for this shell, so `init`
        // must assign it.
        selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

        selectSH.setLayout(new GridLayout());
        selectSH.setText("Quattro CONFIG");

        GridLayout gl;
        Composite base = new Composite(selectSH, SWT.NONE);
        gl = new GridLayout();
        // Two columns: each spinner fills the first cell and its checkbox the second.
        gl.numColumns = 2;
        base.setLayout(gl);
        base.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // GAS RATEs
        h2s = new MCLabelledSpinnerWUnit(base, SWT.NONE, guiMessageResource.getMessage("H2S_name"), "ppm", 100, 2000, 1);
        h2s.setNVPValue(H2S_DEFAULT);
        h2s.addFocusListener(H2S_DEFAULT);
        h2s.setControlWidths(new Integer[] { 60, 40 });
        h2sSelection = new Button(base, SWT.CHECK);
        h2sSelection.setSelection(true);
        h2sSelection.setToolTipText("Include H2S Sensor for Calibration");

        co = new MCLabelledSpinnerWUnit(base, SWT.NONE, guiMessageResource.getMessage("CO_name"), "ppm", 350, 10000, 1);
        co.setNVPValue(CO_DEFAULT);
        co.addFocusListener(CO_DEFAULT);
        co.setControlWidths(new Integer[] { 60, 40 });
        coSelection = new Button(base, SWT.CHECK);
        coSelection.setSelection(true);
        coSelection.setToolTipText("Include CO Sensor for Calibration");
        
        o2 = new MCLabelledSpinnerWUnit(base, SWT.NONE, guiMessageResource.getMessage("O2_name"), "%O2", QuattroCommandConstants.QUATTRO_O2_SPAN_LOW, QuattroCommandConstants.QUATTRO_O2_SPAN_HIGH, 1);
        o2.setNVPValue(O2_DEFAULT);
        o2.addFocusListener(O2_DEFAULT);
        o2.setControlWidths(new Integer[] { 60, 40 });
        o2selection = new Button(base, SWT.CHECK);
        o2selection.setSelection(true);
        o2selection.setToolTipText("Include O2 Sensor for Calibration");
        
        lel = new MCLabelledSpinnerWUnit(base, SWT.NONE, guiMessageResource.getMessage("LEL_name"), "%LEL", 100, 1000, 1);
        lel.setNVPValue(LEL_DEFAULT);
        lel.addFocusListener(LEL_DEFAULT);
        lel.setControlWidths(new Integer[] { 60, 40 });
        lelSelection = new Button(base, SWT.CHECK);
        lelSelection.setSelection(true);
        lelSelection.setToolTipText("Include LEL Sensor for Calibration");
        
        // Control Area
        // Order Number
        Composite snCmp = new Composite(base, SWT.NONE);
        // Shares the same two-column layout object as `base`, so each label sits left of its text
        // field.
        snCmp.setLayout(gl);
        // Spans both columns of `base`, so the order and serial rows run across the full width.
        snCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        Label l = new Label(snCmp, SWT.NONE);
        l.setText("Order Number:");
        final Text orderNumberText = new Text(snCmp, SWT.BORDER);
        orderNumberText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // SN
        l = new Label(snCmp, SWT.NONE);
        l.setText("Serial Number:");
        final Text snText = new Text(snCmp, SWT.BORDER);
        snText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Final so the serial field's key listener can fire its listeners directly.
        final Button saveButton = new Button(base, SWT.NONE);
        saveButton.setText("Save to Device");
        saveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false, 2, 1));

        // Buttons to devices
        Composite buttonsCmp = new Composite(selectSH, SWT.NONE);
        buttonsCmp.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 10;
        buttonsCmp.setLayout(layout);

        Button calibrateB = new Button(buttonsCmp, SWT.NONE);
        calibrateB.setText(dialogMsgResource.getMessage("calibrate"));
        calibrateB.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
        // Any `FMApplicationException` from `calibrate` is shown with this dialog's shell as the
        // parent.
        calibrateB.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    calibrate();
                } catch (FMApplicationException e) {
                    ApplicationExceptionHandler.handle(selectSH, e);
                }

            }

        });

        Button contrastButton = new Button(buttonsCmp, SWT.NONE);
        contrastButton.setText("Contrast Adjustment");
        contrastButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
        contrastButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // The port is read from the production properties on every click, so a changed
                    // property takes effect without reopening this dialog.
                    String configPort = Util.getQAProductionProperty("ConfigPort");
                    new QuattroContrastRateDialog(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM, configPort).open();
                } catch (FMApplicationException e1) {
                    ApplicationExceptionHandler.handle(selectSH, e1);
                }
            }
        });
        
        Button verifyB = new Button(buttonsCmp, SWT.NONE);
        verifyB.setText("Verify Device");
        verifyB.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
        verifyB.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                new QuattroVerifyDialog(selectSH, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM).open();
            }

        });

        // Status Area
        final Label statusLabel = new Label(selectSH, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        saveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                
                // Resets the status colour so a green or red result from the previous save does
                // not persist while the next one runs.
                statusLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
                // Queues the save to run later on the UI thread, after this handler returns. The
                // runnable may touch widgets, but device I/O inside it still occupies the UI
                // thread.
                selectSH.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        try {
                            String sn = snText.getText().trim();
                            
                            SerialNumberCheck serialNumberChecker = new SerialNumberCheck(sn);
                            // A serial that fails the check aborts before anything is written, and
                            // the status turns red.
                            if (!serialNumberChecker.checkQA(false)) {
                                throw new FMApplicationException("SerailNumberInvalid");
                            }
                            // Empty when no lookup has run or the last lookup threw, so the device
                            // is never sent a file holding only a serial number.
                            if (deviceValues.isEmpty()) {
                                throw new FMApplicationException("InvalidConfigFile", new String[] { Devices.getText(Devices.AQ) });
                            }
                            // Overwrites the key on each save. The map itself survives until the
                            // next lookup, so a second save without a new order reuses the same
                            // settings.
                            deviceValues.put("serial_number", sn);
                            
                            QuattroDataRetrieverImpl qdr = new QuattroDataRetrieverImpl();
                            
                            ConfigFileManager manager = new ConfigFileManager();
                            // Writes the whole map, including the serial, into the shared
                            // temporary config file under "NV2AQCD"; that same file is what the
                            // next call sends.
                            manager.putDirectValues(ConfigFileManager.tmpCFGfile, "NV2AQCD", deviceValues);
    
                            String configPort = Util.getQAProductionProperty("ConfigPort");
    
                            // Sends the temporary file to the device on the configured port and
                            // also sets the device's date and time.
                            AOPFactory.getQuattroFactoryProxy(qdr, configPort).setFileToDeviceAndSetDateAndTime((byte) -128, "9000", ConfigFileManager.tmpCFGfile);
    
                            statusLabel.setBackground(FMConstants.Color_Green);
                            
                            // Reached only when every step above succeeded, so the contrast dialog
                            // opens just for a saved device.
                            new QuattroContrastRateDialog(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM, configPort).open();
                            
                        } catch (FMApplicationException e) {
                            ApplicationExceptionHandler.handle(selectSH, e);
                            statusLabel.setBackground(FMConstants.Color_Red);
                        } finally {
                            orderNumberText.setFocus();
                            snText.setText("");
                            orderNumberText.setText("");
                        }
                    }
                });
            }
        });

        snText.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                // Enter with a non-empty serial simulates a click on Save; the empty `Event`
                // carries no data because the save listener ignores it.
                if (event.character == '\r' && snText.getText().length() > 0) {
                    saveButton.notifyListeners(SWT.Selection, new Event());
                }
            }
        });
        
        orderNumberText.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                // Enter with a non-empty order number looks the order up in the "production/QA"
                // folder under the configured definition directory.
                if (event.character == '\r' && orderNumberText.getText().length() > 0) {
                    String dir = Util.getApplicationProperties("database.application.definition.dir");
                    try {
                        // The trimmed order number is used; the result replaces the map rather
                        // than merging into it.
                        deviceValues = new DeviceVerifierFacade().getQuattroSettingsByOrderNumber(dir + "/production/QA", orderNumberText.getText().trim());
                    } catch (Exception e) {
                        // On failure a log entry is written and deviceValues is emptied, so a
                        // following save is refused.
                        deviceValues = new HashMap<String, String>();
                        log.error("Error: ", e);
                    }
                    // Focus moves to the serial field whether or not the lookup succeeded.
                    snText.setFocus();
                }
            }
        });

        orderNumberText.setFocus();
        // Sizes the shell to its content so `BaseDialog.open` can centre it by its packed bounds.
        selectSH.pack();
    }
    
    protected void calibrate() throws FMApplicationException{
        // Sends all four gases in a fixed order, A1 to A4, each carrying its spinner value and
        // checkbox state, so unchecked gases are still included, flagged false.
        ArrayList<CalibrateGas> gases = new ArrayList<CalibrateGas>();
        try {
            gases.add(new CalibrateGas("A1", Integer.valueOf(h2s.getNVPValue()), h2sSelection.getSelection()));
            gases.add(new CalibrateGas("A2", Integer.valueOf(co.getNVPValue()), coSelection.getSelection()));
            gases.add(new CalibrateGas("A3", Integer.valueOf(o2.getNVPValue()), o2selection.getSelection()));
            gases.add(new CalibrateGas("A4", Integer.valueOf(lel.getNVPValue()), lelSelection.getSelection()));
            
            QuattroDataRetrieverImpl qdr = new QuattroDataRetrieverImpl();
            
            AOPFactory.getQuattroProxy(qdr).calibrateGas(gases);
        } catch (NumberFormatException e) {
            log.error("Error: ", e);
        }

    }

}
