package com.raldavo.fm.gui.tableview.dialogs;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class open a new Dialog. This dialog present a CSV file which was loaded from a device.
 * 
 */
public class CSVFileViewerDialog extends BaseDialog {

  /** Whether the dialog is open. */
  private static boolean isOpen = false;

  /**
   * The is open property.
   * 
   * @return true, if is open
   */
  public static boolean isOpen() {
    // Static, so a single flag serves every instance. It is true while an open() loop runs and
    // false once that dialog's shell is disposed.
    return isOpen;
  }

  /**
   * This contains all element from the CSV file. It shows only all rows once.
   */
  private ArrayList<String[]> dataModel;

  Logger log = Logger.getLogger("CSVFileViewerDialog");

  /** This contains the current row number. */
  private int rowNumber;

  /**
   * The main constructor.
   * 
   * @param parent , the parent element.
   * @param style , the Shell style.
   * @param dataModel , a list which contains the the element form the CSV file.
   * @param fileName , the CSV file name. This value will set as Title for this dialog. The users
   *        can see the origin file name in the Title.
   * @param rowNumber the row number
   */
  public CSVFileViewerDialog(Shell parent, int style, ArrayList<String[]> dataModel,
      String fileName, int rowNumber) {
    super(parent, style);

    this.dataModel = dataModel;

    this.rowNumber = rowNumber;

    // Create a new resizable dialog.
    selectSH = new Shell(this.getParent().getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
    selectSH.setLayout(new GridLayout());

    // Set the size for this dialog.
    selectSH.setSize(700, 363);

    // Set the file name as Title. The users can see the origin file name in the Title.
    selectSH.setText(fileName);

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.raldavo.fm.gui.tableview.dialogs.BaseDialog#open()
   */
  @Override
  public Object open() {
    // The shell was created in the constructor. init only fills it with the table and the close
    // button, and must run before the shell is opened.
    init();

    selectSH.open();
    selectSH.layout();

    display = this.getParent().getDisplay();

    // This loop keeps the dialog open until it is close.
    while (!selectSH.isDisposed()) {
      isOpen = true;
      // Standard SWT event loop: sleep when no event is pending, until the close button disposes
      // the shell.
      if (!display.readAndDispatch())
        display.sleep();
    }

    isOpen = false;
    return null;
  }

  /**
   * Gets the number of columns. The number of columns depends on the longest row in the data list.
   * 
   * @return the number of columns
   */
  private int getNumberOfColumns() {

    // Rows may differ in length, so the widest row sets the column count. An empty model gives 0,
    // leaving only the row-number column.
    int maxNumberOfColumns = 0;
    for (Object obj : dataModel) {
      if (((String[]) obj).length > maxNumberOfColumns) {
        maxNumberOfColumns = ((String[]) obj).length;
      }
    }

    return maxNumberOfColumns;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.raldavo.fm.gui.tableview.dialogs.BaseDialog#init()
   */
  @Override
  protected void init() {

    Composite composite = new Composite(selectSH, SWT.BORDER);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    composite.setLayout(new FillLayout());
    Table tableView = new Table(composite, SWT.BORDER);

    tableView.setLinesVisible(true);
    tableView.setHeaderVisible(true);

    int numberOfColumns = getNumberOfColumns();

    // The first column.
    TableColumn firstColumn = new TableColumn(tableView, SWT.NULL);
    firstColumn.setText(dialogMsgResource.getMessage("CSVFileViewerDialog.rowNumber"));
    firstColumn.setAlignment(SWT.CENTER);

    // Create all other column.
    for (int i = 1; i < numberOfColumns + 1; i++) {
      TableColumn columnView = new TableColumn(tableView, SWT.NULL);
      columnView.setText(String.valueOf(i));
      columnView.setAlignment(SWT.CENTER);
    }

    // Add all values to the table.
    for (int i = 0; i < dataModel.size(); i++) {
      // Row numbers start at rowNumber. With rowNumber 100 the third entry shows 102.
      TableItem currentTI = new TableItem(tableView, SWT.NONE);

      String[] values = dataModel.get(i);

      // Set the row number as first column.
      currentTI.setText(0, String.valueOf(i + rowNumber));

      // Set all other values.
      for (int j = 0; j < values.length; j++) {
        // Shifted by one for the row-number column. Shorter rows leave their trailing cells empty.
        currentTI.setText(j + 1, values[j]);
      }

    }

    // Set the optimal width of all columns
    for (int colNum = 0; colNum < numberOfColumns + 1; colNum++) {
      // Packed only after all items are added, so each width fits the widest cell and its title.
      tableView.getColumn(colNum).pack();
    }

    tableView.setSize(tableView.computeSize(SWT.DEFAULT, SWT.DEFAULT));

    Button closeButton = new Button(selectSH, SWT.NULL);
    closeButton.setText(dialogMsgResource.getMessage("Close"));
    closeButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
    closeButton.addSelectionListener(new SelectionAdapter() {
      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
       */
      public void widgetSelected(SelectionEvent event) {
        // Disposing ends the loop in open(), which then clears isOpen and returns null.
        selectSH.dispose();
      }
    });
  }
}
