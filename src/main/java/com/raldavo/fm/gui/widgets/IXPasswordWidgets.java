/*
 * Shows up to four password characters as images on four bordered buttons laid out in one row. The
 * text is kept in a four-slot array beside the buttons, and position is the next slot to fill.
 * setPasswords loads a whole value, and setPassword appends one character, wrapping to the first
 * slot after the fourth. Each character's image is loaded from "./resources/images/em<char>.gif".
 */
package com.raldavo.fm.gui.widgets;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class IXPasswordWidgets {
	private Composite parent;
	private String[] values; 
	private int position;
	private Button[] labels;
	public IXPasswordWidgets(Composite parent) {
		this.parent = parent;
		values = new String[4]; 
		labels = new Button[4];
		init();
	}
	
	private void init(){
		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		for(int i = 0; i < 4; i++){
			labels[i] = new Button(composite, SWT.BORDER);
			labels[i].setVisible(false);
			labels[i].setLayoutData(new GridData(30,20));
		}
	}
	
	public void setPasswords(String value){
		// A null or empty value leaves the current slots and position unchanged.
		if(value==null || value.length()==0){
			return;
		}
		char[] cs = value.toCharArray();
		for(int i = 0; i < cs.length; i++){
			values[i] = new String(new char[]{cs[i]});
			labels[i].setImage(SWTResourceManager.getImage(String.format("./resources/images/em%s.gif", cs[i])));
			labels[i].setVisible(true);
		}
		
		// Slots past the new value are cleared and hidden, so a shorter value fully replaces a
		// longer one.
		for(int i = cs.length; i < values.length; i++){
			values[i] = null;
			labels[i].setVisible(false);
		}
		
		this.position = cs.length;
		parent.layout();
	}
	
	public String getPasswords(){
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < values.length; i++){
			// Empty slots are skipped, so the result is the filled characters in slot order.
			if(values[i] != null) buffer.append(values[i]);
		}
		return buffer.toString();
	}
	
	public void setPassword(String value){
		// After four characters, slots 1 to 3 are cleared and hidden, and slot 0 is overwritten
		// next. For example, after "1234", entering "5" shows only "5".
		if(this.position > 3){
			this.position = 0;
			for(int i = 1; i < 4; i++){
				labels[i].setVisible(false);
				values[i] = null;
			}
		}
		values[this.position] = value;
		labels[this.position].setImage(SWTResourceManager.getImage(String.format("./resources/images/em%s.gif", value)));
		labels[this.position].setVisible(true);
		this.position++;
		parent.pack();
	}

}
