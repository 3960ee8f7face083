/*
 * Builds a debug panel over the local database. It has a combo filled with table names at
 * construction, buttons that clear or drop the chosen table after a yes/no confirmation, and a
 * free-text query whose results are listed as comma-joined lines. Each handler reads the combo or
 * text field at click time, and SQL failures are logged or listed rather than thrown. The
 * page-contract hooks are empty.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.swtdesigner.SWTResourceManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * <p>
 * <b>DBGDatabasePage</b>
 * </p>
 * <p>
 * A debug page for clearing or dropping local database tables and running
 * raw queries against the local database.
 * </p>
 */
public class DBGDatabasePage extends ADataPage {
	Logger log = Logger.getRootLogger();
	private List list;
	private Combo tableCombo;
	/**
	 * The constructor overwrites this default with its argument, so getTitle returns whatever the
	 * caller passed.
	 */
	private String title = "DEBUG ONLY DATABASE OPERATIONS";

	public DBGDatabasePage(Composite parent, String title) {
		super(parent, SWT.BORDER);

		GridLayout gridLayout = new GridLayout();
		// In two columns, the label and combo share a row, while the title, separator, button
		// group, query field and result list each span both columns.
		gridLayout.numColumns = 2;
		setLayout(gridLayout);
		this.title = title;

		StyledText titleText = new StyledText(this, SWT.BORDER);
		titleText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		titleText.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
		titleText.setText(title);
		titleText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		titleText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));

		Label dbTableLabel = new Label(this, SWT.NONE);
		GridData labelLayoutData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		labelLayoutData.widthHint = 114;
		dbTableLabel.setLayoutData(labelLayoutData);
		dbTableLabel.setText("Database Table");
		tableCombo = new Combo(this, SWT.NONE);
		tableCombo.setLayoutData(new GridData(196, SWT.DEFAULT));

		// The table names are loaded only here, so tables created or dropped later do not show in
		// the combo until a new page is built.
		refreshDatabaseTableList();

		Label label = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1);
		gridData.widthHint = 488;
		label.setLayoutData(gridData);

		Group group = new Group(this, SWT.NONE);
		group.setLayout(new RowLayout());
		GridData groupLayoutData = new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1);
		groupLayoutData.heightHint = 52;
		group.setLayoutData(groupLayoutData);

		Button clearTableButton = new Button(group, SWT.NONE);
		clearTableButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The combo has style SWT.NONE and is editable, so whatever text it holds is
					// appended as-is to form the statement.
					String query = "DELETE FROM " + tableCombo.getText();
					// The statement runs only if the user answers yes. Nothing on the page changes
					// afterwards, so success gives no visible feedback.
					if (MessageDialog.openQuestion(getShell(), "Confirm", "Run query: " + query + "?")) {
						Database.getInstance().getStatement().execute(query);
					}
				} catch (Database.DatabaseBusyException e1) {
					log.error("Database busy", e1);
				} catch (SQLException e1) {
					log.error("Sql exception", e1);
				}
			}
		});
		clearTableButton.setText("Clear Table");

		Button deleteTableButton = new Button(group, SWT.NONE);
		deleteTableButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					String table = tableCombo.getText();
					if (MessageDialog.openQuestion(getShell(), "Confirm", "Drop table: " + table + "?")) {
						// The dropped name stays in the combo because the table list is not
						// reloaded after this call.
						Database.getInstance().dropTable(table);
					}
				} catch (Database.DatabaseBusyException e1) {
					log.error("Database busy", e1);
				} catch (SQLException e1) {
					log.error("Sql exception", e1);
				}
			}
		});
		deleteTableButton.setText("Delete Table");

		final Text qryText = new Text(this, SWT.BORDER);
		qryText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));

		Button queryButton = new Button(this, SWT.NONE);
		queryButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent event) {
				try {
					// Each click uses a fresh content provider, and its translated column names
					// and rows are read back after _query returns.
					DatabaseContentProvider cp = new DatabaseContentProvider(Database.getInstance());
					cp._query("", qryText.getText());

					// The list is cleared so each click shows only the latest query: a header, a
					// column-name line, then one line per row. For example, columns ID and NAME
					// with one row give "ID, NAME" and then "1, A".
					list.removeAll();
					list.add("Query '" + qryText.getText() + "' results: ");
					list.add(arrayJoin(", ", cp.getTranslatedColumnNames()));

					for (int i = 0; i < cp.getRowCount(); i++) {
						list.add(arrayJoin(", ", cp.getContentAt(i)));
					}
				} catch (SQLException e) {
					// On an SQL failure, the list holds only the error text, replacing any earlier
					// results.
					list.removeAll();
					list.add("Exception " + e.getMessage() + " encountered.\n" + e.toString());
				}
			}

			// The separator goes only between items, so ["a","b","c"] with ", " gives "a, b, c",
			// one item gives just that item, and an empty list gives "".
			private String arrayJoin(String seperator, ArrayList<String> stringArray) {
				String result = "";
				for (int i = 0; i < stringArray.size(); i++) {
					result += stringArray.get(i);
					if (i + 1 < stringArray.size()) {
						result += seperator;
					}
				}

				return result;
			}
		});
		queryButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		queryButton.setText("query");

		// This empty cell fills the second column beside the query button, so the result list
		// starts on its own row.
		new Label(this, SWT.NONE);

		list = new List(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData listLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
		listLayoutData.heightHint = 188;
		list.setLayoutData(listLayoutData);
	}

	private void refreshDatabaseTableList() {
		ResultSet rs = null;
		try {
			Connection conn = Database.getInstance().getConnection();

			tableCombo.removeAll();

			// A null catalog and schema with pattern "%" match every table the metadata reports.
			// Names beginning with SYSTEM_ are left out of the combo.
			rs = conn.getMetaData().getTables(null, null, "%", null);
			while (rs.next()) {
				if (!rs.getString("TABLE_NAME").startsWith("SYSTEM_")) {
					tableCombo.add(rs.getString("TABLE_NAME"));
				}
			}
		} catch (Database.DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (SQLException e) {
			log.error("Error: ", e);
		} finally {
			// The result set is closed in finally, on both success and failure; the connection
			// obtained above is not closed here.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.error("Error: ", e);
				}
			}
		}
	}

	protected Tree addDeviceTVTreeElements(Tree tree) {
		return null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setMenuEnabled(Menu menuTop) {
	}

	@Override
	public void updateData() {
	}

	@Override
	public void storePageOptions() {
	}

	@Override
	public void loadPageOptions() {
	}

	@Override
	public void removeContent() {
	}
}
