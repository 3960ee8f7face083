/*
 * A modal SWT dialog that reads sixteen blanking settings from a device, shows them for editing
 * and writes all sixteen back on save. The constructor fetches the values through the proxy from
 * AOPFactory and decodes them into the int fields. init then builds the widgets from those fields,
 * so it relies on the constructor having filled them first. Each of the four sensor groups (H2S,
 * CO, O2, LEL) has one disable checkbox that turns its three spinners on or off. The save button
 * encodes every widget value back to hex text and sends the whole set in one proxy call.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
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

public class QuattroBlankingConfigDialog extends BaseDialog {
	/**
	 * Logs each read failure in the constructor before it is rethrown as an application exception.
	 */
	Logger log = Logger.getLogger("QuattroBlankingConfigDialog");

	/**
	 * Raw flag values read from keys ending in 51 (A151 to A451). They are shown only through
	 * reverse, where 0 becomes a checked value of 1 and any other value becomes 0.
	 */
	private int h2sDeadZoneBlanking;
	private int coDeadZoneBlanking;
	private int o2DeadZoneBlanking;
	private int lelDeadZoneBlanking;
	/**
	 * Span zone values from the keys ending in 52, one per sensor group.
	 */
	private int h2sSpanBlanking;
	private int coSpanBlanking;
	private int o2SpanBlanking;
	private int lelSpanBlanking;
	/**
	 * Max fields hold the positive baseline zone (keys ending in 53) and Min fields hold the
	 * negative zone (keys ending in 54), matching the spinner labels they fill.
	 */
	private int h2sBlankingMax;
	private int h2sBlankingMin;
	private int coBlankingMax;
	private int coBlankingMin;
	private int o2BlankingMax;
	private int o2BlankingMin;
	private int lelBlankingMax;
	private int lelBlankingMin;
	/**
	 * One checkbox per sensor group; its value is the inverse of that group's flag field.
	 */
	private MCLabelledCheckBox h2sControl;
	private MCLabelledCheckBox coControl;
	private MCLabelledCheckBox o2Control;
	private MCLabelledCheckBox lelControl;
	/**
	 * Each spinner starts from its matching int field, and its current text is what save sends.
	 */
	private MCLabelledSpinnerWUnit h2sMax;
	private MCLabelledSpinnerWUnit h2sMin;
	private MCLabelledSpinnerWUnit coMax;
	private MCLabelledSpinnerWUnit coMin;
	private MCLabelledSpinnerWUnit o2Max;
	private MCLabelledSpinnerWUnit  o2Min;
	private MCLabelledSpinnerWUnit lelMax;
	private MCLabelledSpinnerWUnit lelMin;
	private MCLabelledSpinnerWUnit h2sSpan;
	private MCLabelledSpinnerWUnit coSpan;
	private MCLabelledSpinnerWUnit o2Span;
	private MCLabelledSpinnerWUnit lelSpan;
	/**
	 * Supplies the unit labels ppm, %O2 and %LEL shown beside the spinners.
	 */
	public final static ResourceLocator guiMessageResource = MessageResourceFactory
			.getGUIMessageResource();

	/**
	 * Each key's first digit picks the sensor group (1 H2S, 2 CO, 3 O2, 4 LEL) and its last two
	 * digits pick the setting (51 flag, 52 span, 53 positive zone, 54 negative zone). Save writes
	 * back to the same sixteen keys.
	 */
	public QuattroBlankingConfigDialog(Shell parent, int style) throws FMApplicationException {
		super(parent, style);

		QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();

		// The order of this array has no effect here, because every value is then looked up in the
		// returned map by its key.
		String[] properties = new String[] { "A153", "A154", "A253", "A254", "A353", "A354", "A453", "A454",
				"A152", "A252", "A352", "A452", "A151", "A251", "A351", "A451" };

		Map<String, String> map = AOPFactory.getQuattroProxy(retriever).getProperties(properties);

		// Each value arrives as hex text and is decoded to an int. The fields are filled in the
		// order written. If one decode fails, the error goes to the caller and the dialog does not
		// open.
		try {
			h2sDeadZoneBlanking = Util.getIntFromHexText(map.get("A151").getBytes("US-ASCII"));
			coDeadZoneBlanking = Util.getIntFromHexText(map.get("A251").getBytes("US-ASCII"));
			o2DeadZoneBlanking = Util.getIntFromHexText(map.get("A351").getBytes("US-ASCII"));
			lelDeadZoneBlanking = Util.getIntFromHexText(map.get("A451").getBytes("US-ASCII"));
			
			h2sSpanBlanking = Util.getIntFromHexText(map.get("A152").getBytes("US-ASCII"));
			coSpanBlanking = Util.getIntFromHexText(map.get("A252").getBytes("US-ASCII"));
			o2SpanBlanking = Util.getIntFromHexText(map.get("A352").getBytes("US-ASCII"));
			lelSpanBlanking = Util.getIntFromHexText(map.get("A452").getBytes("US-ASCII"));
			
			h2sBlankingMax = Util.getIntFromHexText(map.get("A153").getBytes("US-ASCII"));
			h2sBlankingMin = Util.getIntFromHexText(map.get("A154").getBytes("US-ASCII"));
			coBlankingMax = Util.getIntFromHexText(map.get("A253").getBytes("US-ASCII"));
			coBlankingMin = Util.getIntFromHexText(map.get("A254").getBytes("US-ASCII"));
			o2BlankingMax = Util.getIntFromHexText(map.get("A353").getBytes("US-ASCII"));
			o2BlankingMin = Util.getIntFromHexText(map.get("A354").getBytes("US-ASCII"));
			lelBlankingMax = Util.getIntFromHexText(map.get("A453").getBytes("US-ASCII"));
			lelBlankingMin = Util.getIntFromHexText(map.get("A454").getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			// All three kinds of failure give the same DeviceCommunicationError with the device
			// name as its argument, so callers cannot tell a charset error from a bad hex value.
			log.error("Error: ", e);
			throw new FMApplicationException("DeviceCommunicationError", new String[] { Devices.getText(Devices.AQ) });
		} catch (DecoderException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("DeviceCommunicationError", new String[] { Devices.getText(Devices.AQ) });
		} catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("DeviceCommunicationError", new String[] { Devices.getText(Devices.AQ) });
		}
	}

	/**
	 * The widgets go into single-column grids and appear top to bottom: the disable text, the
	 * checkboxes, the baseline text and spinners, the span text and spinners, and then the button
	 * row.
	 */
	@Override
	protected void init() {
		// Application modal, so while this shell is open, input to the program's other windows is
		// blocked.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("Blanking Config");
		
		Composite textComp = new Composite(selectSH, SWT.NONE);
		textComp.setLayout(new GridLayout());
		final Label disableLabel = new Label(textComp, SWT.NONE);
		disableLabel.setText("To quickly disable both Baseline and Span blanking features regardless \n" +
				"zone settings, simply check box below:");
		// The bold font is shared by three heading labels. Unlike the widgets, it is not freed
		// when its parent is disposed, so the listener below frees it when the shell closes.
		final Font boldFont = new Font(textComp.getDisplay(), "Arial", 8, SWT.BOLD);
		selectSH.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		disableLabel.setFont(boldFont);

		Composite disableComp = new Composite(selectSH, SWT.NONE);
		disableComp.setLayout(new GridLayout());
		h2sControl = MCLabelledCheckBox.buildFromXML(disableComp, "", "Disable H2S Blanking feature:", "", false);
		// Reverses the stored flag for display: a flag of 0 becomes "1" and a flag of 1 becomes
		// "0".
		h2sControl.setNVPValue(String.valueOf(reverse(h2sDeadZoneBlanking)));
		coControl = MCLabelledCheckBox.buildFromXML(disableComp, "", "Disable CO Blanking feature:", "", false);
		coControl.setNVPValue(String.valueOf(reverse(coDeadZoneBlanking)));
		o2Control = MCLabelledCheckBox.buildFromXML(disableComp, "", "Disable O2 Blanking feature:", "", false);
		o2Control.setNVPValue(String.valueOf(reverse(o2DeadZoneBlanking)));
		lelControl = MCLabelledCheckBox.buildFromXML(disableComp, "", "Disable LEL Blanking feature:", "", false);
		lelControl.setNVPValue(String.valueOf(reverse(lelDeadZoneBlanking)));
		
		Composite baseLineTextComp = new Composite(selectSH, SWT.NONE);
		baseLineTextComp.setLayout(new GridLayout());
		Label baseLineLabel = new Label(baseLineTextComp, SWT.NONE);
		baseLineLabel.setText("Baseline Blanking Zone:");
		
		baseLineLabel.setFont(boldFont);
		Label baseLineLabel1 = new Label(baseLineTextComp, SWT.NONE);
		baseLineLabel1
				.setText("The Baseline Blanking Zone is the positive and negative region around the baseline \n"
						+ "in which readings are suppressed. For example, if CO Positive Baseline Blanking Zone\n"
						+ "is set to 3.5ppm and CO Negative Baseline Blanking Zone is set to 5.0ppm, any CO\n"
						+ "readings between -5ppm and +3.5ppm are forced to 0ppm.\n"
						+ "To disable a Baseline Blanking Zone, set it to zero.");
		// Indents the description 20 pixels under its bold heading; the span description below
		// uses its own GridData with the same indent.
		final GridData data1 = new GridData();
	    data1.horizontalIndent = 20;
	    baseLineLabel1.setLayoutData(data1);
		
		Composite composite = new Composite(selectSH, SWT.NONE);
		final  GridLayout layout=new  GridLayout();
		composite.setLayout(layout);

		h2sMax = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "H2S Positive Baseline Blanking Zone", 
				guiMessageResource.getMessage("ppm"),0,49,1);
		h2sMax.setNVPValue(String.valueOf(h2sBlankingMax));
		h2sMax.addFocusListener(String.valueOf(h2sBlankingMax));
		h2sMax.setControlWidths(new Integer[]{240,40});
		h2sMin = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "H2S Negative Baseline Blanking Zone", 
				guiMessageResource.getMessage("ppm"),0,49,1);
		h2sMin.setNVPValue(String.valueOf(h2sBlankingMin));
		h2sMin.addFocusListener(String.valueOf(h2sBlankingMin));
		h2sMin.setControlWidths(new Integer[]{240,40});
		coMax = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "CO Positive Baseline Blanking Zone", 
				guiMessageResource.getMessage("ppm"),0,119,1);
		coMax.setNVPValue(String.valueOf(coBlankingMax));
		coMax.addFocusListener(String.valueOf(coBlankingMax));
		coMax.setControlWidths(new Integer[]{240,40});
		coMin = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "CO Negative Baseline Blanking Zone", 
				guiMessageResource.getMessage("ppm"),0,119,1);
		coMin.setNVPValue(String.valueOf(coBlankingMin));
		coMin.addFocusListener(String.valueOf(coBlankingMin));
		coMin.setControlWidths(new Integer[]{240,40});
		o2Max = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "O2 Positive Baseline Blanking Zone", 
				guiMessageResource.getMessage("%O2"),0,9,1);
		o2Max.setNVPValue(String.valueOf(o2BlankingMax));
		o2Max.addFocusListener(String.valueOf(o2BlankingMax));
		o2Max.setControlWidths(new Integer[]{240,40});
		o2Min = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "O2 Negative Baseline Blanking Zone", 
				guiMessageResource.getMessage("%O2"),0,9,1);
		o2Min.setNVPValue(String.valueOf(o2BlankingMin));
		o2Min.addFocusListener(String.valueOf(o2BlankingMin));
		o2Min.setControlWidths(new Integer[]{240,40});
		lelMax = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "LEL Positive Baseline Blanking Zone", 
				guiMessageResource.getMessage("%LEL"),0,79,1);
		lelMax.setNVPValue(String.valueOf(lelBlankingMax));
		lelMax.addFocusListener(String.valueOf(lelBlankingMax));
		lelMax.setControlWidths(new Integer[]{240,40});
		lelMin = new MCLabelledSpinnerWUnit(composite, SWT.NONE, "LEL Negative Baseline Blanking Zone", 
				guiMessageResource.getMessage("%LEL"),0,79,1);
		lelMin.setNVPValue(String.valueOf(lelBlankingMin));
		lelMin.addFocusListener(String.valueOf(lelBlankingMin));
		lelMin.setControlWidths(new Integer[]{240,40});
		
		Composite spanTextComp = new Composite(selectSH, SWT.NONE);
		spanTextComp.setLayout(new GridLayout());
		Label spanLabel = new Label(spanTextComp, SWT.NONE);
		spanLabel.setText("Span Blanking Zone:");
		spanLabel.setFont(boldFont);
		Label spanLabel1 = new Label(spanTextComp, SWT.NONE);
		spanLabel1.setText("The Span Blanking Zone is the region around Calibration Gas Concentration (see\n" +
				"Sensor Configuration) in which readings are suppressed. For example, if H2S\n" +
				"Calibration Gas concentration is set to 25ppm and H2S Span Blanking Zone is set to\n" +
				"1.5ppm, any H2S readings between 23.5ppm and 26.5ppm are forced to 25.0ppm.\n" +
				"To disable a Span Blanking Zone, set it to zero.");
		final GridData data = new GridData();
	    data.horizontalIndent = 20;
	    spanLabel1.setLayoutData(data);

		Composite spanComposite = new Composite(selectSH, SWT.NONE);
		spanComposite.setLayout(new GridLayout());

		// The span spinners sit in their own composite, so their widths can be set apart from the
		// baseline rows.
		h2sSpan = new MCLabelledSpinnerWUnit(spanComposite, SWT.NONE, "H2S Span Blanking Zone", 
				guiMessageResource.getMessage("ppm"),0,49,1);
		h2sSpan.setNVPValue(String.valueOf(h2sSpanBlanking));
		h2sSpan.addFocusListener(String.valueOf(h2sSpanBlanking));
		h2sSpan.setControlWidths(new Integer[]{210,40});
		coSpan = new MCLabelledSpinnerWUnit(spanComposite, SWT.NONE, "CO Span Blanking Zone", 
				guiMessageResource.getMessage("ppm"),0,99,1);
		coSpan.setNVPValue(String.valueOf(coSpanBlanking));
		coSpan.addFocusListener(String.valueOf(coSpanBlanking));
		coSpan.setControlWidths(new Integer[]{210,40});
		o2Span = new MCLabelledSpinnerWUnit(spanComposite, SWT.NONE, "O2 Span Blanking Zone", 
				guiMessageResource.getMessage("%O2"),0,9,1);
		o2Span.setNVPValue(String.valueOf(o2SpanBlanking));
		o2Span.addFocusListener(String.valueOf(o2SpanBlanking));
		o2Span.setControlWidths(new Integer[]{210,40});
		lelSpan = new MCLabelledSpinnerWUnit(spanComposite, SWT.NONE, "LEL Span Blanking Zone", 
				guiMessageResource.getMessage("%LEL"),0,49,1);
		lelSpan.setNVPValue(String.valueOf(lelSpanBlanking));
		lelSpan.addFocusListener(String.valueOf(lelSpanBlanking));
		lelSpan.setControlWidths(new Integer[]{210,40});
		
		// Runs each toggle once so that a group whose checkbox starts checked opens with its
		// spinners already disabled. It must come after all spinners are built, because each
		// toggle uses them.
		h2sListener();
		coListener();
		o2Listener();
		lelListener();

		// Each checkbox change reruns the same toggle, so the spinners always match the current
		// checkbox state.
		h2sControl.addChangeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				h2sListener();
			}
		});
		
		coControl.addChangeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				coListener();
			}
		});
		
		o2Control.addChangeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				o2Listener();
			}
		});
		
		lelControl.addChangeListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				lelListener();
			}
		});

		
		Composite buttons = new Composite(selectSH, SWT.NONE);
		// Centers the button row under the wider setting rows.
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		buttons.setLayout(gridLayout);
		// ok
		Button okButton = new Button(buttons, SWT.NONE);
		okButton.setText("save");
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// Every key is written on each save, including keys whose spinners are
					// disabled. A disabled spinner keeps and sends its last value.
					HashMap<String, String> commands = new HashMap<String, String>();
					// Each spinner text is parsed to an int, made into bytes by Util.getShortInC,
					// and hex-encoded into the string the device command takes.
					commands.put("A153", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(h2sMax.getNVPValue())))));
					commands.put("A154", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(h2sMin.getNVPValue())))));
					commands.put("A152", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(h2sSpan.getNVPValue())))));
					// The checkbox value goes through reverse again to get back the device flag.
					// For example, a checked box gives "1", reverse turns it into 0, and 0 is
					// written to A151.
					commands.put("A151", new String(Hex.encodeHex(Util.getShortInC(reverse(Integer.valueOf(h2sControl.getNVPValue()))))));
					commands.put("A253", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(coMax.getNVPValue())))));
					commands.put("A254", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(coMin.getNVPValue())))));
					commands.put("A252", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(coSpan.getNVPValue())))));
					commands.put("A251", new String(Hex.encodeHex(Util.getShortInC(reverse(Integer.valueOf(coControl.getNVPValue()))))));
					commands.put("A353", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(o2Max.getNVPValue())))));
					commands.put("A354", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(o2Min.getNVPValue())))));
					commands.put("A352", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(o2Span.getNVPValue())))));
					commands.put("A351", new String(Hex.encodeHex(Util.getShortInC(reverse(Integer.valueOf(o2Control.getNVPValue()))))));
					commands.put("A453", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(lelMax.getNVPValue())))));
					commands.put("A454", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(lelMin.getNVPValue())))));
					commands.put("A452", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(lelSpan.getNVPValue())))));
					commands.put("A451", new String(Hex.encodeHex(Util.getShortInC(reverse(Integer.valueOf(lelControl.getNVPValue()))))));
					// A new retriever is made for each save instead of reusing the one from the
					// constructor.
					QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();
					// All sixteen values go to the device in one call. The shell is disposed only
					// if that call returns without throwing.
					AOPFactory.getQuattroProxy(retriever).setFileToDeviceAndSetCommand(
							(byte) -128, null, null, commands);
					selectSH.dispose();
				} catch (FMApplicationException e) {
					// On failure the error is shown over this dialog, which stays open with the
					// user's edits so the save can be tried again.
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});
		// Sizes the shell to fit all the rows built above.
		selectSH.pack();
	}

	// The device flag means "enabled" while the checkbox means "disable", so the value is inverted both ways
	private int reverse(int deadZoneBlanking) {
		// Only 0 maps to 1, and every other value maps to 0, so a round trip does not always keep
		// the stored flag. A stored 2 shows as unchecked ("0") and is saved back as reverse(0),
		// which is 1.
		if(deadZoneBlanking == 0){
			return 1;
		}
		return 0;
	}

	/**
	 * A checked box disables the group's positive zone, negative zone and span spinners, and an
	 * unchecked box enables all three. The CO, O2 and LEL methods below do the same for their own
	 * groups.
	 */
	private void h2sListener() {
		if (h2sControl.isSelected()) {
			h2sMax.setEnabled(false);
			h2sMin.setEnabled(false);
			h2sSpan.setEnabled(false);
		} else {
			h2sMax.setEnabled(true);
			h2sMin.setEnabled(true);
			h2sSpan.setEnabled(true);
		}
	}

	private void coListener() {
		if (coControl.isSelected()) {
			coMax.setEnabled(false);
			coMin.setEnabled(false);
			coSpan.setEnabled(false);
		} else {
			coMax.setEnabled(true);
			coMin.setEnabled(true);
			coSpan.setEnabled(true);
		}
	}

	private void o2Listener() {
		if (o2Control.isSelected()) {
			o2Max.setEnabled(false);
			o2Min.setEnabled(false);
			o2Span.setEnabled(false);
		} else {
			o2Max.setEnabled(true);
			o2Min.setEnabled(true);
			o2Span.setEnabled(true);
		}
	}

	private void lelListener() {
		if (lelControl.isSelected()) {
			lelMax.setEnabled(false);
			lelMin.setEnabled(false);
			lelSpan.setEnabled(false);
		} else {
			lelMax.setEnabled(true);
			lelMin.setEnabled(true);
			lelSpan.setEnabled(true);
		}
	}
}
