/*
 * Shows a modal table of items, driven by a SelectItemsTableModel built from the old values, the
 * full list, a column label and a minimum selection count, and returns the chosen items. open
 * replaces the base behaviour: it builds the shell, centres it over the parent, and runs its own
 * event loop until the shell is disposed. Save copies the model's new values into newValues and
 * closes; Cancel or closing the window leaves newValues null, so a caller gets null for a
 * cancelled dialog and the array otherwise.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.gui.widgets.SelectItemsTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ItemSelectionDialog extends BaseDialog {
    
    private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

    private String[] oldValues;
    /**
     * Stays null unless Save is clicked; returned by open.
     */
    private String[] newValues;
    private KTable table;
    private SelectItemsTableModel model;
    private String[] fullList;
    private String optionColumnLabel;
    /**
     * Passed straight to the model; this class never checks it itself.
     */
    private int minSelectionLimit;

    public ItemSelectionDialog(Shell parent, int style, String[] oldValues, String[] fullList, String optionColumnLabel, int minSelectionLimit) {
        super(parent, style);
        this.oldValues = oldValues;
        this.fullList = fullList;
        this.optionColumnLabel = optionColumnLabel;
        this.minSelectionLimit = minSelectionLimit;
    }

    @Override
    protected void init() {
        selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        selectSH.setLayout(new GridLayout());
        selectSH.setText(dialogMsgResource.getMessage("SelectItems"));
        
        Composite topComposite = new Composite(selectSH, SWT.NONE);
        topComposite.setLayout(new FillLayout());
        // The size hints hold the table area at 400 by 250 pixels, and the FillLayout makes the
        // table fill that area.
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        data.heightHint = 250;
        data.widthHint = 400;
        topComposite.setLayoutData(data);
        
        table = new KTable(topComposite, SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
        // The model also receives the dialog shell.
        model = new SelectItemsTableModel(oldValues, fullList, selectSH, optionColumnLabel, minSelectionLimit);
        table.setModel(model);
        table.layout();

        Composite buttonComposite = new Composite(selectSH, SWT.NONE);
        GridLayout gridLayout2 = new GridLayout();
        gridLayout2.numColumns = 2;
        buttonComposite.setLayout(gridLayout2);
        buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        Button saveButton = new Button(buttonComposite, SWT.NONE);

        saveButton.setText(dialogMsgResource.getMessage("Save")); 
        saveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The selection is read only when Save is clicked; changes made before Cancel are
                // dropped.
                newValues = model.getNewValues();
                selectSH.close();
             }
        }); 
        
        Button cancelButton = new Button(buttonComposite, SWT.NONE);
        cancelButton.setText(dialogMsgResource.getMessage("Cancel"));  
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                selectSH.close();;
             }
        }); 
        // Sizes the shell from its contents, which fixes the bounds that open uses to centre it.
        selectSH.pack();
        selectSH.layout();
    }
    
    @Override
    public String[] open() {
        // display has to be set before the event loop below uses it.
        display = getParent().getDisplay();
        init();
        
        //Position the new shell over the dialog box.
        Rectangle parentSize = getParent().getBounds();
        // Read after init has packed the shell, so this is the real dialog size.
        Rectangle mySize = selectSH.getBounds();

        // Centres on the parent: with parent x = 100 and width 800 and a dialog width of 400,
        // locationX = (800 - 400) / 2 + 100 = 300; a dialog wider than its parent gets a negative
        // offset and extends to the parent's left.
        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        selectSH.setLocation(new Point(locationX, locationY));
        selectSH.layout();
        selectSH.open();
        
        // Blocks the caller until the shell is disposed by Save, Cancel or the window close,
        // dispatching events and sleeping when none are pending.
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return newValues;
    }

}
