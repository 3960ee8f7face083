/*
 * Shows a modal dialog in which the user builds a filter on the content provider's table,
 * optionally names it, and learns whether a filter was applied. open builds the widgets through
 * createContents, centres and opens the shell, pumps events until it is disposed, and returns
 * result. The apply handler runs applyFilter, which checks the optional name and copies the
 * widget's filter into the filter field before disposing the shell. Callers then read getFilter
 * and getFilterName. A filter handed in through setFilter before open is loaded into the widget.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateFilterDialog extends BaseDialog {
	Logger log = Logger.getLogger("CreateFilterDialog");
	private static final ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();
	/**
	 * Starts false, and only the apply and cancel handlers change it. Closing the window from its
	 * title bar returns the last value set.
	 */
	protected Boolean result = false;
	protected Shell shell;
	private DatabaseContentProvider sqlContent;
	private CreateFilterWidget createFilterWidget;
	/**
	 * Optional column and value passed to the filter widget. Both stay null unless one of the
	 * column/value constructors is used.
	 */
	private String columnText = null;
	private String valueText = null;
	private SqlSelectQueryFilter filter;
	/**
	 * A non-null name makes createContents show an editable name field. After any apply attempt
	 * with that field, it holds the trimmed entry.
	 */
	private String filterName ;
	private Text filterNameText;
	
	public CreateFilterDialog(final Shell parent, final DatabaseContentProvider content, final int style) {
		// Passing null as the name hides the name field.
		this(parent, content, null, style);
	}
	public CreateFilterDialog(final Shell parent, final DatabaseContentProvider content, String filterName, final int style) {
		super(parent, style);
		this.sqlContent = content;
		this.filterName= filterName;
	}

	/**
	 * The column/value constructors leave filterName null, so no name field is shown.
	 */
	public CreateFilterDialog(final Shell parent, final DatabaseContentProvider content, final String columnText,
			final String valueText, final int style) {
		super(parent, style);
		this.sqlContent = content;
		this.columnText = columnText;
		this.valueText = valueText;
	}

	public CreateFilterDialog(final Shell parent, final DatabaseContentProvider content, final String columnText,
			final String valueText) {
		this(parent, content, columnText, valueText, SWT.NONE);
	}

	public Boolean open() {
		// createContents must run first because it creates shell. pack sizes the shell before its
		// bounds are read for centring.
		createContents();
		shell.layout();
		shell.pack();
		Rectangle parentSize = getParent().getBounds(); 
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		// For example, a parent at x 0 and 1024 wide with a 400-wide dialog gives (1024 - 400) / 2
		// + 0 = 312.
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x; 
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		final Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;

	}

	protected void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		final GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		shell.setText(dialogMsgResource.getMessage("CreateFilterDialog.DialogTitle"));
		//set filter name text
		if(filterName !=null) {
			// filterNameText is created only here. applyFilter uses its null check to decide
			// whether a name is required.
			Composite compositeName = new Composite(shell, SWT.NONE);
			GridLayout nameLayout = new GridLayout();
			nameLayout.numColumns =2;
			compositeName.setLayout(nameLayout);
			Label filterNameLabel = new  Label(compositeName, SWT.NONE);
			filterNameLabel.setText( dialogMsgResource.getMessage("FilterName")+":" );
			filterNameText = new  Text(compositeName, SWT.BORDER);
			filterNameText.setLayoutData(new GridData(150, SWT.DEFAULT) );
			filterNameText.setText(filterName);
		}
		Composite comp = new Composite(shell, SWT.NONE);
		comp.setLayout(new GridLayout());
		createFilterWidget = new CreateFilterWidget(comp, sqlContent.getTableName(), columnText, valueText,
				sqlContent);

		// Restores a filter given through setFilter. This takes effect only when setFilter is
		// called before open.
		if (filter !=null)
			createFilterWidget.setFilter(filter);
		
		comp.pack();

		final Composite buttonComposite = new Composite(shell, SWT.NONE);
		final GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 3;
		buttonComposite.setLayout(buttonLayout);
		buttonComposite.setLayoutData(new GridData(GridData.CENTER, GridData.END, true, true, 1, 1));
		final Button applyButton = new Button(buttonComposite, SWT.NONE);
		applyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// With an empty widget the click only sets result to false, and the shell stays
				// open.
				if (!createFilterWidget.isEmpty()) {
					try {
						applyFilter();
						// True only when applyFilter disposed the shell. Its early return on a
						// blank name leaves the shell open and result false.
						result = new Boolean(shell.isDisposed());
					} catch (SQLException e1) {
						// SQLException is logged and shown. The shell stays open and result is not
						// updated.
						log.error(e1.getMessage(), e1);
						MessageDialog.openError(shell, shell.getText(), e1.getMessage());
					} catch (FMApplicationException e2) {
						// Application errors are shown through the handler. The shell stays open
						// and result is not updated.
						ApplicationExceptionHandler.handle(shell, e2);
					}
				} else {
					result = new Boolean(false);
				}
			}
		});
		final GridData applyData = new GridData(GridData.CENTER, GridData.BEGINNING, true, false);
		applyData.verticalIndent = 20;
		applyButton.setLayoutData(applyData);
		applyButton.setText(dialogMsgResource.getMessage("CreateFilterDialog.ApplyLabel"));

		final Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Cancel reports false and closes. The filter field keeps whatever it held before,
				// including a filter given through setFilter.
				result = new Boolean(false);
				shell.dispose();
			}
		});
		final GridData cancelData = new GridData(GridData.CENTER, GridData.CENTER, true, false);
		cancelData.verticalIndent = 20;
		cancelButton.setLayoutData(cancelData);
		cancelButton.setText(dialogMsgResource.getMessage("CreateFilterDialog.CancelButtonLabel"));
	}

	/**
	 * Copies the widget's current filter into the field that getFilter returns.
	 */
	protected void addFilterToSql() throws SQLException, FMApplicationException {
		filter = createFilterWidget.getFilter();
	}

	/**
	 * When a name field exists, a blank name shows an error and returns before the filter is read,
	 * leaving the shell open. Otherwise the filter is stored and the shell is disposed, which the
	 * apply handler reads as success.
	 */
	protected void applyFilter() throws SQLException, FMApplicationException {
		if (filterNameText !=null){
			filterName= filterNameText.getText().trim();
			if(filterName.length()==0){
				MessageDialog.openError(shell, dialogMessageResource.getMessage("FilterNameRequest"), 
						dialogMessageResource.getMessage("No_filter_name_supplied"));
				return;
				
			}
		}
		addFilterToSql();
		shell.dispose();
	}

	
	/**
	 * Returns the filter from the last successful apply. If none was applied, it returns the
	 * filter passed to setFilter, or null.
	 */
	public SqlSelectQueryFilter getFilter() {
		return filter;
	}
	/**
	 * Returns the trimmed entry after an apply attempt with a name field, otherwise the
	 * constructor's value.
	 */
	public String getFilterName() {
		return filterName;
	}
	/**
	 * Must be called before open for the filter to prefill the widget.
	 */
	public void setFilter(SqlSelectQueryFilter filter) {
		this.filter = filter;
	}
	
	
}
