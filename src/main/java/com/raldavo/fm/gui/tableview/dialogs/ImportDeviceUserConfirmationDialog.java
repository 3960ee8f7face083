/*
 * Lets the user review imported device-user rows before saving them. Each String[] in dataModel is
 * shown as one table row, under headers built from the DeviceUsers column definitions. Import
 * saves the rows through DeviceUserDao and disposes both this dialog and its parent shell. If the
 * save succeeded, it then shows a success box on the parent's parent. The shell is created in the
 * constructor, and init() fills it with the table and buttons.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ImportDeviceUserConfirmationDialog extends BaseDialog {
	/**
	 * One entry per row; element j of a row goes into table column j.
	 */
	private ArrayList<String[]> dataModel;
	Logger log=Logger.getLogger("ImportDeviceUserConfirmationDialog");
	
	/**
	 * Kept so Import can also dispose the dialog that opened this one.
	 */
	private Shell parentShell;

	public ImportDeviceUserConfirmationDialog(Shell parent, int style, ArrayList<String[]> dataModel) {
		super(parent, style);
		parentShell = parent;
		this.dataModel = dataModel;
		
		// The shell is created in the constructor at a fixed 700 by 363 size, and it can be
		// resized.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(700, 363);
		selectSH.setText(dialogMsgResource.getMessage("ImportDeviceUserConfirmationDialog.title"));
		
	}
	
	protected void init(){
		
		Composite composite = new Composite(selectSH, SWT.BORDER);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		FillLayout fillLayout = new FillLayout();	
		composite.setLayout(fillLayout);
		
		Table tableView = new Table(composite,SWT.BORDER);
		tableView.setLinesVisible(true);
		tableView.setHeaderVisible(true);
		
		String[] columns = null;
		try {
			columns = DBTableMgr.getTableColumnDefinitions("DeviceUsers");
		} catch (IOException e) {
			// On IOException columns stays null, so the table gets no header columns and no
			// columns are packed.
			log.warn("Unable to find table:DeviceUsers",e);
		}
		// The definitions array holds pairs with the name at each even index; six entries give
		// three columns named from indices 0, 2 and 4.
		int numberOfColumns = columns != null ? columns.length/2 : 0;
		TableColumn columnView;
		if(columns!=null){
			for(int i=0;i< numberOfColumns;i++){
				columnView = new TableColumn(tableView,SWT.NONE);
				String text = DBTableMgr.translateColumnName("DeviceUsers", columns[2*i]);
				columnView.setText(text);	
			}
		}
		
		//loadDataModel
		TableItem currentTI;
		String[] values;
		String value;
		for(int i=0;i<dataModel.size();i++){
			currentTI = new TableItem(tableView,SWT.NONE);
			values = dataModel.get(i);
			for(int j =0;j< values.length;j++){
				value = values[j];
				// SWT rejects a null string in setText, so null cells are shown as empty.
				if(value == null){
					value = "";
				}
				currentTI.setText(j,value);		
			}
		}
	
		// Only the columns created from the definitions are packed, which matches numberOfColumns
		// even when it is zero.
		for(int colNum=0;colNum < numberOfColumns;colNum++){
			tableView.getColumn(colNum).pack();
		}
		tableView.setSize(tableView.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		//add buttons
		Composite buttons = new Composite(selectSH, SWT.NONE);
		GridLayout buttonsGD = new GridLayout();
		buttonsGD.numColumns = 2;
		buttonsGD.makeColumnsEqualWidth=true;
		buttons.setLayout(buttonsGD);
		GridData dataButton = new GridData(GridData.END,GridData.CENTER,false,false);
		buttons.setLayoutData(dataButton);

		Button saveButton = new Button(buttons, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Import"));
		GridData saveButtonGD = new GridData(SWT.FILL,GridData.CENTER,true,false);
		saveButton.setLayoutData(saveButtonGD);
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {	
				// Stays false when save() throws, so a failed or empty import shows the error but
				// no success box.
				boolean isSaved = false;
				try{
					isSaved = save();
				}catch(FMApplicationException e){
					ApplicationExceptionHandler.handle (selectSH, e);
					log.error("Error: ",e);
				}
				selectSH.dispose();
				// The top shell must be fetched before parentShell is disposed, since a disposed
				// widget can no longer report its parent.
				Shell masterShell = parentShell.getParent().getShell();
				if(!parentShell.isDisposed()){
					parentShell.dispose();
				}
				// Success is reported on the outer shell because both this dialog and its parent
				// are gone by now.
				if(isSaved){
					showSuccessBox(masterShell);
				}
			}
		});
		
		Button cancelButton = new Button(buttons, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		GridData cancelButtonGD = new GridData(SWT.FILL,GridData.CENTER,true,false);
		cancelButtonGD.horizontalIndent = 5;
		cancelButton.setLayoutData(cancelButtonGD);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.dispose();
			}
		});
	}
	
	protected void showSuccessBox(Shell shell) {
		MessageBox mb = new MessageBox(shell, SWT.NONE);
		mb.setMessage(dialogMsgResource.getMessage("ImportDeviceUserConfirmationDialog.importSuccess"));
		mb.open();
	}
	/**
	 * An empty model is refused with a message key. Otherwise the DAO's result decides whether
	 * success is shown.
	 */
	private boolean save() throws FMApplicationException{
		if(dataModel.isEmpty()){
			throw new FMApplicationException("DeviceUserCSVFileImporter.NothingToImport");
		}
		DeviceUserDao deviceUserDao = DeviceUserDao.getInstance();
		return deviceUserDao.saveDeviceUsers(dataModel);
	}
}
