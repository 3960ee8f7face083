package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Labelled text box that accepts only whole numbers in the inclusive range min..max. Any other
 * input is reverted to the last accepted value, held in orginalValue.
 */
public class DeviceConfigLabelledNumTextBox extends MCConfigComposite {
	
	
	protected Label variableLabel;
	protected Text valueTextBox;
	protected int max;
	protected int min;
	private boolean editable;
	private String orginalValue="0";

	public DeviceConfigLabelledNumTextBox(Composite parent, int style,String labelText,int max,int min,boolean editable, String defaultVal) {
		super(parent, style);
		this.max = max;
		this.min = min;
		this.editable = editable;
		// The default only seeds the revert value. The box itself starts empty until setNVPValue
		// is called.
		orginalValue = defaultVal;
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight=2;
		// Three columns: the label, then the text box, which a subclass may follow with a third
		// control.
		gridLayout.numColumns = 3;
		this.setLayout(gridLayout);
		createContents();
		variableLabel.setText(labelText);
	}
	
	public static DeviceConfigLabelledNumTextBox buildFromXML(Composite parent, String guiID, String labelID, String outputVar,int max,int min,boolean editable, String defalutVal) {
		DeviceConfigLabelledNumTextBox control = new DeviceConfigLabelledNumTextBox(parent,SWT.NONE,labelID,max,min,editable,defalutVal);
		control.setControlIdentifiers(guiID, outputVar);
		return control;
	}

	@Override
	public boolean getControlChanged() {
		// Only the listener added by addFocusListener writes this flag, so it stays null, read as
		// false, until the first focus loss.
		Boolean changed = (Boolean) valueTextBox.getData("ValueChanged");
		if (changed != null) {
			return changed;
		}else{
			return false;
		}		
	}	
	
	/**
	 * Set the value of the NVP corresponding to this control. This sets the displayed value of the control,
	 * which may not itself be the value of the NVP value in this application, if the config GUI is designed
	 * as such. 
	 */
	public void setNVPValue(String value) {
		// setText fires the modify listener, which, unless the box has focus, checks the value
		// against min and max while orginalValue still holds the old value.
		valueTextBox.setText(value);
		orginalValue=valueTextBox.getText();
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
		valueTextBox = new Text(this,style);
		valueTextBox.setEditable(editable);
		valueTextBox.setLayoutData(new GridData(GridData.END,GridData.CENTER,true,false));
		Listener check = new Listener(){
			public void handleEvent(Event e) {
				try {
					String value = valueTextBox.getText();
					// Any edit clears the changed colour; it is set again on the next focus loss.
					valueTextBox.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
					// When the setText revert below fires this listener again, it stops here and
					// does not loop. While the user types in the box, the value is checked only
					// when the box loses focus, so a partial value is not rejected.
					if (value.equals(orginalValue) || (e.type == SWT.Modify && valueTextBox.isFocusControl())) {
						return;
					}
					// Empty text, non-numeric text or a number outside int range throws and ends up
					// in the catch block.
					Integer dVal = Integer.parseInt(value);
					// Both bounds are inclusive: with min 0 and max 100, "100" is kept and "101"
					// is reverted.
					if (dVal >=min && dVal <=max) {
						orginalValue = value;
					} else {
						MessageBox box = new MessageBox (valueTextBox.getShell());
			            box.setMessage("The entered number is not range");
			            box.open();
			            valueTextBox.setText(orginalValue);
					}
					
				} catch (Exception ee) {
					 MessageBox box = new MessageBox (valueTextBox.getShell());
			            box.setMessage("Please input number");
			            box.open();
			            valueTextBox.setText(orginalValue);
				}
			}};
		valueTextBox.addListener(SWT.Modify, check);
		valueTextBox.addListener(SWT.FocusOut, check);
	}
	
	public void setControlIdentifiers(String guiID,String nvpName) {
		this.controlGUIID = guiID;
		this.setNVPOutputVariable(nvpName);		
	}
	
	/**
	 * Registers under controlGUIID in both maps, replacing any entry with the same id. Without an
	 * id nothing is registered.
	 */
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
		// Passes through the get adaptor, if one is set, so this can differ from the displayed
		// text.
		String nvpValue = getModifiedNVPValue();		
		String outputData = (String) this.getData("nvpOutput");
		if (outputData != null && outputData.length() > 0) {
			resultNVPVars.put(outputData, nvpValue);	
		}
		// Parent entries are copied last, so they override this control's own entry on a shared
		// key.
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
	 * Compares against the string given here, fixed at call time, not against orginalValue, which
	 * moves with each accepted edit.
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
