package com.raldavo.fm.gui.xmlconfig.widgets;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Lays out the label, then one radio and an empty spacer label per option, all in a single grid
 * row.
 */
public class MCLabelledRadioInline extends MCLabelledRadio {

	private GridLayout gridOptionButtonLayout = new GridLayout();

	public MCLabelledRadioInline(Composite parent, int style) {
		super(parent, style);
		
		//super constructor sets main layout to general options, override
		gridOptionButtonLayout.numColumns = 3; //start with 3, update on options add
		// Replaces the RowLayout set by the super constructor.
		setLayout(gridOptionButtonLayout);
		createContents();
	}
	
	@Override
	public void reset() {
		for (Button button : optionButtons) {
			button.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
	}
	
	
	public MCLabelledRadioInline(Composite parent, int style, String labelText) {
		super(parent, style, labelText);

		gridOptionButtonLayout.marginHeight = 1;
		gridOptionButtonLayout.horizontalSpacing=3;
		// addOption adds two columns per option. For 3 options the row has 2 + 6 = 8 columns.
		gridOptionButtonLayout.numColumns = 2; //start with 2, update on options add
		setLayout(gridOptionButtonLayout);
		
	}

	public static MCLabelledRadioInline buildFromXML(Composite parent, String guiID,
			String labelID, OptionDescriptor[] options, String outputVar) {
		MCLabelledRadioInline control = new MCLabelledRadioInline(parent, SWT.NONE, labelID);
		//create a new control
		control.setControlIdentifiers(guiID, outputVar);
		for (OptionDescriptor option : Arrays.asList(options)) {
			control.addOption(option);
		}
		
		//enable the first button
		control.optionButtons.get(0).setSelection(true);
		
		return control;
	}
	
	@Override
	public void setControlWidths(Integer[] childControlWidths) {
		Control[] children = getChildren();
		
		int minIndex = Math.min(childControlWidths.length, children.length);
		
		int j = 0; //index offset due to radio button + label pair controls
		// j skips the spacer after each radio. For widths {w0,w1,w2} and children label,r,s,r,s:
		// label gets w0, r gets 15, s gets w1-15, the next r gets 15, and its s gets w2-15.
		for (int i=0; i<minIndex; i++) {
			if ((i+j)<children.length) {
				Control subControl = children[i+j];
				int width = childControlWidths[i];
				//handle radio button as w, label pair
				if (subControl instanceof Button && (((Button) subControl).getStyle() & SWT.RADIO) != 0) {
					//get the radio button for option
					subControl.setLayoutData(new GridData(25-10, SWT.DEFAULT));
					// Assumes a spacer always follows a radio, which addOption guarantees.
					children[i+j+1].setLayoutData(new GridData(width-(25-10), SWT.DEFAULT));
					j++; //offset index based on skipped label pair
				}
				else {
					subControl.setLayoutData(new GridData(width, SWT.DEFAULT));			
				}
			}
		}
		pack();
	}


	@Override
	public void addOption(OptionDescriptor option) {
		Button button = new Button(this, SWT.RADIO);
		button.setText(option.guiID);
		button.setData(new Integer(option.optionValue));
		optionButtons.add(button);
		// One column for the radio and one for its spacer keep every option on one row.
		gridOptionButtonLayout.numColumns += 1;
		new Label(this, SWT.NONE);
		gridOptionButtonLayout.numColumns += 1;
		
		layout();
	}

	//override to handle separate option label
	@Override
	public void setEnabled(boolean enabled) {
		// super is not called, so the spacers and the composite itself keep their enabled state.
		for (Button radioButton : optionButtons)
			radioButton.setEnabled(enabled);
		variableLabel.setEnabled(enabled);
	}
	
	@Override
	public boolean getControlChanged() {
		//check each of the data fields for the the ValueChanged data key
		for (Button radioButton : optionButtons) {
			// A null value means the button was never marked as changed.
			Boolean changed = (Boolean) radioButton.getData("ValueChanged");
			if (changed!=null && changed) return true;
		}
		
		//otherwise return false;
		return false;
	}	
}
