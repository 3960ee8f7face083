/*
 * Runs a modal SWT dialog with three database actions: saving current data into a named archive,
 * switching to an archive, or clearing and reinitializing the database. open builds the option
 * shell, centres it on the parent and runs a nested event loop until that shell is disposed. The
 * OK button passes the chosen radio index to handleSelection, which builds the archive or switch
 * shell and runs a nested loop of its own on the display saved by open. Each secondary shell
 * replaces dbaS, and setApplication must be called first because successful switches and clears
 * call applicationMainWin.updateStatus.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseArchive;
import com.raldavo.fm.database.DatabaseArchiveManager;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.widgets.DatabaseArchiveSelector;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SelectArchiveDBDialog extends Dialog {
    
    /**
     * Every label and message below is looked up once, when the class loads. Several of them are
     * format patterns that are later filled with an archive name, a bad character or an exception
     * text.
     */
    static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource(); // localized dialog messages
    /**
     * Property key holding the name of the last archive switched to. A successful switch stores
     * the archive name here, and a successful clear stores an empty string.
     */
    public static final String  lastSwitchProperty = "lastSwitch";
    
    public static final int     LOAD            = 0;
    public static final int     SAVE            = 1;
    
    private static final String OPTIONS_TITLE   = dialogMsgResource.getMessage("OPTIONS_TITLE");
    private static final String OPTION_ARCHIVE  = dialogMsgResource.getMessage("OPTION_ARCHIVE");
    private static final String OPTION_SWITCH   = dialogMsgResource.getMessage("OPTION_SWITCH");
    private static final String OPTION_NEW      = dialogMsgResource.getMessage("OPTION_NEW");
    private static final String ARCHIVE_TITLE   = dialogMsgResource.getMessage("ARCHIVE_TITLE");
    private static final String EXISTING_ARCHIVE= dialogMsgResource.getMessage("EXISTING_ARCHIVE");
    private static final String NEW_ARCHIVE     = dialogMsgResource.getMessage("NEW_ARCHIVE");
    private static final String ACV_NAME_LABEL  = dialogMsgResource.getMessage("ACV_NAME_LABEL");
    private static final String ERR_ACV_SELECTION
                                                = dialogMsgResource.getMessage("ERR_ACV_SELECTION");
    private static final String ERR_ACV_NAME    = dialogMsgResource.getMessage("ERR_ACV_NAME");
    private static final String ERR_ACV_EXCEPTION
                                                = dialogMsgResource.getMessage("ERR_ACV_EXCEPTION");
    private static final String ERR_INVALID_CHARS
                                                = dialogMsgResource.getMessage("ERR_INVALID_CHARS");
    private static final String EXISTING_ACV_CONFIRM
                                                = dialogMsgResource.getMessage("EXISTING_ACV_CONFIRM");
    private static final String NEW_ACV_CONFIRM = dialogMsgResource.getMessage("NEW_ACV_CONFIRM");
    private static final String ACV_SUCCESS     = dialogMsgResource.getMessage("ACV_SUCCESS");
    private static final String SWITCH_ACV      = dialogMsgResource.getMessage("SWITCH_ACV");
    private static final String SWITCH_TITLE    = dialogMsgResource.getMessage("SWITCH_TITLE");
    private static final String SWITCH_MSG      = dialogMsgResource.getMessage("SWITCH_MSG");
    private static final String SWITCH_CONFIRM_TITLE
                                                = dialogMsgResource.getMessage("SWITCH_CONFIRM_TITLE");
    private static final String SWITCH_CONFIRM  = dialogMsgResource.getMessage("SWITCH_CONFIRM");
    private static final String SWITCH_SUCCESS  = dialogMsgResource.getMessage("SWITCH_SUCCESS");
    private static final String SWITCH_ERROR    = dialogMsgResource.getMessage("SWITCH_ERROR");
    private static final String CLEAR_TITLE     = dialogMsgResource.getMessage("CLEAR_TITLE");
    private static final String CLEAR_ACV       = dialogMsgResource.getMessage("CLEAR_ACV");
    private static final String CLEAR_CONFIRM   = dialogMsgResource.getMessage("CLEAR_CONFIRM");
    private static final String CLEAR_SUCCESS   = dialogMsgResource.getMessage("CLEAR_SUCCESS");
    private static final String CLEAR_ERROR     = dialogMsgResource.getMessage("CLEAR_ERROR");


    /**
     * A logger named after the dialog. It records the name chosen for a new archive, warns when an
     * existing archive is replaced, and records exception text from failed archive operations.
     */
    Logger                      log             = Logger.getLogger("SelectArchiveDBDialog");
    protected Object            result;
    protected Shell             selectSH;
    protected Shell             archiveSH;
    protected Shell             switchSH;
    protected Display           display;
    protected int               type;
    Text                        fileNameTB;
    DatabaseArchiveSelector     dbaS;       // selects from current archives
    int                         origFileType;
    String                      origFileName;
  /**
   * Whitelist for new archive names, tested one character at a time with indexOf. For example,
   * "jan-2" passes, while "my file" fails on the space.
   */
  final String                  validChars = "0123456789" +
                                             "abcdefghijklmnopqrstuvwxyz" +
                                             "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                                             ".-_";
  private MainWin               applicationMainWin;

    
  /**
   * Indexes into the three-button array built in createSelectorContents. They must match the order
   * in which the buttons are stored, because getRadioSelection returns the array index.
   */
  static final int SELECT_ARCHIVE = 0;
  static final int SELECT_SWITCH = 1;
  static final int SELECT_NEW = 2;
  
  /**
   * Indexes into the two-button array of the archive shell. They are compared against
   * getRadioSelection in the OK listener and in handleArchiveSelection.
   */
  static int SELECT_NEW_ARCHIVE = 0;
  static int SELECT_EXISTING_ARCHIVE = 1;
  
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public SelectArchiveDBDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Uses the same trim and application-modal style that every shell of this dialog is created
	 * with.
	 */
	public  SelectArchiveDBDialog(Shell parent) {
			super (parent, SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
	}


	/**
	 * Open the dialog.
	 * @return always null
	 */
	public Object open() {

        // Create the dialog window
        createSelectorContents();
        selectSH.layout();
        
        // Centres the shell on the parent. For example, a 800x600 parent at (100,50) and the
        // 350x150 shell give x = (800-350)/2+100 = 325 and y = (600-150)/2+50 = 275.
        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = selectSH.getBounds();
        
        int locationX = (parentSize.width - mySize.width) / 2 +
            parentSize.x;
        int locationY = (parentSize.height - mySize.height)/2+
            parentSize.y;
        
        selectSH.setLocation(new Point(locationX, locationY));

        selectSH.open();

        // Run the event loop until the dialog is closed
        
        display = getParent().getDisplay();
        // This display field must be set before any OK click, because every nested loop in
        // handleSelection reuses it. The loop ends once selectSH is disposed, either by Cancel or
        // by one of the selection paths.
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return null;
	}

	/**
	 * Create contents of the dialog.
	 */
  protected void createSelectorContents() {
      
      // The dialog's fixed size is 350x150, and the centring in open relies on it because it reads
      // the bounds before opening the shell.
      selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
      selectSH.setLayout(new GridLayout());
      selectSH.setSize(350, 150);

      selectSH.setText(OPTIONS_TITLE);

      final Button    optionsB[] = new Button[3];

      optionsB[SELECT_ARCHIVE] = new Button(selectSH, SWT.RADIO);
      // Making Archive the default keeps a radio selected at all times. getRadioSelection would
      // also fall back to index 0 if none were selected.
      optionsB[SELECT_ARCHIVE].setSelection(true);
      optionsB[SELECT_ARCHIVE].setText(OPTION_ARCHIVE);
      optionsB[SELECT_SWITCH] = new Button(selectSH, SWT.RADIO);
      optionsB[SELECT_SWITCH].setText(OPTION_SWITCH);
      optionsB[SELECT_NEW] = new Button(selectSH, SWT.RADIO);
      optionsB[SELECT_NEW].setText(OPTION_NEW);

      Composite composite = new Composite(selectSH, SWT.NONE);
      composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      composite.setLayout(layout);

      Button okB = new Button(composite, SWT.PUSH);
      okB.setText(dialogMsgResource.getMessage("OK"));

      Button cancelB = new Button(composite, SWT.PUSH);
      cancelB.setText(dialogMsgResource.getMessage("Cancel"));

      // button listeners

      okB.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e) {
              // The selected index decides which branch of handleSelection runs. Any index other
              // than archive or switch falls into the clear branch.
              handleSelection(getRadioSelection(optionsB));
          }
      });

      cancelB.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e) {
              selectSH.dispose();
          }
      });

  }

  protected void handleSelection(int selection) {
      // Each branch opens a secondary shell and loops on the shared display until that shell is
      // disposed. The call blocks inside the OK listener, so the outer loop in open resumes only
      // after this method returns.
      if (selection == SELECT_ARCHIVE) {
          createArchiveContents();
          // The archive shell is opened before selectSH is disposed. It is parented to the
          // dialog's parent shell, not to selectSH, so it survives the dispose.
          archiveSH.open();
          selectSH.dispose();
          while (!archiveSH.isDisposed())
              if (!display.readAndDispatch())
                  display.sleep();
      } else if (selection == SELECT_SWITCH) {
          // Offers to save the current data to an archive before switching. Answering NO skips
          // straight to the switch shell.
          MessageBox mbYesNo = new MessageBox(selectSH, SWT.YES|SWT.NO);
          mbYesNo.setMessage(SWITCH_ACV);
          int result = mbYesNo.open();
          if (result == SWT.YES) {
              createArchiveContents();
              archiveSH.open();
              while (!archiveSH.isDisposed())
                  if (!display.readAndDispatch())
                      display.sleep();
          }
          // The switch shell opens whether or not an archive was saved. If the archive shell was
          // used, this happens only after that shell is disposed, because the loop above blocks
          // until then.
          createSwitchContents();
          switchSH.open();
          selectSH.close();
          while (!switchSH.isDisposed())
              if (!display.readAndDispatch())
                  display.sleep();

      } else {
          // reset
          MessageBox mbYesNo = new MessageBox(selectSH, SWT.YES|SWT.NO);
          mbYesNo.setMessage(CLEAR_ACV);
          int result = mbYesNo.open();
          if (result == SWT.YES) {
              createArchiveContents();
              archiveSH.open();
              while (!archiveSH.isDisposed())
                  if (!display.readAndDispatch())
                      display.sleep();
          }
          mbYesNo.setText(CLEAR_TITLE);
          mbYesNo.setMessage(CLEAR_CONFIRM);
          result = mbYesNo.open();
          if (result == SWT.NO)
              return;
          try {
              // Shuts the database down and removes it, then fetches the instance again and
              // recreates all tables. Any exception shows CLEAR_ERROR and returns early, so
              // lastSwitch is left unchanged, the status is not refreshed and selectSH stays open.
              Database db = Database.getInstance();
              db.shutdown();
              db.remove();
              db = Database.getInstance();
              DBTableMgr.initializeAllTables();
          } catch (Exception e) {
              MessageBox mbResult = new MessageBox(selectSH, SWT.ICON_ERROR);
              mbResult.setMessage(String.format(CLEAR_ERROR, e.getMessage()));
              mbResult.open();
              return;
          }
          // dialog for successful reset
          MessageBox mbResult = new MessageBox(selectSH);
          mbResult.setMessage(CLEAR_SUCCESS);
          mbResult.open();
          // After a clear there is no last-switched archive, so the property is blanked before the
          // main window status is refreshed.
          Util.saveDBProperty(lastSwitchProperty,"");
          applicationMainWin.updateStatus();
          selectSH.close();
      }
  }

  protected void createArchiveContents() {
      archiveSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

      // Two-column grid. The rows are the new-archive radio with a filler, the name label with its
      // text field, two spacer labels, the existing-archive radio with a filler, the archive
      // selector spanning both columns, and the OK/Cancel row spanning both columns.
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 2;
      archiveSH.setLayout(gridLayout);
      archiveSH.layout();
      archiveSH.setText(ARCHIVE_TITLE);
      String defaultName = "";
      final Button    optionsB[] = new Button[2];
      optionsB[SELECT_NEW_ARCHIVE] = new Button(archiveSH, SWT.RADIO);
      optionsB[SELECT_NEW_ARCHIVE].setSelection(true);
      optionsB[SELECT_NEW_ARCHIVE].setText(NEW_ARCHIVE);
      Label empty1L = new Label(archiveSH, SWT.NONE);
      empty1L.setText("");
      
      Label nameL = new Label(archiveSH, SWT.NONE);
      nameL.setText(ACV_NAME_LABEL);
      final Text nameT = new Text(archiveSH, SWT.BORDER);
      
      Label sep1 = new Label(archiveSH, SWT.NONE);
      sep1.setSize(50, 125);
      Label sep2 = new Label(archiveSH, SWT.NONE);
      sep2.setSize(50, 125);
      optionsB[SELECT_EXISTING_ARCHIVE] = new Button(archiveSH, SWT.RADIO);
      optionsB[SELECT_EXISTING_ARCHIVE].setSelection(false);
      optionsB[SELECT_EXISTING_ARCHIVE].setText(EXISTING_ARCHIVE);
      Label empty2L = new Label(archiveSH, SWT.NONE);
      empty2L.setText(" ");
      // The archive selector is replaced whenever a secondary shell is built, so dbaS always
      // refers to the selector in the shell built most recently.
      dbaS = new DatabaseArchiveSelector(archiveSH,SWT.NONE,defaultName);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, 
        true, true); 
      gd.horizontalSpan = 2;
      dbaS.setLayoutData(gd);
      Composite composite = new Composite(archiveSH, SWT.NONE);
      composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true,2,1));
      GridLayout buttonLayout = new GridLayout();
      buttonLayout.numColumns = 2;
      composite.setLayout(buttonLayout);
      Button okB = new Button(composite, SWT.PUSH);
      okB.setText(dialogMsgResource.getMessage("OK"));
      okB.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            // The selector is read only when "existing" is chosen. For a new archive, dba stays
            // null and handleArchiveSelection builds the archive from the typed name.
            int option = getRadioSelection(optionsB);
            DatabaseArchive dba = null;
            if (option == SELECT_EXISTING_ARCHIVE)
                dba = dbaS.getSelectedDatabaseArchive();
            handleArchiveSelection(option, nameT.getText(), dba);
          }
        });
        Button cancelB = new Button(composite, SWT.PUSH);
        cancelB.setText(dialogMsgResource.getMessage("Cancel"));

      // Packing happens after all controls are added, so the shell sizes itself to fit them. The
      // Cancel listener can be attached afterwards because listeners do not affect the layout.
      archiveSH.pack();

      cancelB.addSelectionListener(new SelectionAdapter() {
              public void widgetSelected(SelectionEvent e) {
                  archiveSH.dispose();
          }
        });
    }

  protected void createSwitchContents() {
      switchSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

      switchSH.setLayout(new GridLayout());
      switchSH.layout();
      // The fixed 400x300 size is overridden by the later pack call, which sizes the shell to its
      // contents.
      switchSH.setSize(400, 300);


      switchSH.setText(SWITCH_TITLE);

      String defaultName = "";
      Label msgL = new Label(switchSH, SWT.NONE);
      msgL.setText(SWITCH_MSG);
      Label emptyL = new Label(switchSH, SWT.NONE);
      emptyL.setText(" ");
      dbaS = new DatabaseArchiveSelector(switchSH,SWT.NONE,defaultName);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, 
        true, true); 
      dbaS.setLayoutData(gd);
      Composite composite = new Composite(switchSH, SWT.NONE);
      composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
      GridLayout buttonLayout = new GridLayout();
      buttonLayout.numColumns = 2;
      composite.setLayout(buttonLayout);
      Button okB = new Button(composite, SWT.PUSH);
      okB.setText(dialogMsgResource.getMessage("OK"));
      okB.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            DatabaseArchive dba = null;
            dba = dbaS.getSelectedDatabaseArchive();

            // Nothing selected in the archive list: an error is shown and the switch shell stays
            // open so the user can pick again.
            if ( dba == null ) {
                MessageBox mbStatus = new MessageBox(switchSH, SWT.ICON_ERROR);
                mbStatus.setMessage(ERR_ACV_SELECTION);
                mbStatus.open();
                return;
            }
            MessageBox mbConfirm = new MessageBox(switchSH, SWT.OK | SWT.CANCEL);
            mbConfirm.setText(SWITCH_CONFIRM_TITLE);
            mbConfirm.setMessage(String.format(SWITCH_CONFIRM,dba.getName()));
            int rslt = mbConfirm.open();
            // Only an explicit CANCEL aborts. Any other result from the OK/CANCEL box goes on to
            // the switch.
            if (rslt == SWT.CANCEL)
                return;

            String msg = "";

            // If writeToCurrent throws, the exception class and message are logged, the stack
            // trace is printed, and the error box names the archive. The method then returns with
            // switchSH still open, so lastSwitch and the status bar stay unchanged.
            try {
                dba.writeToCurrent();
            } catch (Exception ex) {
                msg = ex.getClass()+" "+ex.getMessage();
                log.error(msg);
                ex.printStackTrace();
                MessageBox mbStatus = new MessageBox(switchSH, SWT.ICON_ERROR);
                mbStatus.setMessage(String.format(SWITCH_ERROR,dba.getName(),msg));
                mbStatus.open();
                return;
            }
            MessageBox mbStatus = new MessageBox(switchSH);
            mbStatus.setMessage(String.format(SWITCH_SUCCESS,dba.getName()));
            mbStatus.open();
            // lastSwitch is recorded and the main window is refreshed only after writeToCurrent
            // succeeds.
            Util.saveDBProperty(lastSwitchProperty,dba.getName());
            applicationMainWin.updateStatus();
            switchSH.dispose();
          }
        });
        Button cancelB = new Button(composite, SWT.PUSH);
        cancelB.setText(dialogMsgResource.getMessage("Cancel"));

      switchSH.pack();

      cancelB.addSelectionListener(new SelectionAdapter() {
              public void widgetSelected(SelectionEvent e) {
                  switchSH.dispose();
          }
        });
    }

  /**
   * The message boxes are created up front and parented to archiveSH. Every validation failure
   * returns with archiveSH still open, so the user can correct the input and press OK again.
   */
  protected void handleArchiveSelection(int option, String name, DatabaseArchive dba){
        MessageBox mbStatus = new MessageBox(archiveSH, SWT.ICON_ERROR);
        MessageBox mbConfirm = new MessageBox(archiveSH, SWT.OK | SWT.CANCEL);
      if (option == SELECT_NEW_ARCHIVE) {
          log.info("new archive option -- name:" + name);
          // strip trailing dots
          while (name.endsWith("."))
              name = name.substring(0, name.length() - 1);
        if (name.isEmpty()) {
            mbStatus.setMessage(ERR_ACV_NAME);
            mbStatus.open();
            return;
          }

          boolean allCharsValid = true;
          char badChar = ' ';

          // Stops at the first character not found in validChars and reports that one character.
          // For "a b!", the space is reported, not the "!".
          for (char ch : name.toCharArray()) {
              if (validChars.indexOf(ch) == -1) {
                  allCharsValid = false;
                  badChar = ch;
                  break;
              }
          }

          if (!allCharsValid) {
              mbStatus.setMessage(String.format(ERR_INVALID_CHARS,badChar));
              mbStatus.open();
              return;
          }

          mbConfirm.setMessage(String.format(NEW_ACV_CONFIRM,name));
        DatabaseArchiveManager dbam = new DatabaseArchiveManager();
          // The archive file is named after the cleaned name with ".fmdb" appended, inside the
          // manager's archive directory. For example, "jan-2" becomes "jan-2.fmdb".
          dba = new DatabaseArchive(dbam.getArchiveDir(), name + ".fmdb");
      } else {
          // In the existing-archive branch, a null dba means nothing was selected in the selector.
          // An error is shown and no confirmation is asked.
          if (dba == null) {
              mbStatus.setMessage(ERR_ACV_SELECTION);
            mbStatus.open();
              return;
            }
            name = dba.getName();
            log.warn("replace/update existing archive option -- name:" + name);
            mbConfirm.setMessage(String.format(EXISTING_ACV_CONFIRM,name));

        }
        int confirm = mbConfirm.open();
        if (confirm == SWT.CANCEL)
            return;

        // Any exception from updateFromCurrent is reduced to its class and message, logged, and
        // shown in the error box. archiveSH is then left open.
        boolean result = true;
        String msg = "";

      try {
          dba.updateFromCurrent();
        } catch (Exception e) {
            msg = e.getClass()+" "+e.getMessage();
            log.error(msg);
            result = false;
        }
        if (!result) {
            mbStatus.setMessage(String.format(ERR_ACV_EXCEPTION,msg));
            mbStatus.open();
            return;
        }

        // A fresh box without the error icon is created here, because mbStatus was built with
        // ICON_ERROR.
        mbStatus = new MessageBox(archiveSH);
        mbStatus.setMessage(String.format(ACV_SUCCESS,name));
        mbStatus.open();
        archiveSH.close();
    }

    /**
     * @return index of the first selected radio button, or 0 if none is selected
     */
    protected int getRadioSelection(Button[] radioButtons) {


        for (int idx = 0; idx < radioButtons.length; idx++) {
            if (radioButtons[idx].getSelection())
                return idx;
        }

        return 0;
    }

    /**
     * The window set here is refreshed after a successful switch or clear. Without it, those paths
     * would call updateStatus on a null field.
     */
    public void setApplication(MainWin win) {
        applicationMainWin = win;
    }
}
