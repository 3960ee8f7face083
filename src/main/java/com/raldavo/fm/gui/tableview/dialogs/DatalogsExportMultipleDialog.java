/*
 * Builds a modal dialog that collects everything needed to export several device datalogs in one
 * go: record filters from a filter bar, a subset of serial numbers, a row limit and a target
 * directory. The serial-number list can be narrowed with a regular expression typed into a text
 * box. Nothing is stored until Export is pressed; its handler copies the filters, selection and
 * row limit into fields and into a shared global, then closes the dialog only if a directory was
 * chosen and the row limit parsed. open blocks until the shell is disposed and reports whether
 * Export succeeded, after which the caller reads the getters.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.gui.datapages.DataPageFilterBar;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMGlobals;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Callers construct it, call open, and only when open returns true read the getters, since the
 * fields they return are filled by the Export handler.
 */
public class DatalogsExportMultipleDialog extends Dialog {
	//Resource Locators
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * Disabled, so its text changes only when a directory is picked through the chooser button.
	 */
	private Text multiFileNameTextBox;
	private String deviceType;
	/**
	 * Stay null until Export is pressed, then hold the three entries returned by the filter bar.
	 */
	private SqlSelectQueryFilter filter1, filter2, filterDaysAgo;
	/**
	 * Null until a directory is chosen; cancelling the chooser sets it back to null.
	 */
	private String directory;
	private String[] selectedSerialNumbers;
	/**
	 * Set to true only by a successful Export, so closing the window or pressing Cancel leaves it
	 * false.
	 */
	private boolean successful;

	private Shell shell;
	private Display display;

	Logger log = Logger.getLogger("DatalogsExportMultipleDialog");

	private DataPageFilterBar pageFilterBar;
	private DatabaseContentProvider content;
	private ArrayList<Integer> hiddenColumns;


	/**
	 * Create the dialog.
	 */
	public DatalogsExportMultipleDialog(Shell parent, int style) {
		super(parent, style);
	}


	/**
	 * Open the dialog.
	 *
	 */
	public boolean open(String deviceType, DatabaseContentProvider content, ArrayList<Integer> hiddenColumns, String[] serialNumbers) {
		// Stored before createContents runs because the filter bar built there reads content,
		// hiddenColumns and deviceType.
		this.deviceType = deviceType;
		this.content = content;
		this.hiddenColumns = hiddenColumns;

		display = getParent().getDisplay();

		if (!createContents(serialNumbers)) return false;

		shell.layout();
		shell.pack();

		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();
		// Centres the dialog on its parent; for example a 1000-wide parent at x=100 and a 400-wide
		// dialog gives (1000-400)/2+100 = 400.
		int locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));

		shell.open();
		// Runs the event loop here, so open does not return until Export or Cancel disposes the
		// shell or the user closes the window.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return successful;
	}

	/**
	 * @return The filters to process.
	 */
	public SqlSelectQueryFilter getFilter1() {
		return filter1;
	}

	public SqlSelectQueryFilter getFilter2() {
		return filter2;
	}

	public SqlSelectQueryFilter getFilterDaysAgo() {
		return filterDaysAgo;
	}

	/**
	 * The order matches the indices the Export handler reads from getCurrentFilters: two field
	 * filters, then the days-ago filter.
	 */
	public SqlSelectQueryFilter[] getFilters() {
		SqlSelectQueryFilter[] queryFilters = new SqlSelectQueryFilter[3];
		queryFilters[0] = filter1;
		queryFilters[1] = filter2;
		queryFilters[2] = filterDaysAgo;
		return queryFilters;
	}

	/**
	 * @return An array of the selected serial numbers
	 */
	public String[] getSelectedSerialNumbers() {
		return selectedSerialNumbers;
	}


	/**
	 * @return The name of the directory to save files to.
	 */
	public String getDirectory() {
		return directory;
	}



	/**
	 * Create contents of the dialog.
	 */
	protected boolean createContents(String[] serialNumbers) {
		// Application-modal, so the rest of the application cannot be used while the export
		// choices are made.
		shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);

		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		shell.setText("Export Multiple Files");
		shell.setSize(500, 450);

		Label headerLabel = new Label(shell, SWT.CENTER);
		headerLabel.setText("Export Multiple Files");
		headerLabel.setFont(SWTResourceManager.getFont("", 8, SWT.BOLD));

		final Label label = new Label(shell, SWT.NONE);

		final Composite composite_17 = new Composite(shell, SWT.NONE);
		composite_17.setBackground(SWTResourceManager.getColor(128, 128, 128));
		composite_17.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));

		GridLayout gridLayout_18 = new GridLayout();
		gridLayout_18.numColumns = 5;
		composite_17.setLayout(gridLayout_18);

		// Left empty because this dialog reacts to nothing the filter bar does; its filters are
		// read only when Export is pressed.
		EventListener viewSelectionCallback = new EventListener(){
			public void notify(Object data) {

			}
		};
		pageFilterBar = new DataPageFilterBar(composite_17, content, new SelectionAdapter(){}, hiddenColumns, viewSelectionCallback, deviceType, true);
		// Starts with no filter selected, then passes the current content provider and device type
		// to the bar.
		pageFilterBar.selectNoFilterApplied();
		pageFilterBar.notifyContentProviderChange(content, deviceType);

		final Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);

		// Multi-select: only the highlighted serial numbers are exported.
		final List list = new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL );

		for (String sn : serialNumbers){
			list.add(sn);
		}

		final GridData gridData_1 = new GridData(GridData.FILL_BOTH);
		gridData_1.grabExcessHorizontalSpace = false;
		gridData_1.grabExcessVerticalSpace = true;
		gridData_1.heightHint = 150;
		list.setLayoutData(gridData_1);
		list.addKeyListener(new KeyListener() {
			// Ctrl+A selects all serial numbers
			public void keyPressed(KeyEvent e) {
				// Ctrl+A selects every serial number currently shown, which after a regex filter
				// is only the matching subset.
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == 'a' )
					list.selectAll();
			}
			public void keyReleased(KeyEvent e) {}
		});

		Composite snFilterComposite = new Composite(composite, SWT.NONE);

		final GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns = 2;
		snFilterComposite.setLayout(gridLayout_2);

		final Text snFilter = new Text(snFilterComposite, SWT.BORDER);

		// Keeps the full input array so each filter run starts again from all serial numbers
		// rather than from the already narrowed list.
		final String[] serialNumbersForFilter = serialNumbers;
		final GridData gridData_3 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		gridData_3.grabExcessHorizontalSpace = false;
		gridData_3.grabExcessVerticalSpace = false;
		gridData_3.widthHint = 200;
		snFilter.setLayoutData(gridData_3);
		// ".*" matches every serial number, so the list starts out complete.
		snFilter.setText(".*");

		final SelectionAdapter snFilterSelectionAdapter = new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent e) {
				try {
					// The pattern is compiled before removeAll, so an invalid regex leaves the
					// current list untouched and only shows the error box.
					Pattern p = Pattern.compile(snFilter.getText());
					list.removeAll();
					for (String sn : serialNumbersForFilter){
						Matcher m = p.matcher(sn);
						// matches() requires the whole serial to fit the pattern: "AB.*" keeps
						// "AB123" but not "XAB1".
						if (m.matches())
							list.add(sn);
					}
				} catch (PatternSyntaxException ex){
					// The regex error is logged and also shown to the user in a message box.
					log.info(ex.getDescription());
					log.info(ex.getMessage());
					MessageBox mb = new MessageBox(shell);
					mb.setMessage(ex.getMessage());
					mb.setText("Regex Syntax Error");
					mb.open();
				}
			}
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// Pressing Enter in the filter box runs the same filtering as the Filter button.
				widgetSelected(e);
			}
		};
		snFilter.addSelectionListener(snFilterSelectionAdapter);


		final Button snFilterButton = new Button(snFilterComposite, SWT.NONE);
		snFilterButton.setText("Filter");
		snFilterButton.addSelectionListener(snFilterSelectionAdapter);

		final GridData gridData_2 = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		snFilterButton.setLayoutData(gridData_2);

		final Label numberOfRowsLabel = new Label(snFilterComposite, SWT.BORDER);
		numberOfRowsLabel.setText("Maximum Number of Rows");
		final GridData gridData_5 = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		numberOfRowsLabel.setLayoutData(gridData_5);

		final Text numberOfRows = new Text(snFilterComposite, SWT.BORDER);
		// Prefilled from the global row limit, which a valid Export overwrites.
		numberOfRows.setText(Integer.toString(FMGlobals.MaxNumberOfRows));
		final GridData gridData_6 = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		gridData_6.widthHint = 50;
		numberOfRows.setLayoutData(gridData_6);

		Composite composite_6 = new Composite(shell, SWT.NONE);
		composite_6.setLayoutData(new GridData(SWT.BEGINNING, GridData.END, true, false));
		GridLayout gridLayout_10 = new GridLayout();
		composite_6.setLayout(gridLayout_10);

		multiFileNameTextBox = new Text(composite_6, SWT.BORDER);
		multiFileNameTextBox.setEnabled(false);
		GridData gd_multiFileNameTextBox = new GridData(GridData.CENTER, GridData.END, true, false);
		gd_multiFileNameTextBox.widthHint = 300;
		multiFileNameTextBox.setLayoutData(gd_multiFileNameTextBox);

		Button chooseMultiFileButton = new Button(composite_6, SWT.NONE);
		chooseMultiFileButton.setText("Choose Directory");
		chooseMultiFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getParent().getShell());
				// The chooser returns null on cancel.
				directory = dialog.open();
				if (directory != null){
					multiFileNameTextBox.setText(directory);
				}
			}
		});

		Composite pageButtonsComp = new Composite(shell, SWT.NONE);
		pageButtonsComp.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));

		GridLayout pageButtonsCompGL = new GridLayout();
		pageButtonsCompGL.numColumns = 2;
		pageButtonsComp.setLayout(pageButtonsCompGL);

		Button saveButton = new Button(pageButtonsComp, SWT.NONE);
		saveButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		saveButton.setText("Export");
		saveButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// With nothing highlighted this is an empty array, and Export still proceeds with
				// it.
				String[] snListItems = list.getSelection();
				selectedSerialNumbers = snListItems;
				log.info("selectedSerials:" + selectedSerialNumbers);

				boolean maxRowsValid = false;

				// Filters are taken at Export time, so any changes made in the filter bar up to
				// that moment apply.
				SqlSelectQueryFilter[] filters = pageFilterBar.getCurrentFilters();
				filter1 = filters[0];
				filter2 = filters[1];
				filterDaysAgo = filters[2];

				String rowsString = numberOfRows.getText();
				try {
					int rows = Integer.parseInt(rowsString);
					// Negative values reuse the NumberFormatException path so they share the "Max
					// Rows invalid" message; zero is accepted, "-5" and "abc" are both rejected.
					if (rows < 0 ) throw new NumberFormatException();
					maxRowsValid = true;
					// The global is updated as soon as the number parses, even if the dialog then
					// stays open because no directory was chosen.
					FMGlobals.MaxNumberOfRows = rows;
				} catch (NumberFormatException ex){
					MessageBox mb = new MessageBox(shell, SWT.OK);
					mb.setMessage("Max Rows invalid");
					mb.open();
				}

				// Both conditions are needed to close; with an invalid row count the dialog stays
				// open, and if the directory is also missing a second message follows.
				if (directory != null && maxRowsValid) {
					successful = true;
					shell.dispose();
				} else if (directory == null) {
					MessageBox mb = new MessageBox(shell, SWT.OK);
					mb.setMessage("No directory specified");
					mb.open();
				}
			}
		});

		Button exitButton = new Button(pageButtonsComp, SWT.NONE);
		exitButton.setText(dialogMsgResource.getMessage("Cancel"));
		exitButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Disposing without setting successful makes open return false.
				shell.dispose();
			}
		});

		shell.layout();
		shell.pack();

		return true;
	}

}
