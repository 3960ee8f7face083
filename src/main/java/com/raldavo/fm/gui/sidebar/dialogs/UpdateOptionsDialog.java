/*
 * Lets the user choose between updating all entries or only empty ones, and stores that choice as
 * a property through Util. open() calls init() to build a modal shell with two radio buttons and
 * Save/Exit buttons, then runs the SWT event loop until that shell is gone. Save stores the
 * checked radio's index and closes the shell, while Exit disposes it without storing anything.
 * Other code reads the stored choice through the static getUpdateOption().
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class UpdateOptionsDialog extends BaseDialog {
	
	/**
	 * Key under which the choice is stored, as the decimal string of UPDATE_ALL or
	 * UPDATE_EMPTY_ONLY.
	 */
	public final static String updateOptionProperty="UpdateOptionsDialog.updateOption"; 
	/**
	 * The option constants are also the indices into the radio button array built in init.
	 */
	public static final int UPDATE_ALL=0;
	public static final int UPDATE_EMPTY_ONLY=1;

	/**
	 * Reads the stored option through Util, passing UPDATE_EMPTY_ONLY and 1 along with the key.
	 */
	public static int getUpdateOption(){
		return Util.getMemoryIntegerProperty(updateOptionProperty,UPDATE_EMPTY_ONLY,1); 
	}
	
	
	public UpdateOptionsDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	public UpdateOptionsDialog(Shell parent){
		super(parent,SWT.APPLICATION_MODAL |
				SWT.DIALOG_TRIM);
	}
	
	@Override
	public Object open() {
		// init must run first because it creates selectSH.
		init();
		
		selectSH.open();
		selectSH.layout();

		//Initialize dispatch.
		display = getParent().getDisplay();
		// Blocks the caller until Save closes the shell or Exit disposes it.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}

		// Returns true either way, so callers must read the choice through getUpdateOption.
		return true;
	}

	/**
	 * Initializes the dialog.
	 */
	@Override
	protected void init(){
		//Create the shell.
		selectSH = new Shell(getParent().getShell(),SWT.APPLICATION_MODAL |
																									SWT.DIALOG_TRIM);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(300,150);
		selectSH.setText(dialogMsgResource.getMessage("UpdateOptions"));
		
		// Slot 1 holds the empty-only button even though it is created first and shown on top.
		final Button [] optionsB=new Button[2];
	
		optionsB[UPDATE_EMPTY_ONLY]=new Button(selectSH, SWT.RADIO);
		optionsB[UPDATE_EMPTY_ONLY].setText(dialogMsgResource.getMessage("UpdateEmpty"));
		
		optionsB[UPDATE_ALL]=new Button(selectSH, SWT.RADIO);
		optionsB[UPDATE_ALL].setText(dialogMsgResource.getMessage("UpdateAll"));
	
		// Any stored value other than 0 checks the empty-only radio.
		if(getUpdateOption()==UPDATE_ALL){
			optionsB[UPDATE_EMPTY_ONLY].setSelection(false);
			optionsB[UPDATE_ALL].setSelection(true);
		}
		else{
			optionsB[UPDATE_EMPTY_ONLY].setSelection(true);
			optionsB[UPDATE_ALL].setSelection(false);
		}
			
		Composite composite=new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.CENTER,GridData.CENTER, true, true));
		GridLayout layout=new GridLayout();
		layout.numColumns=2;
		composite.setLayout(layout);
					
		final Button okB=new Button (composite,SWT.PUSH);
		okB.setText(dialogMsgResource.getMessage("Save"));
		final Button cancelB=new Button(composite,SWT.PUSH);
		cancelB.setText(dialogMsgResource.getMessage("Exit"));
		// pack resizes the shell to its computed preferred size, replacing the earlier 300x150.
		selectSH.pack();
		//Add handlers.
		okB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Because indices match the constants, checking "UpdateAll" yields 0 and checking
				// "UpdateEmpty" yields 1.
				handleSelection(getRadioSelection(optionsB));
			}
		});
		cancelB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing without calling handleSelection leaves the stored option unchanged.
				selectSH.dispose();
			}
		});
	}
	
	protected void handleSelection(int selection){
		// For example, UPDATE_ALL is saved as "0"; closing the shell then ends the loop in open.
		Util.saveMemoryProperty(updateOptionProperty, selection+"");
		selectSH.close();
	}
	
	@Override
	protected int getRadioSelection(Button [] radioButtons){
		
		// Returns the index of the first selected button. If none is selected it returns
		// UPDATE_ALL.
		for(int idx=0;idx<radioButtons.length;idx++){
			if(radioButtons[idx].getSelection()){
				return idx;
			}
		}
		// Falls back to UPDATE_ALL when no radio is checked.
		return UPDATE_ALL;
	}
}
