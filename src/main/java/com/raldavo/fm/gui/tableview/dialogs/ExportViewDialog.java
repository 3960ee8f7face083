/*
 * Builds a modal export dialog and exports the given ExportModel as a CSV file, an HTML file or to
 * Excel. init() lays out three radio buttons whose positions match the SELECT_ constants, an
 * optional check box and OK/Cancel buttons. OK passes the index of the selected radio button to
 * handleSelection(). When the check box is shown and ticked, handleSelection() narrows the model's
 * own row list to rows whose first column equals sn for the export, then puts the full list back
 * in a finally block. On CSV and HTML the dialog stays open after a failed write; on Excel it
 * closes before exporting.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.gui.tableview.ViewExporter;
import com.raldavo.fm.io.ExportModel;
import com.raldavo.fm.model.ExportModelImpl;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ExportViewDialog extends BaseDialog {
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	ExportModel model;

	Logger log = Logger.getLogger("ExportViewDialog");

	// Dialog will be designed in the init() method

	protected Display display;

	private boolean includeCheckBox;
	
	static final int SELECT_CSV=0;
	static final int SELECT_HTML=1;
	static final int SELECT_EXCEL=2;

	static final String selectTitleText=dialogMessageResource.getMessage("ExportCurrentView");
	static final String selectCSVText=dialogMessageResource.getMessage("SaveAsCSVFile");
	static final String selectHTMLText=dialogMessageResource.getMessage("SaveAsHTMLFile");
	static final String selectEXCELText=dialogMessageResource.getMessage("BringUpInExcel");
	static final String fileSaveText=dialogMessageResource.getMessage("FileSaveText");
	static final String probFileText=dialogMessageResource.getMessage("ProblemFileText");
	static final String probExcelText=dialogMessageResource.getMessage("ProblemExcelText");
	static final String excelLimitTitleText=dialogMessageResource.getMessage("ExcelExportSizeLimit");
	static final String excelLimitText=dialogMessageResource.getMessage("ExcelLimitText");

	private Button button;

	private String sn;

	public ExportViewDialog(Shell parent, int style,
			ExportModel model, boolean includeCheckBox, String sn){
		super(parent, style);
		this.model=model;
		this.includeCheckBox = includeCheckBox;
		this.sn = sn;
	}

	public ExportViewDialog(Shell parent, int style,
			ExportModel model){
		this(parent, style, model, false, null);
	}

	protected void init() {
		selectSH = new Shell(getParent().getShell(), 
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		
		if (model instanceof DatabaseTableModel) {
			selectSH.setText(selectTitleText);
		} else {
			selectSH.setText(dialogMessageResource.getMessage("ExportAllDeviceHistories"));
		}

		 // Array positions are the SELECT_ values, so getRadioSelection() can return an index that
		 // handleSelection() compares with the constants; Excel ends up as the default choice.
		 final Button[] optionsB = new Button[3];
		 optionsB[SELECT_CSV] = new Button(selectSH, SWT.RADIO);
		 optionsB[SELECT_CSV].setSelection(true);
		 optionsB[SELECT_CSV].setText(selectCSVText); 
		 optionsB[SELECT_CSV].setSelection(false);
		
		 optionsB[SELECT_HTML] = new Button(selectSH, SWT.RADIO);
		 optionsB[SELECT_HTML].setText(selectHTMLText);
		 optionsB[SELECT_HTML].setSelection(false);
		 
		 optionsB[SELECT_EXCEL] = new Button(selectSH, SWT.RADIO);
		 optionsB[SELECT_EXCEL].setText(selectEXCELText);
		 optionsB[SELECT_EXCEL].setSelection(true);
		 
		 if (includeCheckBox) {
			 button = new Button(selectSH,SWT.CHECK);
			 button.setText(dialogMessageResource.getMessage("ExportSerialNumberOnly"));
			 button.setSelection(true);
		 }

		 Composite composite = new Composite(selectSH, SWT.NONE);
		 composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		 GridLayout layout = new GridLayout();
		 layout.numColumns = 2;
		 composite.setLayout(layout);

		 Button okB = new Button (composite, SWT.PUSH);
		 okB.setText(dialogMessageResource.getMessage("OK"));
		 Button cancelB = new Button (composite, SWT.PUSH);
		 cancelB.setText(dialogMessageResource.getMessage("Cancel"));
		
		 okB.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
				 handleSelection(getRadioSelection(optionsB));
			 }
		 });
		 cancelB.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
				 selectSH.dispose();
			 }
		 });
		 selectSH.pack();
         // Makes the dialog at least 220 pixels wide while keeping the packed height.
         selectSH.setSize(Math.max(220, selectSH.getSize().x), selectSH.getSize().y);
	 
	}

	protected void handleSelection(int selection) {
		List savedValues = null;
		// button is only created when includeCheckBox was true, so without the check box the model
		// is exported as is.
		if (button != null && button.getSelection()) {
			// Rows are removed from the model's own list for this export and put back
			// afterwards. The first column is compared with sn.
			ExportModelImpl impl = (ExportModelImpl)model;
			List values = impl.getValues();
			// The copy is taken before any removal so the finally block can restore every row,
			// including those removed below.
			savedValues = new ArrayList(values);
			Iterator iter = values.iterator();
			// skip the first row
			iter.next();
			while (iter.hasNext()) {
				String row[] = (String[]) iter.next();
				if (!row[0].equals(sn)) {
					iter.remove();
				}
			}
		}
		try {
		String fileName = "";
		if (selection==SELECT_CSV || selection==SELECT_HTML) {
			String fileText = selectCSVText;
			String fileExt = "*.csv";
			if (selection==SELECT_HTML) {
				fileText = selectHTMLText;
				fileExt = "*.html";
			}
			FileDialog fd = new FileDialog(selectSH, SWT.SAVE);
			fd.setText(fileText);
			fd.setFilterExtensions(new String [] {fileExt, "*"});
			fd.setOverwrite(true);
			// A null file name (the save dialog was cancelled) does nothing and leaves this dialog
			// open.
			fileName = fd.open();
			if (fileName != null) {
				try {
					log.debug("selected file:" + fileName);
					if (selection==SELECT_CSV) {
						ViewExporter.generateCSV(fileName, model);
					} else {
						ViewExporter.generateHTML(fileName, model, false);
					}
				} catch (IOException ioe) {
					log.warn("file generate save exception:",ioe);
					MessageBox mb = new MessageBox(selectSH, SWT.ICON_WARNING);
					mb.setMessage(probFileText + fileName);
					mb.open();
					// Returning keeps this dialog open so the user can pick another file; the
					// finally block still restores the rows.
					return;
				}
				// The parent shell is fetched before closing so the confirmation box has a shell
				// that is still open.
				Shell parentSH=selectSH.getParent().getShell();
				selectSH.close();
				MessageBox mb = new MessageBox(parentSH);
				mb.setMessage(fileSaveText + fileName);
				mb.open();
			}
		} else if (selection==SELECT_EXCEL) {
			// One less than the model's export row count is compared with 50000, so 50002 export
			// rows give 50001 and bring up the limit prompt.
			int numRows=model.getNumberOfExportRows()-1;
			if (numRows>50000) {
				MessageBox mb = new MessageBox(selectSH,
						SWT.OK | SWT.CANCEL);
				mb.setText(excelLimitTitleText);
				mb.setMessage(String.format(excelLimitText, 50000, numRows));
				int response=mb.open();
				// SWT.CANCEL is the "response" in this case
				if (response==SWT.CANCEL) {
					selectSH.close();
					return;
				}
			}
			Shell parentSH=selectSH.getParent().getShell();
			selectSH.close();
			try {
				ViewExporter.exportToExcel(model);
			} catch (IOException ioe) {
				log.warn("Excel export save exception:", ioe);
				MessageBox mb = new MessageBox(parentSH);
				mb.setMessage(probExcelText);
				mb.open();
				return;
			}
		}
		} finally {
			// The list is refilled in place, so the model keeps the same list object with all its
			// rows.
			if (savedValues != null) {
				List values = ((ExportModelImpl)model).getValues();
				values.clear();
				values.addAll(savedValues);
			}
		}
	}

	/**
	 * Returns the index of the first selected button in the array.
	 */
	protected int getRadioSelection(Button[] radioButtons) {
		for (int idx=0; idx<radioButtons.length; idx++) {
			if (radioButtons[idx].getSelection()) {
				return idx;
			}
		}
		// Returns SELECT_CSV if no radio button is selected.
		return SELECT_CSV;
	}
}
