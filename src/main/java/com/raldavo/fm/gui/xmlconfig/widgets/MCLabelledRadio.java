package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.xmlconfig.ControlHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A configuration composite that can be used as a radio button.
 */
public class MCLabelledRadio extends MCConfigComposite {
	
	protected Label variableLabel;
	@Override
	public String getNVPValue() {
		// Stays empty when no button is selected. If several are selected, the last one wins.
		String nvpValue = "";
		for (Button btn : optionButtons) {
			if (btn.getSelection()) {
				// The Integer stored by addOption.
				Integer btnValue = (Integer) btn.getData();
				nvpValue = String.valueOf(btnValue);
			}
		}
		return nvpValue;
	}
	@Override
	public void reset() {
		for (Button button : optionButtons) {
			button.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
	}
	
	/** List of option buttons */
	protected List<Button> optionButtons = new ArrayList<Button>();
	
	/** Layout used to space buttons */
	protected RowLayout optionButtonLayout;

	/** Default option column widths for dropdowns */
	protected static int defaultOptionColumnWidths = 40;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public MCLabelledRadio(Composite parent, int style) {
		super(parent, style);
		optionButtonLayout = new RowLayout();
		// Without a label the options run horizontally. The labelled constructor stacks them
		// vertically.
		setLayout(optionButtonLayout);
		createContents();
	}
	
	
	public MCLabelledRadio(Composite parent, int style, String labelText) {
		super(parent, style);
		optionButtonLayout = new RowLayout(SWT.VERTICAL);
		optionButtonLayout.marginHeight = 1;
		setLayout(optionButtonLayout);
		
		// Builds the label before any option, so it is always the first child.
		createContents();
		
		// Must follow createContents, which creates variableLabel.
		variableLabel.setText(labelText);
	}

	public static MCLabelledRadio buildFromXML(Composite parent, String guiID,
			String labelID, OptionDescriptor[] options, String outputVar) {
		// options needs at least one entry, because the first button is selected after the loop.
		MCLabelledRadio control = new MCLabelledRadio(parent, SWT.NONE, labelID);
		//create a new control
		control.setControlIdentifiers(guiID, outputVar);
		for (OptionDescriptor option : Arrays.asList(options)) {
			control.addOption(option);
		}
		
		//enable the first button
		control.optionButtons.get(0).setSelection(true);
		
		return control;
	}

	public void addOption(OptionDescriptor option) {
		Button button = new Button(this, SWT.RADIO);
		button.setText(option.guiID);
		// setNVPValue and getNVPValue compare this as its decimal string, e.g. 3 becomes "3".
		button.setData(new Integer(option.optionValue));
		optionButtons.add(button);
		
		layout();
	}

	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();
		
		String nvpValue = "";
		for (Button btn : optionButtons) {
			if (btn.getSelection()) {
				Integer btnValue = (Integer) btn.getData();
				nvpValue = String.valueOf(btnValue);
			}
		}
		resultNVPVars.put((String) getData("nvpOutput"), nvpValue);
		
		// Parent entries are copied after this control's own entry, so they win on a key clash.
		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		for (String key : parentNvpOut.keySet()) {
			resultNVPVars.put(key, parentNvpOut.get(key));
		}
		
		return resultNVPVars;
	}
	
	@Override
	public void setNVPValue(String value) {
		// Selecting a button in code does not clear its siblings, so the loop sets every button
		// explicitly. An unmatched value restores whichever button was selected before.
		boolean found = false;
		Button oldSetBtn = null;
		//bit of a hack to force selection
		log.debug("setting radio to "+value);
		for (Button btn : optionButtons) {
			if (btn.getSelection()) oldSetBtn = btn;
			if (String.valueOf(btn.getData()).equals(value)) {
				btn.setSelection(true);
				found = true;
			}
			else btn.setSelection(false);
		}
		// Needs a button selected before the call when no button matches value.
		if (!found) oldSetBtn.setSelection(true);
	}
	
	public boolean isSelected() {
		// True only when the selected option's value is 1.
		return getNVPValue().equals("1");
	}
	
	protected void createContents() {
		variableLabel = new Label(this, SWT.NONE);
		variableLabel.setText("label");
	}

	public void setControlIdentifiers(String guiID, String nvpName) {
		controlGUIID = guiID;
		setNVPOutputVariable(nvpName);
	}
	
	@Override
	public void addToControlHashes(ControlHashMap controlHash, HashMap<String, MCConfigComposite> configCompositeHash) {
		if (controlGUIID != null) {
			configCompositeHash.put(controlGUIID, this);
			// Every button is stored under the one guiID key.
			for (Button btn : optionButtons)
				controlHash.put(controlGUIID, btn);
		} else {
			log.error("Control's GUIID is not set!");
		}
	}

	@Override
	//TODO: remove listeners
	public void dispose() {
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Get the default width of columns in option buttons.
	 * @return
	 */
	public static int getDefaultOptionColumnWidths() {
		return defaultOptionColumnWidths;
	}

	@Override
	public void addChangeListener(SelectionListener listener) {
		for (Button button : optionButtons)
			button.addSelectionListener(listener);
	}

	public void removeChangeListener(SelectionListener listener) {
		for (Button button : optionButtons)
			button.removeSelectionListener(listener);
	}
	
	/**
	 * Set the default width of columns in option buttons.
	 * @param defaultOptionColumnWidths
	 */
	public void setDefaultOptionColumnWidths(int defaultOptionColumnWidths) {
		// The field is static, so this instance setter changes the width for every instance.
		MCLabelledRadio.defaultOptionColumnWidths = defaultOptionColumnWidths;
	}

	/**
	 * Get the list of options for this radio button
	 * @return the list of available options as a list of radio buttons
	 */
	public List<Button> getOptionButtons() {
		// Returns the live list, so changes made by callers affect this control.
		return optionButtons;
	}
}
