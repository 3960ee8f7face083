/*
 * Shows a small modal dialog with one box per calibration gas (H2S, SO2, CO and O2) and a
 * Calibrate button. init() creates the boxes through FMGUIFactory and fills them from the default
 * values file in the device data directory. Clicking Calibrate calls calibrate(), which sends the
 * factory's values through a Connex1 proxy. Any FMApplicationException from that call is shown
 * over the dialog.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class Connex1CalibrationDialog extends BaseDialog {

	Logger log = Logger.getLogger("Connex1CalibrationDialog");
	
	public static final ResourceLocator guiMessageResource
								=MessageResourceFactory.getGUIMessageResource();
	
	/**
	 * Set in init(). calibrate() depends on it to collect the entered concentrations, so it needs
	 * init() to have run first.
	 */
	private FMGUIFactory factory;
	public Connex1CalibrationDialog(Shell parent, int style) {
		super(parent, style);	
	}

	@Override
	protected void init() {
		selectSH=new Shell(getParent().getShell(),
							SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);
		selectSH.setLayout(new GridLayout());
		// A fixed size with no pack(), so the boxes and button must fit within 300 by 200 pixels.
		selectSH.setSize(300, 200);
		selectSH.setText(dialogMsgResource.getMessage("CalibrationDialogTitle"));
		
		Composite composite = new Composite(selectSH, SWT.NONE);
    	GridLayout layout = new GridLayout();
    	layout.numColumns = 3;
    	composite.setLayout(layout);
    	
    	factory = new FMGUIFactory();
    	
    	Label h2sLabel = new Label(composite, SWT.NONE); 
    	h2sLabel.setText(guiMessageResource.getMessage("H2S"));
    	// The font belongs to the display and is released by the dispose listener when the shell
    	// closes.
    	final Font boldFont = new Font(selectSH.getDisplay(),"Arial",8,SWT.BOLD);
    	selectSH.addDisposeListener(new DisposeListener() {
    		public void widgetDisposed(DisposeEvent event) {
    			boldFont.dispose();
    		}
    	});
    	h2sLabel.setFont(boldFont);
    	// The key names the box inside the factory, and the factory's getValues() later passes it
    	// to the calibration call.
    	factory.createSmallLabeledTextBox("H2S_CalGasConcentration",composite, "CalGasConcentration", "ppm", 0, 5d, 50d);
    	
    	Label so2Label = new Label(composite, SWT.NONE);
    	so2Label.setText(guiMessageResource.getMessage("SO2"));
		so2Label.setFont(boldFont);
    	factory.createSmallLabeledTextBox("SO2_CalGasConcentration",composite, "CalGasConcentration", "ppm", 1, 5d, 70d);
    	
    	Label coLabel = new Label(composite, SWT.NONE);
    	coLabel.setText(guiMessageResource.getMessage("CO"));
    	coLabel.setFont(boldFont);
    	factory.createSmallLabeledTextBox("CO_CalGasConcentration",composite, "CalGasConcentration", "ppm", 0, 25d, 500d);
    	
    	Label o2Label = new Label(composite, SWT.NONE);
    	o2Label.setText(guiMessageResource.getMessage("O2"));
		o2Label.setFont(boldFont);
    	factory.createSmallLabeledTextBox("O2_CalGasConcentration",composite, "CalGasConcentration", "%O2", 1, 5d, 20.9d);
    	/**********************************
    	 * Load default calibration gas values
    	 **********************************/
    	String dataDir = Util.getApplicationProperties("config.data.device");
		String defaultFile = dataDir + "/C1DefaultCalGas.BWT";
		Map<String, String> map = Util.readNVFile(defaultFile, "");
    	try {
    		// If the defaults file cannot be applied, the error is logged with its stack trace and
    		// the boxes keep their initial contents.
    		factory.setDeviceValues(map);
		} catch (Exception e) {
			log.error("Error: ", e);
		}
    	
    	
    	Composite buttons = new Composite(selectSH, SWT.NONE);
    	// The button row grabs the spare vertical space and stays centered below the gas boxes.
    	buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true));
    	GridLayout gridLayout = new GridLayout();
    	gridLayout.numColumns = 2;
    	gridLayout.horizontalSpacing = 10;
    	buttons.setLayout(gridLayout);
    	
    	Button okButton = new Button(buttons, SWT.NONE);
    	okButton.setText(dialogMsgResource.getMessage("calibrate"));
    	
    	
    	okButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent event) {
    			
    			try {
    				// Errors are shown with this shell as parent, and the dialog stays open so the
    				// user can correct a value and retry.
    				calibrate();
    			} catch (FMApplicationException e) {
    				ApplicationExceptionHandler.handle(selectSH, e);
    			}
    		}
    	});
	}
	
	/**
	 * A fresh retriever is created on every click. NumberFormatException and ParseException are
	 * logged and rethrown as FMApplicationException, which propagates to the caller like other
	 * calibration failures.
	 */
	protected void calibrate() throws FMApplicationException {
		try {
			Connex1DataRetrieverImpl connex1 = new Connex1DataRetrieverImpl();
			// The retriever is wrapped in the AOP proxy, and the values go through the proxy
			// rather than directly to the retriever.
			AOPFactory.getConnex1Proxy(connex1).calibrateGas(factory.getValues());
		} catch (NumberFormatException e) {
			log.error("Error: ", e);
			// Both parse failures map to the same "NotNumber" message, with the localized
			// concentration label as its argument.
			throw new FMApplicationException("NotNumber", new String[] {guiMessageResource.getMessage("CalGasConcentration")});
		} catch (ParseException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("NotNumber", new String[] {guiMessageResource.getMessage("CalGasConcentration")});
		}

	}
}
