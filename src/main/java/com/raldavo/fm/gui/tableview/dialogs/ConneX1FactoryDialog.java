/*
 * Provides a factory-floor dialog for ConneX1 units that combines gas calibration, order-based
 * device setup and device verification. init() builds four calibration-gas boxes through
 * FMGUIFactory and fills them from a defaults file. It also adds serial-number and order-number
 * fields, plus Save, Calibrate and Verify buttons. Calibrate passes the factory's values to
 * calibrate(), which sends them through a Connex1 proxy. Save checks and hex-encodes the serial
 * number, applies settings found by order number, marks the status strip green or red, and clears
 * both fields. Enter in the serial field moves to the order field, and Enter there triggers Save.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.facade.DeviceVerifierFacade;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.device.Connex1VerifyDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConneX1FactoryDialog extends BaseDialog {

	Logger log = Logger.getLogger("ConneX1FactoryDialog");
	
	public static final ResourceLocator guiMessageResource
								=MessageResourceFactory.getGUIMessageResource();
	protected Map<String, String> deviceValues = new HashMap<String, String>();

	/**
	 * Created in init(). calibrate() reads the box values from it, so calibrate() cannot work
	 * before init() has run.
	 */
	private FMGUIFactory factory;
	public ConneX1FactoryDialog(Shell parent, int style) {
		super(parent, style);	
	}

	@Override
	protected void init() {
		
		selectSH=new Shell(getParent().getShell(),
							SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);
		selectSH.setLayout(new GridLayout());
		// Given a fixed size and never packed, so extra widgets must fit within 320 by 380 pixels.
		selectSH.setSize(320, 380);
		selectSH.setText("ConneX1 CONFIG");
		
		Composite composite = new Composite(selectSH, SWT.NONE);
    	GridLayout layout = new GridLayout();
    	layout.numColumns = 3;
    	composite.setLayout(layout);
    	composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,true));
    	
    	factory = new FMGUIFactory();
    	
    	final Font boldFont = new Font(selectSH.getDisplay(),"Arial",8,SWT.BOLD);
    	// The font is a native resource, so it is freed when the shell is disposed.
    	selectSH.addDisposeListener(new DisposeListener() {
    		public void widgetDisposed(DisposeEvent e) {
    			boldFont.dispose();
    		}
    	});
    	Label h2sLabel = new Label(composite, SWT.NONE); 
    	h2sLabel.setText(guiMessageResource.getMessage("H2S"));
    	h2sLabel.setFont(boldFont);
    	// Each gas gets a bold name label followed by a box created through the factory under the
    	// given key, and the factory later supplies these values to calibrate().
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
		// Defaults come from a name-value file in the device data directory, joined with a
		// slash.
		String defaultFile = dataDir + "/C1DefaultCalGas.BWT";
		Map<String, String> map = Util.readNVFile(defaultFile, "");
    	try {
    		// If the defaults cannot be applied, the error is logged and the dialog still opens
    		// with the boxes as created.
    		factory.setDeviceValues(map);
		} catch (Exception e) {
			log.error(e.getStackTrace());
		}
		
		
		Composite snComposite = new Composite(selectSH, SWT.NONE);
		GridLayout snLayout = new GridLayout();
		snLayout.numColumns = 2;
		snComposite.setLayout(snLayout);
		GridData snData = new GridData();
		snData.horizontalSpan = 3;
		snComposite.setLayoutData(snData);
		// This replaces the layout data set just above, so the panel spans two columns and fills
		// horizontally.
		snComposite.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, false, 2, 1));
		
		
		Label snLabel = new Label(snComposite, SWT.NONE);
		snLabel.setText("Serial Number:");
		final Text snText = new Text(snComposite, SWT.BORDER);
		snText.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));
		
			
		Label orderNumberLabel = new Label(snComposite, SWT.NONE);
		orderNumberLabel.setText("Order Number:");
		final Text orderNumberText = new Text(snComposite, SWT.BORDER);
		orderNumberText.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));

    	Composite buttons = new Composite(selectSH, SWT.NONE);
    	buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
    	// numColumns is left at its default of one, so each button sits on its own row.
    	GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;    	
    	gridLayout.verticalSpacing = 10;
    	buttons.setLayout(gridLayout);
    	Button saveButton = new Button(buttons, SWT.NONE);
    	saveButton.setText("Save to Device");
    	saveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false,2,1));
    	
    	// Hidden placeholder button
    	Button tempButton = new Button(buttons, SWT.NONE);    	
    	tempButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false,2,1));
    	// A hidden control still takes its grid cell, so this leaves a blank row between Save and
    	// Calibrate.
    	tempButton.setVisible(false);

    	
		Button okButton = new Button(buttons, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("calibrate"));
		okButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
    	
    	
    	okButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent event) {
    			
    			try {
    				// Calibration failures raised as FMApplicationException are shown to the user,
    				// including a concentration that calibrate() cannot read as a number.
    				calibrate();
    			} catch (FMApplicationException e) {
    				// The shell is passed as the parent for the error report, so messages appear
    				// over this dialog.
    				ApplicationExceptionHandler.handle(selectSH, e);
    			}
    		}
    	});
    	
    	
    	// Opens the verification dialog owned by this shell, so it stays modal over the factory
    	// dialog.
    	Button verifyB = new Button(buttons, SWT.NONE);
    	verifyB.setText("Verify Device");
    	verifyB.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
    	
    	verifyB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Connex1VerifyDialog dlg = new Connex1VerifyDialog(
						selectSH, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
				dlg.open();
			}

		});
		
    	
		final Label statusLabel = new Label(selectSH, SWT.NONE);
    	statusLabel.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, false));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Resets the status strip before each attempt so an earlier green or red result
				// does not stay on screen.
				statusLabel.setBackground(Display.getDefault().getSystemColor(
						SWT.COLOR_WIDGET_BACKGROUND));
				// The work is queued to run later on the UI thread, so the listener returns first.
				selectSH.getDisplay().asyncExec(new Runnable() {			
					public void run() {
						try {
							/**
							 * Validate the serial number - if invalid, report it and
							 * skip writing the device settings
							 */
							String sn = snText.getText().trim();
							// An invalid serial throws before anything is encoded or written, and
							// control jumps to the red-status handler.
							if(!new SerialNumberCheck(sn).checkCO(false)){
								throw new FMApplicationException("SerialNumberInvalid");
							}
							//encode serial number
							try {
								// If US-ASCII is unsupported, the error is logged and the plain
								// serial text is passed on unencoded.
								sn = AppUtil.arrayToHexEncodedString(new String[] {sn}, 18,
										"US-ASCII");
							} catch (UnsupportedEncodingException e) {
								log.error("Error: ", e);
							}
							
							String dir = Util
									.getApplicationProperties("database.application.definition.dir");
							// Settings are looked up under the production/CO subfolder of the
							// configured definitions directory, using the trimmed order number.
							dir += "/production/CO";
							new DeviceVerifierFacade()
									.setConnex1SettingsByOrderNumber(dir,orderNumberText.getText().trim(), sn);
							statusLabel.setBackground(FMConstants.Color_Green);
						} catch (FMApplicationException e) {
							ApplicationExceptionHandler.handle(selectSH, e);
							statusLabel.setBackground(FMConstants.Color_Red);
						} finally {
							// Both fields are cleared and focus returns to the serial field, so
							// the next unit can be entered straight away.
							snText.setFocus();
							snText.setText("");
							orderNumberText.setText("");
						}
					}
				});
			}
		});

		// return in order number triggers save
		orderNumberText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				// Save is triggered only for Enter with a non-empty order number. notifyListeners
				// calls the Save listener directly with an empty event.
				if (event.character == SWT.CR && orderNumberText.getText().length() > 0) {
					saveButton.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		// return in serial number moves to order number
		snText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				// Enter in an empty serial field does nothing, so the user cannot skip to the
				// order number without a serial.
				if (event.character == SWT.CR&&snText.getText().length()>0) {
					orderNumberText.setFocus();
				}
			}
		});
		snText.setFocus();
		
	}
	
	
	/**
	 * Only NumberFormatException and ParseException are translated here. Any
	 * FMApplicationException raised inside passes through unchanged.
	 */
	protected void calibrate() throws FMApplicationException {
		try {
			Connex1DataRetrieverImpl connex1 = new Connex1DataRetrieverImpl();
			// A new retriever is built on every call. Number and parse errors are logged and
			// rethrown as FMApplicationException, which propagates to the button listener.
			AOPFactory.getConnex1Proxy(connex1).calibrateGas(factory.getValues());
		} catch (NumberFormatException e) {
			log.error("Error: ", e);
			// Both catches produce the same "NotNumber" error, with the localized field name as
			// its argument.
			throw new FMApplicationException("NotNumber", new String[] {guiMessageResource.getMessage("CalGasConcentration")});
		} catch (ParseException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("NotNumber", new String[] {guiMessageResource.getMessage("CalGasConcentration")});
		}

	}
	
}
