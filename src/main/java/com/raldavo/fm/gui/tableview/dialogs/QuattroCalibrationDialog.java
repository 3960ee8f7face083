/*
 * Builds a modal dialog where the user sets calibration gas concentrations for four sensors,
 * chooses which ones to calibrate, and sends them to the device. init reads the starting values
 * from a name-value file in the device config directory. It fills four spinners with them and
 * pairs each spinner with a check box, all ticked. The button calls calibrate, which reads every
 * spinner and box into a list of CalibrateGas entries and passes the whole list to the Quattro
 * proxy in one call. A subclass can override three protected methods to change the O2 range and to
 * choose whether the stricter O2 focus check applies.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.device.communication.QuattroCommandConstants;
import com.raldavo.fm.device.communication.bwir.quattro.commands.CalibrateGas;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class QuattroCalibrationDialog extends BaseDialog {
    Logger log = Logger.getLogger("QuattroCalibrationDialog");
    private static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();

    /**
     * Each spinner has the check box declared after it, and that box decides whether the gas is
     * flagged for calibration when the list is sent.
     */
    private MCLabelledSpinnerWUnit h2s;
    private Button h2sSelection;
    private MCLabelledSpinnerWUnit co;
    private Button coSelection;
    private MCLabelledSpinnerWUnit o2;
    private Button o2selection;
    private MCLabelledSpinnerWUnit lel;
    private Button lelSelection;

    public QuattroCalibrationDialog(Shell parent, int style) {
        super(parent, style);
    }

    protected void init() {
        selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        selectSH.setLayout(new GridLayout());
        selectSH.setSize(230, 200);
        selectSH.setText(dialogMsgResource.getMessage("CalibrationDialogTitle"));

        // Each default stays "0" unless its line in the try block parses. If one of the four
        // fails, those before it keep their file values and the rest remain "0".
        String H2S_DEFAULT = "0", CO_DEFAULT = "0", O2_DEFAULT = "0", LEL_DEFAULT = "0";
        Map<String, String> map;
        // Customization "1" reads the defaults from the _BT file instead. Both files are in the
        // device config data directory and are joined to it with a slash.
        String dataDir = Util.getApplicationProperties("config.data.device");
        String customization = Util.getCustomization();

        //check BT
        if(customization.equals("1")) {
      	  String defaultBTFile = dataDir + "/" + "AQDefaultCalGas_BT.BWT";
      	  map = Util.readNVFile(defaultBTFile, "");
      	  
        } else {
      	  String defaultFile = dataDir + "/" + "AQDefaultCalGas.BWT";
      	  map = Util.readNVFile(defaultFile, "");
        }
        
        try {
            // The second argument is 1 for H2S and O2 and 0 for CO and LEL, the same as the last
            // argument given to each gas's spinner below.
            H2S_DEFAULT = Util.getStringWithoutPrecision(map.get("H2S_CalGasConcentration"), 1);
            CO_DEFAULT = Util.getStringWithoutPrecision(map.get("CO_CalGasConcentration"), 0);
            O2_DEFAULT = Util.getStringWithoutPrecision(map.get("O2_CalGasConcentration"), 1);
            LEL_DEFAULT = Util.getStringWithoutPrecision(map.get("LEL_CalGasConcentration"), 0);
        } catch (ParseException e1) {
            log.error("Error: ", e1);
            // The error is shown but init carries on, so the dialog is still built with whatever
            // defaults were set before the failure.
            ApplicationExceptionHandler.handle(getParent().getShell(), new FMApplicationException("InvalidConfigFile", new String[] {Devices.getText(Devices.AQ)}));
        }
        
        Composite composite = new Composite(selectSH, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        // Two columns put each spinner and its check box on one row.
        composite.setLayout(layout);
        h2s = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource.getMessage("H2S_name"), guiMessageResource.getMessage("ppm"), 100, 2000, 1);
        h2s.setNVPValue(H2S_DEFAULT);
        h2s.addFocusListener(H2S_DEFAULT);
        h2s.setControlWidths(new Integer[]{60, 40});
        h2sSelection = new Button(composite, SWT.CHECK);
        h2sSelection.setSelection(true);

        co = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource.getMessage("CO_name"), guiMessageResource.getMessage("ppm"), 30, 1000, 0);
        co.setNVPValue(CO_DEFAULT);
        co.addFocusListener(CO_DEFAULT);
        co.setControlWidths(new Integer[]{60, 40});
        coSelection = new Button(composite, SWT.CHECK);
        coSelection.setSelection(true);

        // The O2 bounds come from getO2SpanLow and getO2SpanHigh rather than literals, so
        // overriding those methods changes this spinner's range.
        o2 = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource.getMessage("O2_name"), guiMessageResource.getMessage("%O2"), getO2SpanLow(), getO2SpanHigh(), 1);
        o2.setNVPValue(O2_DEFAULT);
        // The focus listener gets the FMConstants O2 limits and exclusion bounds only when isMaxXT
        // returns true. It returns false here, so the plain form is used unless a subclass
        // overrides it.
        if (isMaxXT()) {
            o2.addFocusListener(O2_DEFAULT, FMConstants.O2LIMIT_MIN, FMConstants.O2LIMIT_MAX, FMConstants.O2LIMIT_EXCLUDE_MIN, FMConstants.O2LIMIT_EXCLUDE_MAX);
        } else {
            o2.addFocusListener(O2_DEFAULT);
        }

        o2.setControlWidths(new Integer[]{60, 40});
        o2selection = new Button(composite, SWT.CHECK);
        o2selection.setSelection(true);

        lel = new MCLabelledSpinnerWUnit(composite, SWT.NONE, guiMessageResource.getMessage("LEL_name"), guiMessageResource.getMessage("%LEL"), 10, 100, 0);
        lel.setNVPValue(LEL_DEFAULT);
        lel.addFocusListener(LEL_DEFAULT);
        lel.setControlWidths(new Integer[]{60, 40});
        lelSelection = new Button(composite, SWT.CHECK);
        lelSelection.setSelection(true);

        Composite buttons = new Composite(selectSH, SWT.NONE);
        buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.horizontalSpacing = 10;
        buttons.setLayout(gridLayout);

        final Button okButton = new Button(buttons, SWT.NONE);
        okButton.setText(dialogMsgResource.getMessage("calibrate"));

        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Device errors thrown by calibrate are reported over this dialog's shell, and
                    // the dialog is not closed.
                    calibrate();
                } catch (FMApplicationException exception) {
                    ApplicationExceptionHandler.handle(selectSH, exception);
                }
            }
        });
        selectSH.pack(); // the fixed size cuts off the button with larger (GTK) fonts
    }
    
    protected void calibrate() throws FMApplicationException {
        // Entries go in the fixed order A1 to A4, one per spinner, and each carries the spinner
        // value and whether its box is ticked.
        ArrayList<CalibrateGas> gases = new ArrayList<CalibrateGas>();
        try {
            gases.add(new CalibrateGas("A1", Integer.valueOf(h2s.getNVPValue()), h2sSelection.getSelection()));
            // CO and LEL are multiplied by 10 before sending, while H2S and O2 are sent as read.
            // For example, a CO value of 50 goes out as 500 and an LEL value of 25 goes out as
            // 250.
            gases.add(new CalibrateGas("A2", Integer.valueOf(co.getNVPValue()).intValue() * 10, coSelection.getSelection()));
            gases.add(new CalibrateGas("A3", Integer.valueOf(o2.getNVPValue()), o2selection.getSelection()));
            gases.add(new CalibrateGas("A4", Integer.valueOf(lel.getNVPValue()).intValue() * 10, lelSelection.getSelection()));

            QuattroDataRetrieverImpl dataRetriever = new QuattroDataRetrieverImpl();
            AOPFactory.getQuattroProxy(dataRetriever).calibrateGas(gases);
        } catch (NumberFormatException e) {
            log.error("Error: ", e);
        }
    }
    
    /**
     * Overriding these two methods gives the O2 spinner a different range. Here both values come
     * from QuattroCommandConstants.
     */
    protected Integer getO2SpanHigh() {
        return QuattroCommandConstants.QUATTRO_O2_SPAN_HIGH;
    }
    
    protected Integer getO2SpanLow() {
        return QuattroCommandConstants.QUATTRO_O2_SPAN_LOW;
    }
    
    /**
     * Always false here, which selects the plain O2 focus listener in init.
     */
    protected boolean isMaxXT() {
        return false;
    }
}
