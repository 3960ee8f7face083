/*
 * Shows a modal picker of NFC reader names and blocks inside the constructor until the user leaves
 * it, so a caller constructs the dialog and then reads getNFCSelection. initUI fills a read-only
 * combo from NFCHelper, preselects the first entry and keeps selectedNFCReader in step with the
 * combo. The constructor then sizes, centres and opens the shell and pumps events until it is
 * disposed. OK keeps the stored name, while Cancel and the close box set it to null, so null means
 * either no choice or no reader listed.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.NFCHelper;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class NFCReaderSelectionDialog {
	private Shell shell;
	
	private String selectedNFCReader;
	/**
	 * Shared by all instances and looked up once when the class loads; every caption in the dialog
	 * is fetched from it by key.
	 */
	public static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	  
	public NFCReaderSelectionDialog(Shell parent) {
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setLayout(new GridLayout());
		shell.setSize(750, 300);
		shell.setText(dialogMsgResource.getMessage("NFCReadersSelection"));
		// Fires for the title-bar close box, so leaving that way reports no reader.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				selectedNFCReader = null;
			}
		});
		// Widgets must exist before pack so the shell takes their preferred size, and before the
		// bounds below are read for centring.
		initUI();
		shell.pack();
		shell.layout();

		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		// center the dialog over its parent
		int locationX, locationY;
		// Example: a 1000x800 parent at (100, 50) and a 400x200 dialog give x = 600/2 + 100 = 400
		// and y = 600/2 + 50 = 350; a dialog larger than its parent gets a negative offset and
		// starts left of or above it.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));

		shell.open();
		// Nested event loop: the constructor returns only after OK, Cancel or the close box
		// disposes the shell.
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}
	}


	
	/**
	 * Meaningful only after the constructor returns; holds the chosen reader name or null.
	 */
	public String getNFCSelection(){
		return selectedNFCReader;
	}
	

	
	protected void initUI() {
	    Group selectionGroup = new Group(shell, SWT.NONE);
	    selectionGroup.setText(dialogMsgResource.getMessage("NFCSelection")); // selection
	    GridLayout settingLayout = new GridLayout();
	    settingLayout.numColumns = 2;
	    selectionGroup.setLayout(settingLayout);
	    selectionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblNFCReaders = new Label (selectionGroup, SWT.NONE);
		lblNFCReaders.setText(dialogMsgResource.getMessage("NFCReaders"));
		
		lblNFCReaders.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		final Combo readerList =  new Combo (selectionGroup, SWT.READ_ONLY);

		readerList.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		List<String> allNFCReaders = NFCHelper.getAllTerminalWithCard(1);
		
		for (String name : allNFCReaders){
			readerList.add(name);
		}
		
		// With no readers the combo stays empty and selectedNFCReader stays null, so even OK
		// yields null.
		if (allNFCReaders.size()>0){
			readerList.select(0);
			
			selectedNFCReader = readerList.getItem(0);
		}
		
		
		readerList.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				
				// Copies the newly chosen entry's text so the field tracks what the combo shows.
				int selection = readerList.getSelectionIndex();
				selectedNFCReader = readerList.getItem(selection);

			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
				
			}
		});
		

		
		
		
		Composite buttonComp = new Composite(shell, SWT.NONE);
		GridLayout buttonLayout =new GridLayout();
		buttonLayout.numColumns = 2;
		buttonComp.setLayout(buttonLayout);
		buttonComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		/*  OK button */
		Button okButton = new Button(buttonComp, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("OK")); // OK
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				
				// OK keeps whatever selectedNFCReader holds. Cancel and the close box clear it.
				shell.dispose();
				
			}
		});
		
		
		/*  Cancel button */
		Button cancelButton = new Button(buttonComp, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel")); // Cancel
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				selectedNFCReader = null;
				
				shell.dispose();
			}
		});
		
	}
}
