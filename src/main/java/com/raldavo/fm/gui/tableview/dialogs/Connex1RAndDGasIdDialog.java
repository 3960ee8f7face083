/*
 * Lets the user set a Connex1 instrument's gas ID and serial number and switch it to user mode, to
 * mfg mode or off. The constructor reads properties A507 and A090 through the Connex1 proxy and
 * parses them into map. init builds a dropdown and a text box and fills them from map. Each device
 * action builds a fresh Connex1DataRetrieverImpl and goes through AOPFactory.getConnex1Proxy. The
 * two mode actions then reread the instrument and refresh the widgets from the new map.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Connex1ConfigConverter;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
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

public class Connex1RAndDGasIdDialog extends BaseDialog {
	Logger log = Logger.getLogger("Connex1RAndDGasIdDialog");
	public static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	/**
	 * Holds the last parsed instrument values. It starts empty and is replaced only when a parse
	 * succeeds, so a failed parse leaves the previous values in place.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private HashMap<String, String> gasIdNameMap;
	
	public Connex1RAndDGasIdDialog(Shell parent, int style) throws FMApplicationException {
		super(parent, style);
		// Reads the instrument before any widget exists, so map is ready when init fills the
		// fields. An FMApplicationException from the read aborts construction.
		loadFromInstrument();
	}
	
	protected void init() {
		selectSH = new Shell(getParent().getShell(),
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		selectSH.setLayout(gridLayout);
		selectSH.setSize(300, 200);
		selectSH.setText("Change Gas ID");
		
		Composite dropdownComposite = new Composite(selectSH, SWT.NONE);
        final GridLayout dropdownLayout = new GridLayout();
        dropdownLayout.numColumns = 2;
        dropdownComposite.setLayout(dropdownLayout);
        final FMGUIFactory factory = new FMGUIFactory();
        // The dropdown key "GasId" is the same key the user mode handler reads back from
        // factory.getValues().
        factory.createLabeledDropDown("GasId", dropdownComposite, "GasId", new String[]{"H2S", "O2", "CO", "SO2", "LowRangeH2S", "LowRangeSO2"});
        
        Composite spanComposite = new Composite(dropdownComposite, SWT.NONE);
        final GridLayout spanLayout = new GridLayout();
        spanLayout.numColumns = 3;
        spanComposite.setLayout(spanLayout);
        GridData spanData = new GridData();
        spanData.horizontalSpan = 2;
        spanComposite.setLayoutData(spanData);
        
        factory.createLabeledTextBox("SerialNumber", dropdownComposite, "SerialNumber", true, 18, "US-ASCII");
        
        gasIdNameMap = new HashMap<String, String>();
        gasIdNameMap.put("0", "H2S");
        gasIdNameMap.put("1", "O2");
        gasIdNameMap.put("2", "CO");
        gasIdNameMap.put("3", "SO2");
        gasIdNameMap.put("4", "LowRangeH2S");
        gasIdNameMap.put("5", "LowRangeSO2");
        
        try {
        	// Fills the dropdown and text box from map. A failure is only logged, leaving the
        	// widgets at their defaults.
        	factory.setDeviceValues(map);
        } catch (Exception e1) {
        	log.error("Error: ", e1);
        }
		
		
		Composite buttons = new Composite(selectSH,SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout buttonsLayout = new GridLayout();
		// Three columns hold four buttons, so the close button wraps onto a second row.
		buttonsLayout.numColumns = 3;
		buttonsLayout.horizontalSpacing = 10;
		buttons.setLayout(buttonsLayout);

		Button userButton = new Button(buttons, SWT.NONE);
		userButton.setText("user mode");
		userButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// Sends the dropdown and text box values, then switches to user mode with only
					// the chosen gas ID, which also refreshes the widgets from the instrument.
					Map<String, String> dlg_values = factory.getValues();
					
					Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();

					AOPFactory.getConnex1Proxy(retriever).setValuesToDeviceWithGasId(dlg_values);
					String gasId = dlg_values.get("GasId");
					userMode(factory, gasId);
				} catch (FMApplicationException e) {
					// Device errors here are shown to the user and user mode is not entered. The
					// ParseException below is only logged.
					ApplicationExceptionHandler.handle(selectSH, e);
					return;
				} catch (ParseException e) {
					log.error("Error: ", e);
				}
			}
		});

		Button mfgButton = new Button(buttons, SWT.NONE);
		mfgButton.setText("mfg mode");
		mfgButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				mfgMode(factory);
			}
		});
		
		Button offButton = new Button(buttons, SWT.NONE);
		offButton.setText("turn off");
		offButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				turnOff();
			}
		});

		Button closeButton = new Button(buttons, SWT.NONE);
		closeButton.setText("close");
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.close();
			}
		});

	}
	
	/**
	 * Switches the instrument to user mode for the given gas ID and reloads the widgets. Errors
	 * are only logged, so the caller cannot tell whether it worked.
	 */
	void userMode(FMGUIFactory factory, String gasId) {
		try {
			Map<String, String> values = new HashMap<String, String>();
			values.put("GasId", gasId);
			
			Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
			AOPFactory.getConnex1Proxy(retriever).setToUserMode(values);
			loadFromInstrumentToDialog(factory);
			
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
			return;
		}
		
	}
	
	/**
	 * Requests mfg mode with an empty value map, then reloads the widgets and turns the instrument
	 * off. An FMApplicationException from the mode request skips both later steps. Reload errors
	 * are swallowed inside loadFromInstrumentToDialog, so turnOff still runs after them.
	 */
	void mfgMode(FMGUIFactory factory) {
		try {
			Map<String, String > values = new HashMap<String, String >();
			Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
			AOPFactory.getConnex1Proxy(retriever).setToMfgMode(values);
			loadFromInstrumentToDialog(factory);
			turnOff();
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
			return;
		}
	}
	
	/**
	 * Errors are logged and not shown to the user.
	 */
	void turnOff() {
		try {
			Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
			AOPFactory.getConnex1Proxy(retriever).sendTurnOffCmd();
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
			return;
		}
	}
	
	private void loadFromInstrument() throws FMApplicationException {		
		Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
		// Both properties are requested in one call, and the reply is parsed as a single config
		// string.
		String[] properties = { "A507", "A090" };
		String input = AOPFactory.getConnex1Proxy(retriever).getProperties(properties);
		Connex1ConfigConverter connex1ConfigConverter = new Connex1ConfigConverter();

		try {
			// The reply gets a ">" prefix before parsing. An IOException or DecoderException is
			// logged and map keeps its previous contents.
			map = connex1ConfigConverter.parseConfigInputString(">" + input);
		} catch (IOException e) {
			log.error("Error: ", e);
		} catch (DecoderException e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * Rereads the instrument and refreshes the widgets. Every exception is logged and swallowed,
	 * so callers carry on regardless.
	 */
	private void loadFromInstrumentToDialog(FMGUIFactory factory) {
		try {
			loadFromInstrument();
			factory.setDeviceValues(map);
		} catch (FMApplicationException e) {
			log.error("Error: ", e);
		} catch (Exception e1) {
			log.error("Error: ", e1);
		}
	}
}
