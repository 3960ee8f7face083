/*
 * Builds a calibration dialog with four spinners, for H2S, CO, O2 and LEL, each paired with a
 * checkbox that starts ticked, plus a calibrate button. calibrate collects one CalibrateGas per
 * ticked gas with its spinner value and sends the list through the proxy that AOPFactory wraps
 * around a new MXDataRetrieverImpl. The defaults, widgets and the isMaxXT, getO2SpanLow and
 * getO2SpanHigh hooks are protected, so a subclass can change the O2 range and its focus check.
 * Failures that become FMApplicationException are shown through ApplicationExceptionHandler on the
 * dialog shell.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.MXDataRetrieverImpl;
import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.AGasSpecificCommand;
import com.raldavo.fm.device.communication.bwir.commands.CalibrateGas;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class MXCalibrationDialog extends BaseDialog {

	Logger log = Logger.getLogger("MXCalibrationDialog");
	
    /**
     * The defaults are strings because setNVPValue and addFocusListener take strings; each one
     * lies inside its spinner's range: 250 in 100 to 2000, 1000 in 350 to 10000, 180 in 50 to 299
     * and 500 in 100 to 1000.
     */
    protected String H2S_DEFAULT = "250";
    protected String CO_DEFAULT = "1000";
    protected String O2_DEFAULT = "180";
    protected String LEL_DEFAULT = "500";
	  
    public static final ResourceLocator guiMessageResource= MessageResourceFactory.getGUIMessageResource();
    
    /**
     * Each checkbox decides whether its gas goes into the calibration list.
     */
    protected Button h2sSelection;
    protected Button coSelection;
    protected Button o2selection;
    protected Button lelSelection;
    protected MCLabelledSpinnerWUnit h2s;
    protected MCLabelledSpinnerWUnit co;
    protected MCLabelledSpinnerWUnit o2;
    protected MCLabelledSpinnerWUnit lel;
   
	public MXCalibrationDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void init() {
		 selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        selectSH.setLayout(new GridLayout());
        selectSH.setSize(230, 200);
        selectSH.setText(dialogMsgResource.getMessage("CalibrationDialogTitle"));
       
        Composite composite = new Composite(selectSH, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        //H2S
        this.h2s = new MCLabelledSpinnerWUnit(composite, SWT.NONE, 
    			guiMessageResource.getMessage("H2S_name"),
    			guiMessageResource.getMessage("ppm"), 100,2000,1);
        h2s.setNVPValue(H2S_DEFAULT);
        h2s.addFocusListener(H2S_DEFAULT);
        h2s.setControlWidths(new Integer[]{60,40});
        h2sSelection = new Button(composite, SWT.CHECK);
        h2sSelection.setSelection(true);

        //CO
        this.co = new MCLabelledSpinnerWUnit(composite, SWT.NONE, 
    			guiMessageResource.getMessage("CO_name"),
    			guiMessageResource.getMessage("ppm"), 350,10000,1);
        co.setNVPValue(CO_DEFAULT);
        co.addFocusListener(CO_DEFAULT);
        co.setControlWidths(new Integer[]{60,40});
        coSelection = new Button(composite, SWT.CHECK);
        coSelection.setSelection(true);

      //O2
    	this.o2 = new MCLabelledSpinnerWUnit(composite, SWT.NONE, 
    			guiMessageResource.getMessage("O2_name"),
    			guiMessageResource.getMessage("%O2"), getO2SpanLow(), getO2SpanHigh(),1);
    	o2.setNVPValue(O2_DEFAULT);
    	// With the default isMaxXT of true, the O2 focus listener also receives the minimum,
    	// maximum and exclusion limits from FMConstants; a subclass returning false gets the plain
    	// form used by the other gases.
    	if(isMaxXT()){
    		o2.addFocusListener(O2_DEFAULT,FMConstants.O2LIMIT_MIN,FMConstants.O2LIMIT_MAX,FMConstants.O2LIMIT_EXCLUDE_MIN,FMConstants.O2LIMIT_EXCLUDE_MAX);
    	}else{
    		o2.addFocusListener(O2_DEFAULT);
    	}
    	o2.setControlWidths(new Integer[]{60,40});
    	
        o2selection = new Button(composite, SWT.CHECK);
        o2selection.setSelection(true);
        
        //LEL
        this.lel = new MCLabelledSpinnerWUnit(composite, SWT.NONE, 
    			guiMessageResource.getMessage("LEL_name"),
    			guiMessageResource.getMessage("%LEL"), 100, 1000, 1);
        lel.setNVPValue(LEL_DEFAULT);
        lel.addFocusListener(LEL_DEFAULT);
        lel.setControlWidths(new Integer[]{60,40});
        
        lelSelection = new Button(composite, SWT.CHECK);
        lelSelection.setSelection(true);
        
		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		buttons.setLayout(gridLayout);

		Button okButton = new Button(buttons, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("calibrate")); 
		// calibrate runs on the UI thread inside the click handler; only FMApplicationException
		// reaches the handler here.
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try{
					calibrate();
				}catch(FMApplicationException ex){
					ApplicationExceptionHandler.handle(selectSH, ex); 
				}
			}
		});
		selectSH.pack(); // the fixed size cuts off the button with larger (GTK) fonts
	}
	
	/**
	 * Read once in init to choose how the O2 focus listener is registered.
	 */
	protected boolean isMaxXT(){
		return true;
	}
	
	/**
	 * Upper bound of the O2 spinner, read during init; an override has to return its value before
	 * init runs.
	 */
	protected Integer getO2SpanHigh(){
		return 299;
	}
	
	/**
	 * Lower bound of the O2 spinner, read during init together with getO2SpanHigh.
	 */
	protected Integer getO2SpanLow(){
		return 50;
	}
	
	protected void calibrate() throws FMApplicationException {
		
		// Gases are added in the order H2S, CO, O2, LEL. If no box is
		// ticked, an empty list is still passed to calibrateGas.
		ArrayList<CalibrateGas> gases = new ArrayList<CalibrateGas>();
		// Integer.valueOf throws NumberFormatException on a non-numeric spinner value; that
		// exception is only logged, and because the proxy call comes later nothing is sent and the
		// user sees no message.
		try {
			
			if(h2sSelection.getSelection()){
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_H2S, Integer.valueOf(h2s.getNVPValue())));
			}
			if(coSelection.getSelection()){
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_CO, Integer.valueOf(co.getNVPValue())));
			}
			if(o2selection.getSelection()){
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_O2, Integer.valueOf(o2.getNVPValue())));
			}
			if(lelSelection.getSelection()){
				gases.add(new CalibrateGas(AGasSpecificCommand.GASTYPE_LEL, Integer.valueOf(lel.getNVPValue())));
			}
			
	    	// A new retriever and communication logic are built on every click; none are kept
	    	// between calibrations.
	    	MXDataRetrieverImpl retriever = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
	    	AOPFactory.getMXProxy(retriever).calibrateGas(gases);
			
		} catch (NumberFormatException e) {
		    log.error("Error: ", e);
		} catch (ACommand.CommandParameterException e) {
		    log.error("Error: ", e);
		    // A bad command parameter becomes a DeviceCommunicationError whose single argument is
		    // the display text for Devices.MX.
		    throw new FMApplicationException("DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		}
	}	
}
