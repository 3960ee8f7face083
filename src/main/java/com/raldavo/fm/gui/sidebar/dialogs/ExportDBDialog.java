/*
 * Shows the outcome of exporting the local database through a DatabaseExporter, first as a
 * confirmation prompt and then as success or error messages. open() builds the exporter, checks
 * two error sources (an SQLException message and the exporter's own error string), and only asks
 * the user to proceed when both are empty. Any failure records whether it came from the
 * configuration or the export phase in phase, then handleError() builds a modal error shell whose
 * details button picks its text from error, DBEerror and phase.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseExporter;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ExportDBDialog extends BaseDialog {
    
    protected Object result;
    Logger log = Logger.getLogger("ExportDBDialog");
    protected Shell createSH;
    protected Shell applySH;
    
    private static final  String TITLE_GOOD = dialogMsgResource.getMessage("ExportDBDialog.DialogTitleGood");
    private static final  String TITLE_ERROR = dialogMsgResource.getMessage("ExportDBDialog.DialogTitleError");
    private static final  String TITLE_DETAILS = dialogMsgResource.getMessage("ExportDBDialog.DialogTitleDetails");
    private static final  String CFG_GOOD_MSG = dialogMsgResource.getMessage("ExportDBDialog.CfgGoodMsg");
    private static final  String CFG_ERROR_MSG = dialogMsgResource.getMessage("ExportDBDialog.CfgErrorMsg");
    private static final  String EXP_GOOD_MSG = dialogMsgResource.getMessage("ExportDBDialog.ExpGoodMsg");
    private static final  String EXP_ERROR_MSG = dialogMsgResource.getMessage("ExportDBDialog.ExpErrorMsg");
    
    
    /**
     * Values stored in phase: CONFIG covers both a database-open failure and a configuration error
     * reported by the exporter, while EXPORT covers a non-empty result from export().
     */
    static final int CONFIG = 0;
    static final int EXPORT = 1;
    
    private int phase;  // indicates whether the config or export phase failed
    private DatabaseExporter dbe;
    /**
     * Stays empty unless opening the database threw an SQLException; the details button checks it
     * before DBEerror.
     */
    private String error = "";
    private String DBEerror = "";  // error returned by the DatabaseExporter
    

    public ExportDBDialog(Shell parent, int style) {
        super(parent, style);
    }
    
    public ExportDBDialog(Shell parent) {
        this(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    }

    /**
     * Blocks until the user dismisses every message box or the error shell it opens, and always
     * returns null.
     */
    public Object open() {

        try {
            // If this throws, dbe stays null and only error records the failure, so the exporter's
            // error check below is skipped.
            dbe = new DatabaseExporter(Database.getInstance());
        } catch (SQLException e) {
            error = e.getMessage();
            log.warn("database error on export:" + error);
        }
        if (dbe != null) {
            DBEerror = dbe.getError();
        }
        if (error.equals("") && DBEerror.equals("")) {  // no error with db or export config
                MessageBox mb = new MessageBox(getParent().getShell(), SWT.OK | SWT.CANCEL);
                mb.setText(TITLE_GOOD);
                mb.setMessage(CFG_GOOD_MSG);
                // Choosing Cancel leaves the method with no export and no further message.
                if (mb.open() == SWT.OK) {
                        DBEerror = handleExport();
                        // export() signals success with an empty string, so any other text is
                        // treated as an export-phase failure.
                        if (!DBEerror.equals("")) {
                            phase = EXPORT;
                            handleError();
                        } else {
                            mb = new MessageBox(getParent().getShell(), SWT.OK);
                            mb.setText(TITLE_GOOD);
                            mb.setMessage(EXP_GOOD_MSG);
                            mb.open();
                        }
                }
        }else{
            phase = CONFIG;
            log.info("DB error:" + error);
            handleError();
        }
        
         return null;
    }
    
    /**
     * Runs its own event loop, so the caller does not continue until the error shell is disposed
     * by its OK button or closed.
     */
    protected void handleError() {
        createErrorContents();
        selectSH.open();
        selectSH.layout();
        display = getParent().getDisplay();
        log.warn("DB export failed.");

        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }
    
     protected void createErrorContents() {
        
        selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        selectSH.setLayout(new GridLayout());
        selectSH.setText(TITLE_ERROR);
        final Label msg = new Label(selectSH, SWT.WRAP);
        // phase must be set before this call because the label text is fixed here when the shell
        // is built.
        if (phase == CONFIG) {
            msg.setText(CFG_ERROR_MSG);
        }else{
            msg.setText(EXP_ERROR_MSG);
        }
        Composite composite = new Composite(selectSH, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        
        Button okB = new Button(composite, SWT.PUSH);
        okB.setText(dialogMsgResource.getMessage("OK"));
        Button detailsB = new Button(composite, SWT.PUSH);
        detailsB.setText(dialogMsgResource.getMessage("ExportDBDialog.DetailsButtonLabel"));

        // Packing happens before the listeners are attached, but only widget creation affects the
        // packed size.
        selectSH.pack();
  

        okB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectSH.dispose();
            }
        });
        
        detailsB.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String msg;
                MessageBox mb = new MessageBox(selectSH, SWT.OK | SWT.ICON_WARNING);
                mb.setText(TITLE_DETAILS);
                // A database-open failure takes priority; otherwise a configuration failure shows
                // the exporter's error alone, and an export failure adds the exporter's settings,
                // which is safe because dbe was needed to run the export.
                if(!error.equals(""))
                    msg = dialogMsgResource.getMessage("Couldn't_open_local_database") + ":" + error;
                else if (phase == CONFIG)
                    msg = DBEerror;
                else
                    msg = DBEerror + "\n" + dialogMsgResource.getMessage("Settings") + "->  " + dbe.getSettings();
                log.warn("DB export error:" + msg);
                mb.setMessage(msg);
                mb.open();
                }
        });
    
     }
     
     /**
      * Returns the exporter's result string unchanged; open() reads an empty string as success.
      */
     protected String handleExport() {
         log.info("performing the database export");
         return dbe.export();
     }
}
