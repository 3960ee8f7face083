package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Labelled free-text box, single or multi-line, with an optional length limit and a changed colour
 * driven by focus loss.
 */
public class DeviceConfigLabelledTextBox extends MCConfigComposite {
	
	
	protected Label variableLabel;
	protected Text valueTextBox;
	protected int max;
	private boolean editable;

	public boolean getControlChanged() {
		// Only the listener added by addFocusListener sets this flag. It is null, read as false,
		// until the first focus loss.
		Boolean changed = (Boolean) valueTextBox.getData("ValueChanged");
		if (changed != null) {
			return changed;
		}else{
			return false;
		}		
	}

	private boolean isMulti = false;
	private String defaultValue="";

	public DeviceConfigLabelledTextBox(Composite parent, int style,String labelText,int max, boolean editable, boolean isMulti, String defaultVal) {
		super(parent, style);
		this.isMulti = isMulti;
		this.max = max;
		this.editable = editable;
		defaultValue = defaultVal;
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight=2;
		gridLayout.numColumns = 3;
		this.setLayout(gridLayout);
		// createContents reads isMulti, max and editable, so this call must stay after they are
		// assigned.
		createContents();
		variableLabel.setText(labelText);
		// Unlike the numeric box, the default is shown in the box straight away.
		valueTextBox.setText(defaultValue);
	}
	
	public static DeviceConfigLabelledTextBox buildFromXML(Composite parent, String guiID, String labelID, String outputVar,int max, boolean editable, boolean isMulti) {
		// This overload starts the box empty.
		DeviceConfigLabelledTextBox control = new DeviceConfigLabelledTextBox(parent,SWT.NONE,labelID,max,editable,isMulti,"");
		control.setControlIdentifiers(guiID, outputVar);
		return control;
	}
	
	public static DeviceConfigLabelledTextBox buildFromXML(Composite parent, String guiID, String labelID, String outputVar,int max, boolean editable, boolean isMulti,String defaultVal) {
		DeviceConfigLabelledTextBox control = new DeviceConfigLabelledTextBox(parent,SWT.NONE,labelID,max,editable,isMulti,defaultVal);
		control.setControlIdentifiers(guiID, outputVar);
		return control;
	}

	
	/**
	 * Set the value of the NVP corresponding to this control. This sets the displayed value of the control,
	 * which may not itself be the value of the NVP value in this application, if the config GUI is designed
	 * as such. 
	 */
	public void setNVPValue(String value) {
		// setNVPValue and getNVPValue pass the text through a pair of Util conversions in opposite
		// directions.
		valueTextBox.setText(Util.convertNulToWindowsNewLine(value));
	}
	
	/**
	 * Get the value of the NVP corresponding to this control. This retrieves the text in display box, 
	 * which may not be the same value as the NVP value to be written based on the design of the GUI. 
	 */
	public String getNVPValue() {
		return Util.convertWindowsNewLineToNul(valueTextBox.getText());
	}
	
	/**
	 * Standard widget creation and initialization. Call this in the constructor created by builder.
	 */
	protected void createContents() {		
		variableLabel = new Label(this,SWT.NONE);
		variableLabel.setText("label");
		int style = SWT.BORDER;
		if (isMulti) {
			// Style bits are fixed when the Text is created, so multi-line mode cannot be switched
			// on later.
			style = style | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL ;
		}
		valueTextBox = new Text(this,style);
		// A max of zero or less leaves the platform's default limit in place.
		if (max > 0) {
			valueTextBox.setTextLimit(max);
		}
		valueTextBox.setEditable(editable);
		valueTextBox.setLayoutData(new GridData(GridData.END,GridData.CENTER,true,false));
		valueTextBox.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				try {
					// Any edit clears the changed colour. Exceptions from the recolour are
					// ignored.
					valueTextBox.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);					
				} catch (Exception ee) {					
				}
			}});
	}
	
	public void setControlIdentifiers(String guiID,String nvpName) {
		this.controlGUIID = guiID;
		this.setNVPOutputVariable(nvpName);		
	}
	
	public void addToControlHashes(ControlHashMap controlHash,HashMap<String,MCConfigComposite> configCompositeHash) {
		if (controlGUIID != null) {
			configCompositeHash.put(controlGUIID, this);
			controlHash.put(controlGUIID, valueTextBox);
		} else {
			log.error("Control's GUIID is not set!");	
		}
	}
	
	/**
	 * Standard method to return a map of NVPs and values that this control is responsible for.
	 */
	public HashMap<String,String> getNVPOutput() {
		HashMap<String,String> resultNVPVars = new HashMap<String,String>();		
		String nvpValue = getModifiedNVPValue();		
		String outputData = (String) this.getData("nvpOutput");
		// A null or empty nvpOutput means this control adds no entry of its own.
		if (outputData != null && outputData.length() > 0) {
			resultNVPVars.put(outputData, nvpValue);	
		}
		// Parent entries are copied last and override this control's entry on a shared key.
		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		for (String key : parentNvpOut.keySet()) {
			resultNVPVars.put(key, parentNvpOut.get(key));
		}
		return resultNVPVars;
	}
	


	public void dispose() {
		super.dispose();
	}

	protected void checkSubclass() {}

	/**
	 * The baseline is the string passed here, not the current text. A later setNVPValue does not
	 * move it.
	 */
	public void addFocusListener(final String originalValue) {
		valueTextBox.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent arg0) {
				if (!valueTextBox.getText().equals(originalValue)) {
					valueTextBox.setForeground(FMConstants.DeviceConfigTextChangedColor);	
					valueTextBox.setData("ValueChanged", true);
				} else {
					valueTextBox.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);	
					valueTextBox.setData("ValueChanged", false);
				}					
			}});
	}
}
