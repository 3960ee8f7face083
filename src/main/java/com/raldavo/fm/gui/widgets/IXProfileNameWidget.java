package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Label;

/**
 * This widget is a special case. It takes hex data from the receiver, decodes it with the given encoding, and updates the GUI.
 */
public class IXProfileNameWidget implements NameValuePairModel{
	
	Logger log = Logger.getLogger("IXProfileNameWidget");
	
	private String configId;
	private ArrayList<Label> controls;
	private String encoding;
	
	public IXProfileNameWidget(String configId, Label control, String encoding){
		this.configId = configId;
		this.encoding = encoding;
		this.controls = new ArrayList<Label>();
		this.controls.add(control);
	}
	
	public void addControl(Label control){
		this.controls.add(control);
	}
	
	/**
	 * This widget only displays; it never reports a value and never counts as changed.
	 */
	public Map<String, String> getValue() {
		return null;
	}
	
	/**
	 * Takes in the hex data from the receiver, decodes it with the configured encoding, and updates the GUI
	 */
	public void setValue(Map<String, String> map) {
		String value = map.get(this.configId);
		try {
			// For example, the hex text "4142" decodes to bytes 0x41 0x42, which an
			// ASCII-compatible encoding reads as "AB"; surrounding whitespace is then trimmed.
			this.setValue(new String(new Hex().decode(value.getBytes()), this.encoding).trim());
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ",e);
		} catch (DecoderException e) {
			log.error("Error: ",e);
		}
	}
	
	public void setValue(String value){
		for(Label control : controls){
			control.setText(value);
			// Laying out and packing each parent lets it resize to fit the new label text.
			control.getParent().layout();
			control.getParent().pack();
		}
	}
	
	public boolean isChanged() {
		return false;
	}

	public void setEnable(boolean enabled, String enablerConfigId) {
	}

}
