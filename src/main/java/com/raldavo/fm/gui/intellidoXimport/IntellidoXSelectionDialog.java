/*
 * Abstract base for the dock-selection dialogs. init() builds an application-modal shell holding
 * an IntellidoXSelector and an OK/Close/Refresh button row. OK stores the current selection and
 * passes it to the subclass's interactWithIntellidox, which decides whether to close the shell.
 * Subclasses call init(), center selectSH and run their own event loop. multiSelect and
 * fromDockSerialNumber feed the selector, and multiSelect is read again on every refresh.
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.gui.widgets.IntellidoXSelector;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public abstract class IntellidoXSelectionDialog extends BaseDialog{

	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * Can be overwritten by init(boolean) before the shell is built; refresh reads the current
	 * value.
	 */
	private boolean multiSelect;
	
	private String fromDockSerialNumber;
	
	/**
	 * Replaced on each OK press; null until OK is first pressed.
	 */
	private ArrayList<IntellidoX> selectedIntellidoxs ;
	
	public IntellidoXSelectionDialog(Shell parent, boolean multiSelect) {
		// Delegates with a null fromDockSerialNumber.
		this(parent, multiSelect, null);
	}
	
	public IntellidoXSelectionDialog(Shell parent, boolean multiSelect, String fromDockSerialNumber) {
		super(parent);
		this.multiSelect = multiSelect;
		this.fromDockSerialNumber = fromDockSerialNumber;
	}
	
	protected ArrayList<IntellidoX> getSelectedMicrodocks() {
		return selectedIntellidoxs;
	}
	
	/**
	 * Must be called instead of init() when the constructor's multiSelect should be replaced; the
	 * new value also governs later refreshes.
	 */
	protected void init(boolean multiSelect) {
		this.multiSelect = multiSelect;
		this.init();
	}

	@Override
	protected void init() {
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
	    selectSH.setLayout(new GridLayout());
	    selectSH.setText(dialogMsgResource.getMessage("IntellidoXSelection"));
	    
	    final GridData gridData = new GridData();
	    // Fixes the selector area at 250 pixels high, whatever the number of docks.
	    gridData.heightHint = 250;

	    Composite composite = new Composite(selectSH, SWT.NONE);
    	composite.setLayout(new GridLayout());
    	composite.setLayoutData(gridData);
    	
    	final IntellidoXSelector ngfmDockSelector = new IntellidoXSelector(composite, multiSelect, fromDockSerialNumber, false);
    	
    	Composite composite2 = new Composite(selectSH, SWT.NONE);
    	GridLayout gridLayout = new GridLayout();
    	// Three columns place OK, Close and Refresh in a single row.
    	gridLayout.numColumns = 3;
        composite2.setLayout(gridLayout);
    	composite2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

    	Button saveButton = new Button(composite2, SWT.NONE);
    	saveButton.setText(dialogMsgResource.getMessage("OK"));
    	saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If reading the selection throws, the error is shown, interactWithIntellidox
					// is skipped and the shell stays open.
					selectedIntellidoxs = ngfmDockSelector.getSelectedIntellidoxs();
					interactWithIntellidox(selectedIntellidoxs);
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});
    	
		Button cancelButton = new Button(composite2, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Close"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				selectSH.close();
			}
		});
		
    	Button refreshButton = new Button(composite2, SWT.NONE);
    	refreshButton.setText(dialogMsgResource.getMessage("Refresh"));
    	refreshButton.setToolTipText("Checks the connection status of \ndocks currently added in the \nManage IntelliDoX Page.");
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Shows a busy cursor while the refresh runs on the UI thread.
				BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {
					
					@Override
					public void run() {
						ngfmDockSelector.refresh(false, multiSelect);
					}
				});
			}
		});
		
		// Sizes the shell to its content; subclasses read these bounds afterwards to center it.
		selectSH.pack();
	}
	
	/**
	 * Called on the UI thread from the OK listener with the current selection; implementations
	 * close selectSH to end the caller's event loop.
	 */
	protected abstract void interactWithIntellidox(ArrayList<IntellidoX> selectedMicrodocks);

}
