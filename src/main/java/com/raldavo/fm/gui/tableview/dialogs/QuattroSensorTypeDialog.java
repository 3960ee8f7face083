/*
 * Modal dialog for viewing and resetting the sensor type of each of four sensors. The constructor
 * reads A109, A209, A309 and A409 in one getProperties call and decodes each into a field. init
 * builds one drop-down per sensor, preset to that value. Save reads the four selected values,
 * writes all four properties in a single command map and disposes the shell. open runs the event
 * loop until then.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDown;
import com.raldavo.fm.gui.xmlconfig.widgets.OptionDescriptor;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class QuattroSensorTypeDialog extends BaseDialog {
	/**
	 * Sensor types decoded from the device, in the order H2S, CO, O2, LEL, which matches A109 to
	 * A409.
	 */
	private int h2sSensorType, coSensorType, o2SensorType, lelSensorType;
	Logger log = Logger.getLogger("QuattroSensorTypeDialog");

	public QuattroSensorTypeDialog(Shell parent, int style) throws FMApplicationException {
		super(parent, style);

		QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();

		String[] properties = { "A109", "A209", "A309", "A409" };
		Map<String, String> map = AOPFactory.getQuattroProxy(retriever).getProperties(properties);

		// A failed decode stops here, and the error goes to the caller instead of opening the dialog.
		try {
			// Each property arrives as hex text and is decoded from its ASCII bytes.
			h2sSensorType = Util.getIntFromHexText(map.get("A109").getBytes("US-ASCII"));
			coSensorType = Util.getIntFromHexText(map.get("A209").getBytes("US-ASCII"));
			o2SensorType = Util.getIntFromHexText(map.get("A309").getBytes("US-ASCII"));
			lelSensorType = Util.getIntFromHexText(map.get("A409").getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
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

	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

		GridLayout gridLayout = new GridLayout();
		selectSH.setLayout(gridLayout);
		selectSH.setSize(230, 230);
		selectSH.setText("GAQ Sensor Type Reset");

		// Each option pairs a display label with the value written back. setNVPValue receives the
		// decoded type as a string, so 1 becomes "1".
		final MCLabelledDropDown H2S = MCLabelledDropDown.buildFromXML(selectSH, "", "H2S Sensor Type:", new OptionDescriptor[] { new OptionDescriptor("default:SixthSense", 0) ,new OptionDescriptor("City 4HS-LM", 1) }, "");
		H2S.setNVPValue(String.valueOf(h2sSensorType));

		final MCLabelledDropDown CO = MCLabelledDropDown.buildFromXML(selectSH, "", "CO Sensor Type:", new OptionDescriptor[] { new OptionDescriptor("default:SixthSense", 0), new OptionDescriptor("City 4CF", 1) }, "");
		CO.setNVPValue(String.valueOf(coSensorType));

		final MCLabelledDropDown O2 = MCLabelledDropDown.buildFromXML(selectSH, "", "O2 Sensor Type:", new OptionDescriptor[] { new OptionDescriptor("default:BW O2-A2", 0), new OptionDescriptor("City 4OX2", 1) }, "");
		O2.setNVPValue(String.valueOf(o2SensorType));

		// For LEL the default entry has value 1 and the other has 0, the reverse of the other
		// three sensors. The value, not the list position, is what gets written. A type of 0
		// therefore selects KNC KGS 701 here.
		final MCLabelledDropDown LEL = MCLabelledDropDown.buildFromXML(selectSH, "", "LEL Sensor Type:", new OptionDescriptor[] { new OptionDescriptor("default:City 4P-75C", 1), new OptionDescriptor("KNC KGS 701", 0)}, "");
		LEL.setNVPValue(String.valueOf(lelSensorType));

		Button saveButton = new Button(selectSH, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					HashMap<String, String> commands = new HashMap<String, String>();
					// All four types are written on every save, whether changed or not. Each
					// selected value is parsed, converted by getShortInC and hex-encoded.
					commands.put("A109", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(H2S.getNVPValue())))));
					commands.put("A209", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(CO.getNVPValue())))));
					commands.put("A309", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(O2.getNVPValue())))));
					commands.put("A409", new String(Hex.encodeHex(Util.getShortInC(Integer.valueOf(LEL.getNVPValue())))));

					QuattroDataRetrieverImpl retriever = new QuattroDataRetrieverImpl();
					// A failed write is reported over this shell and the dialog stays open. Only a
					// successful write reaches dispose, which ends the loop in open.
					AOPFactory.getQuattroProxy(retriever).setFileToDeviceAndSetCommand((byte) -128, null, null, commands);

					selectSH.dispose();

				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				}

			}
		});
	}

	@Override
	public String open() {
		display = getParent().getDisplay();
		init();

		selectSH.open();
		selectSH.layout();
		// The return value is always null; the result of the dialog is the write done by Save.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return null;
	}
}
