/*
 * Modal dialog that adds a history entry for one serial number or edits an existing entry. The
 * constructor builds the shell and calls init to create the date picker, action field and
 * Save/Cancel buttons; open then runs the event loop until the shell is disposed. Calling
 * setEditingRow after construction and before open makes Save update the entry whose id is in that
 * row instead of inserting a new one for sn. Save writes through DeviceUserDao and closes the
 * shell.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeviceUserHistoryAddDialog extends Dialog {

    Logger log = Logger.getLogger("DeviceUserHistoryAddDialog");
    public static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

    /**
     * Set only by setEditingRow; the expected layout is [0] Integer id, [1] date as yyyy-MM-dd,
     * [2] action text. While it is null, Save creates a new entry.
     */
    private Object[] editingRow;

    private String sn;
    private CDateTime date;
    private Text actionText;
    private Shell selectSH;

    public DeviceUserHistoryAddDialog(Shell parent, int style, String currentSN) {
        super(parent, style);
        this.sn = currentSN;
        // The shell is created here, not in open, so init and setEditingRow can fill the widgets
        // before the dialog is shown.
        selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        selectSH.setLayout(gridLayout);

        selectSH.setText(dialogMsgResource.getMessage("DeviceUserHistoryAddDialog.title"));

        init();
    }

    /**
     * Blocks the caller until Save or Cancel closes the shell, then returns null.
     */
    public Object open() {
        Display display = getParent().getDisplay();

        selectSH.open();
        selectSH.layout();
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return null;
    }

    protected void init() {

        Label snLabel = new Label(selectSH, SWT.NONE);
        snLabel.setText("Date:");

        date = new CDateTime(selectSH, 3);
        // A new entry is dated today until another date is picked (Save needs a date).
        date.setSelection(new java.util.Date());
        GridData gridData2 = new GridData();
        gridData2.widthHint = 90;
        date.setLayoutData(gridData2);

        Label actionLabel = new Label(selectSH, SWT.NONE);
        actionLabel.setText("Action:");

        actionText = new Text(selectSH, SWT.BORDER);
        actionText.setLayoutData(new GridData(500, 15));

        Composite composite = new Composite(selectSH, SWT.NONE);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        composite.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        composite.setLayout(gridLayout);

        Button addButton = new Button(composite, SWT.NONE);
        addButton.setText(dialogMsgResource.getMessage("Save"));
        addButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String text = actionText.getText();

                // An empty action is ignored: nothing is written and the dialog stays open.
                if (text.length() > 0 ) {
                    DeviceUserDao instance = DeviceUserDao.getInstance();
                    if (editingRow != null) {
                        instance.updateDeviceUserHistoryForId((Integer) editingRow[0], date.getSelection(), text);
                    } else {
                        instance.saveDeviceUserHistory(sn, date.getSelection(), text);
                    }
                    selectSH.close();
                }

            }
        });

        Button cancelButton = new Button(composite, SWT.NONE);
        cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
        cancelButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                selectSH.close();
            }
        });

        selectSH.pack();

    }

    public void setEditingRow(Object[] editingRow) {
        this.editingRow = editingRow;

        // If the date cannot be parsed, the error is logged and the action text is not filled in,
        // but editingRow stays set, so Save still updates by id.
        String dateString = (String) editingRow[1];
        try {
            date.setSelection(Util.parseDateString(dateString, "yyyy-MM-dd"));
            actionText.setText((String)editingRow[2]);
        } catch (ParseException e) {
            log.error("Error: ", e);
        }
    }

}
