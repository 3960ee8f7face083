/*
 * Builds a modal dialog that shows the sensor installed in slot 5 and lets the user read a block
 * of compensation factors from the device, edit them in three groups of text boxes, and write them
 * back. init() queries the sensor type once over its own link, then lays out the Span, Baseline
 * and Linearity boxes through an FMGUIFactory whose ids tie each box to a position in the device
 * reply. read() sends the query command, decodes 34 four-hex-digit words into a map keyed by those
 * ids and hands it to the factory. A successful read enables Write. write() collects the factory's
 * values, encodes each into hex and sends them all in one set command.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.BroncoDataRetrieverImpl;
import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.widgets.LabeledStringTextBoxWidget;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SensorCompensationFactorDialog extends BaseDialog {
	Logger log = Logger.getLogger("SensorCompensationFactorDialog");
	private static final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();
	/**
	 * Replaced by a new instance in read() and write(); each use opens a link and closes it in a
	 * finally block.
	 */
	BroncoDataRetrieverImpl retriever = null; 
	/**
	 * Maps box id to decoded value and is rebuilt on every read().
	 */
	Map<String, String> valuesMap;
	/**
	 * Owns every compensation text box, so read() fills them and write() collects them through it
	 * by id.
	 */
	private FMGUIFactory factory;
	/**
	 * Disabled until read() gets a reply containing "=", so nothing can be written before the
	 * boxes hold device values.
	 */
	private Button writeButton;
	
	public SensorCompensationFactorDialog(Shell parent, int style) {
		super( parent, style );
	}
	
	/**
	 * Builds the shell and every widget; the sensor query finishes before any layout, and a failed
	 * query only leaves the sensor box blank.
	 */
	@Override
	protected void init() {
		factory = new FMGUIFactory();
		selectSH = new Shell( getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM );
		selectSH.setLayout( new GridLayout() );
		selectSH.setSize( 400, 500 );
	    selectSH.setText(dialogMsgResource.getMessage("CompensationFactorsTitle") );
		
		String slot5SensorType = "";
		retriever = new BroncoDataRetrieverImpl();
		try {
			retriever.openLink();
			slot5SensorType = retriever.getSlot5SensorType();
		} catch (FMApplicationException e1) {
			// The stack trace is printed and slot5SensorType stays empty, which later leaves the
			// sensor box blank.
			e1.printStackTrace();
		} finally {
			// The link is closed whether or not the query succeeded; a failure to close is only
			// logged.
			try {
				retriever.closeLink();
			} catch (Exception e) {
				log.error( "Error: ", e );
			}
		}
		/* SENSOR TYPE */
		Group compositeSensor = new Group( selectSH, SWT.NONE );
		GridLayout sensorLayout = new GridLayout();
		sensorLayout.numColumns = 2;
		compositeSensor.setLayout( sensorLayout );
		LabeledStringTextBoxWidget widget = new LabeledStringTextBoxWidget("", compositeSensor, "Sensor Installed",
			false, 0, 0, 10, "");
		String slot5SensorName = null;
		// A missing type, or one with no entry in sensorMake, leaves the box blank rather than
		// failing.
		if (null != slot5SensorType && !slot5SensorType.equals("")) {
			Object obj = BroncoCommandConstants.sensorMake.get(slot5SensorType);
			if (null != obj) {
				slot5SensorName = obj.toString();
				widget.setText(slot5SensorName);
			}
		}
		// The box is display only.
		widget.setEnable(false);
		
		Composite composite = new Composite( selectSH,SWT.NONE );
		GridLayout spanLayout = new GridLayout();
		GridLayout baseLineLayout = new GridLayout();
		GridLayout linearityLayout = new GridLayout();
		composite.setSize(300, 300);
		spanLayout.numColumns = 3;
		composite.setLayout( spanLayout );
		
		/* SPAN */
		Group compositeSpan = new Group( composite, 16512);
		compositeSpan.setText(  "Span" ); 		
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		compositeSpan.setLayout(gridLayout1);
		compositeSpan.setSize( 200, 300 );
		
		// These ids must match the keys read() builds: span boxes use "11" to "19", then "190" and
		// "191" for the tenth and eleventh.
		factory.createSmallLabeledTextBox("11", compositeSpan, "-40", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("12", compositeSpan, "-30", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("13", compositeSpan, "-20", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("14", compositeSpan, "-10", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("15", compositeSpan, "-0", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("16", compositeSpan, "10", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("17", compositeSpan, "20", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("18", compositeSpan, "30", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("19", compositeSpan, "40", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("190", compositeSpan, "50", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("191", compositeSpan, "60", "",
				0, -5000.0, 5000.0, true);
		

		/* Baseline */
		Group compositeBaseline = new Group( composite, 128 );
		compositeBaseline.setText( "Baseline" ); 
		baseLineLayout.numColumns = 2;
		compositeBaseline.setLayout(baseLineLayout);
		compositeBaseline.setSize( 200, 300 );

		// Baseline ids follow the same pattern with prefix 2 and are filled from words 12 to 22 of
		// a read.
		factory.createSmallLabeledTextBox("21", compositeBaseline, "-40", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("22", compositeBaseline, "-30", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("23", compositeBaseline, "-20", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("24", compositeBaseline, "-10", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("25", compositeBaseline, "-0", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("26", compositeBaseline, "10", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("27", compositeBaseline, "20", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("28", compositeBaseline, "30", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("29", compositeBaseline, "40", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("290", compositeBaseline, "50", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("291", compositeBaseline, "60", "",
				0, -5000.0, 5000.0, true);
		
		/* Linearity */
		Group compositeLinearity = new Group( composite, 128 );
		compositeLinearity.setText( "Linearity" ); 
		linearityLayout.numColumns = 2;
		compositeLinearity.setLayout(linearityLayout);
		compositeLinearity.setSize( 200, 300 );

		// Linearity has twelve boxes, ids "31" to "39" then "390" to "392", filled from words 23
		// to 34.
		factory.createSmallLabeledTextBox("31", compositeLinearity, "0", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("32", compositeLinearity, "10", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("33", compositeLinearity, "20", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("34", compositeLinearity, "30", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("35", compositeLinearity, "40", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("36", compositeLinearity, "50", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("37", compositeLinearity, "60", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("38", compositeLinearity, "70", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("39", compositeLinearity, "80", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("390", compositeLinearity, "90", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("391", compositeLinearity, "100", "",
				0, -5000.0, 5000.0, true);
		factory.createSmallLabeledTextBox("392", compositeLinearity, "110", "",
				0, -5000.0, 5000.0, true);

		Composite buttons = new Composite( selectSH, SWT.NONE );
		
		GridData okButtonGridData = new GridData( GridData.CENTER, GridData.CENTER, false, false );
		buttons.setLayoutData(okButtonGridData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		buttons.setLayout( gridLayout);
	    Button updateButton = new Button(buttons, SWT.NONE);
	    updateButton.setText("Read");
	    updateButton.setSize(50, 50);
	    updateButton.addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent arg0) {
	        try {
				read();
			} catch (FMApplicationException e) {
				ApplicationExceptionHandler.handle(selectSH, e);
			}
	      }
	    });
	    
	    writeButton = new Button( buttons, SWT.NONE);
	    writeButton.setText("Write");
	    writeButton.setSize(50, 50);
	    // Stays disabled until read() succeeds.
	    writeButton.setEnabled(false);
	    writeButton.addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent arg0) {
	        try {
				write();
			} catch (FMApplicationException e) {
				ApplicationExceptionHandler.handle(selectSH, e);
			}
	      }
	    });
	}	

	/**
	 * Sends the "153D?" query. When the reply has "=", it decodes the hex text after the first "="
	 * as 4-character words, routes each word to a box id and hands the map to the factory. A PASS
	 * or FAIL box follows, and PASS enables Write. A reply too short for 136 hex characters raises
	 * StringIndexOutOfBoundsException. The outer catch logs it after the link is closed, so no
	 * message box appears and Write is left as it was.
	 */
	protected void read() throws FMApplicationException {
		valuesMap = new HashMap<String, String>();		
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("153D");
		strbuf.append( "?" );
		try {
			System.out.println("Sending Command");
			String result = "";
			try {
				retriever = new BroncoDataRetrieverImpl();
				retriever.openLink();
				String response = retriever.sendAndRecieveCmd( strbuf.toString() );
				String fieldValue = "";
				// Without "=" nothing is decoded and the result is FAIL.
				if(null != response && response.contains("=")){
					// k counts words overall (1 to 34) and picks the group; m and l number the
					// words inside the Baseline and Linearity groups.
					int k = 1;
					int l = 1;		
					int m = 1;
					// j is always i + 4, so the j != 140 test ends the loop after i = 132: 34
					// words, covering hex characters 0 to 135.
					for (int i = 0,j = 4; i <= 136 && i != 140 && j != 140; i += 4, j += 4) {
						fieldValue = "";
						try {
							// Each word's two character pairs are swapped before conversion, for
							// example "1A2B" becomes "2B1A".
							fieldValue =  String
									.valueOf(Util.getSignedLongInC(SensorCompensationFactorDialog.reverse(response.split("=")[1].substring(i,j))));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (DecoderException e) {
							e.printStackTrace();
						}

						// A counter of 1 to 9 gives id prefix plus n, 10 gives prefix plus "90",
						// 11 gives prefix plus "91" and 12 gives prefix plus "92". Adding 80
						// before the put and subtracting it after keeps the counter itself running
						// 10, 11, 12. For example, word 10 sets k to 90, stores "190", drops back
						// to 10, and k++ then makes 11.
						if (k > 22) {
							if (l >= 10) {
								l += 80;
							}
							valuesMap.put(String.valueOf("3" + l), fieldValue);
							if (l >= 90) {
								l -= 80;
							}
							l++;

						} else if (k > 11) {
							if (m >= 10) {
								m += 80;
							}
							valuesMap.put(String.valueOf("2" + m), fieldValue);
							if (m >= 90) {
								m -= 80;
							}
							m++;
						} else {
							if (k >= 10) {
								k += 80;
							}
							valuesMap.put(String.valueOf("1" + k), fieldValue);
							if (k >= 90) {
								k -= 80;
							}
						}
						// Runs for every word, so k keeps counting across all three groups.
						k++;
					}
					// The factory places each value in the box whose id matches its key.
					factory.setDefaultValues(valuesMap);
				}
				if (null != response && response.contains("=")) {
					result = "PASS";
					writeButton.setEnabled(true);
				}else{
					result = "FAIL";
				}
				MessageBox mb = new MessageBox(selectSH);
				mb.setMessage( result );
				mb.open();
			}catch (Exception ee) {
				log.error( ee.getMessage() );
				throw ee;
			} finally {
				try {
					retriever.closeLink();
				} catch (Exception e) {
					log.error( "Error: ", e );
				}
			}
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			log.error( "Error: ", e );
		}
		// i + j adds integers, so this puts keys "2" to "12" with a single space each; it also
		// runs after a logged length or number failure.
		for (int i = 1; i <= 4; i++) {
			for (int j = 1; j <= 8; j++) {
				valuesMap.put(String.valueOf(i + j), " ");
			}
		}
	}

	/**
	 * Collects the factory's values and appends each as a byte-swapped hex word after "153D=", in
	 * the order the returned map iterates its keys. The whole string is sent as one command. An
	 * empty reply reports FAIL and any other reply PASS; unlike read(), nothing here changes the
	 * Write button.
	 */
	protected void write() throws FMApplicationException {
		Map<String,String> values = new HashMap<String,String>();
		try {
			values = factory.getValues();
		} catch (ParseException e1) {
			// Nothing is sent when the values cannot be read.
			e1.printStackTrace();
			return;
		}
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("153D");
		strbuf.append("=");

		try {
		for (String key1 : values.keySet()) {
			// A value that is not an integer stops write() before anything is sent.
			int entry = Integer.parseInt(values.get(key1));
			// reverse() below needs at least four characters in this string.
			String hexValue = Util.encodeIntToHexString(entry, 2);
			hexValue = reverse(hexValue);
			strbuf.append( hexValue );
		}
		} catch (NumberFormatException e) {
			log.error( "Error: ", e );
			return;
		}
		try {
			System.out.println("Sending Command");
			String result = "";
			try {
				retriever = new BroncoDataRetrieverImpl();
				retriever.openLink();
				String result1 = retriever.sendAndRecieveCmd( strbuf.toString() );
				// Only an empty reply counts as failure; the reply's content is not checked
				// further.
				if (result1.equalsIgnoreCase("")) {
					result = "FAIL";
				}else{
					result = "PASS";
				}
				MessageBox mb = new MessageBox(selectSH);
				mb.setMessage( result );
				mb.open();
			} finally {
				try {
					retriever.closeLink();
				} catch (Exception e) {
					log.error( "Error: ", e );
				}
			}
		} catch (NumberFormatException e) {
			log.error( "Error: ", e );
		} 
		
	}
	
	/**
	 * Swaps the first two characters with the next two, as in "0A1B" to "1B0A". Characters after
	 * the fourth are dropped, and input shorter than four throws StringIndexOutOfBoundsException.
	 * read() and write() both use it because the swap undoes itself.
	 */
	public static String reverse(String intValue) {
		String str = intValue.substring(2, 4);
		str = str+intValue.substring(0, 2);
		return str;
	}
}
