/*
 * One row of a filter editor, made of optional AND/OR radio buttons above a column combo, a
 * condition combo, an editable value combo and a remove button. Column names come from the table
 * metadata, or from the loaded content when the CreateFilterWidget already has a query. They are
 * kept as two parallel lists, SQL names and translated labels, which getSqlColumnName maps between
 * by position. getFilter turns the row into a WhereCondition through buildWhereCond, and setFilter
 * parses such a condition's text back into the controls.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQuery.WhereCondition;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.dialogs.CreateFilterWidget;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class FilterItem {

	Logger log = Logger.getLogger("FilterItem");
	private Combo valueCombo;
	private Combo comboCondition;
	private Combo comboColumn;
	protected Boolean result = false;
	private Button andButton;
	private Button orButton;
	/**
	 * SQL column names, aligned by index with translatedColumnNames; the constructor and refresh
	 * always replace both lists together.
	 */
	List<String> sqlColumnNames;
	List<String> translatedColumnNames;
	String tableName;
	/**
	 * When true, no AND/OR buttons are built, andButton stays null, and getFilter joins the
	 * condition with AND.
	 */
	boolean noAndOr;
	private Database db;
	private String columnText;
	private String valueText;
	private Composite parent;
	private boolean isOr;
	private Composite composite_1;
	private Composite parentComposite;
	private CreateFilterWidget widget;

	public static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * The order matters for setFilter: each longer operator such as >= comes after its
	 * one-character prefix, so the later, longer match wins.
	 */
	private static final String[] conditions = new String[] { "=", ">", "<", ">=", "<=", "<>", " like " };

	public FilterItem(CreateFilterWidget wid, Composite parent, String table, String column, String value, int style,
		boolean noAndOr, boolean isOr, Database db) {
		widget = wid;
		this.columnText = column;
		this.parent = parent;
		this.valueText = value;
		tableName = table;
		SqlSelectQuery sql = widget.getSql();
		if (sql == null) {
			try {
				// An IOException leaves an empty column list, so the column combo stays empty.
				sqlColumnNames = Arrays.asList(DBTableMgr.getTableColumnNames(tableName));
			} catch (IOException e) {
				log.error("Error: ", e);
				sqlColumnNames = Arrays.asList(new String[0]);
			}
		} else {
			sqlColumnNames = widget.getContent().getSqlColumnNames();
		}
		translatedColumnNames = Arrays.asList(DBTableMgr.getTranslatedColumnNames(tableName,
			sqlColumnNames.toArray(new String[0])));
		this.noAndOr = noAndOr;
		this.isOr = isOr;
		this.db = db;

		createContent();
	}

	public FilterItem(CreateFilterWidget wid, Composite parent, String table, String column, String value, int style,
		boolean noAndOr, Database db) {
		this(wid, parent, table, column, value, style, noAndOr, false, db);
	}

	/**
	 * Create contents of the filter item.
	 */
	private void createContent() {

		parentComposite = new Composite(parent, SWT.NONE);
		parentComposite.setLayout(new GridLayout());

		if (!noAndOr) {
			composite_1 = new Composite(parentComposite, SWT.NONE);
			RowLayout rl_composite_1 = new RowLayout();
			rl_composite_1.spacing = 20;
			composite_1.setLayout(rl_composite_1);
			composite_1.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

			andButton = new Button(composite_1, SWT.RADIO);
			andButton.setSelection(!isOr);
			andButton.setText(dialogMsgResource.getMessage("CreateFilterDialog.AndLabel"));

			orButton = new Button(composite_1, SWT.RADIO);
			orButton.setSelection(isOr);
			orButton.setText(dialogMsgResource.getMessage("CreateFilterDialog.OrLabel"));

		}
		Composite composite = new Composite(parentComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout();
		gl_composite.numColumns = 4;
		composite.setLayout(gl_composite);

		comboColumn = new Combo(composite, SWT.READ_ONLY);
		comboColumn.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		comboColumn.setVisibleItemCount(10);
		//Add a listener to fill the value with default values after the column is selected.
		comboColumn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Suggests distinct, sorted, non-null values of the chosen column from the loaded
				// rows. It stops once the set exceeds FILTER_DROPDOWNLIST_MAX (30), so at most 31 values are offered.
				DatabaseContentProvider content = widget.getContent();
				String text = comboColumn.getText().trim();
				if (content != null && text.length() > 0) {
					TreeSet<String> hashSet = new TreeSet<String>();
					for (int i = 0; i < content.getRowCount(); i++) {
						// getContentAt takes the SQL name, so the chosen label is mapped back to
						// it first.
						String contentAt = content.getContentAt(getSqlColumnName(text), i);
						if (contentAt != null)
							hashSet.add(contentAt);
						if (hashSet.size() > FMConstants.FILTER_DROPDOWNLIST_MAX)
							break;
					}
					valueCombo.setItems(hashSet.toArray(new String[0]));
				}
				if (valueText != null) {
					valueCombo.setText(valueText);
				}
			}
		});

		comboCondition = new Combo(composite, SWT.READ_ONLY);
		comboCondition.select(0);
		comboCondition.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
		comboCondition.setVisibleItemCount(conditions.length);

		valueCombo = new Combo(composite, SWT.NONE);
		GridData valueGD = new GridData(SWT.FILL, GridData.CENTER, true, false);
		valueGD.minimumWidth = 100;
		valueCombo.setLayoutData(valueGD);
		valueCombo.setVisibleItemCount(10);

		ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
		Button removeButton = new Button(composite, SWT.NONE);
		removeButton.setText(dialogMessageResource.getMessage("Remove"));
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Disposing parentComposite also disposes every control of the row, after which
				// disposed and isEmpty return true and getFilter returns null; rePack then resizes
				// each ancestor.
				parentComposite.dispose();
				widget.checkAndOr();
				rePack(parent);
			}

		});

		if (valueText != null) {
			valueCombo.setText(valueText);
		}

		fillConditionCombos();
		fillColumnCombos(translatedColumnNames);
		comboCondition.select(0);

		composite.pack();
	}

	/**
	 * Packs, lays out and redraws comp and then each ancestor in turn, stopping after the
	 * enclosing Shell.
	 */
	private void rePack(Composite comp) {
		comp.pack();
		comp.layout();
		comp.redraw();
		if (!(comp instanceof Shell))
			rePack(comp.getParent());
	}

	/**
	 * Adds to the existing items, so refresh clears the combo first. A columnText that is not in
	 * the list gives indexOf -1, which Combo.select ignores, so no column is chosen.
	 */
	public void fillColumnCombos(List<String> colNames) {
		for (String colName : colNames) {
			comboColumn.add(colName);
		}

		if (columnText != null) {
			comboColumn.select(comboColumn.indexOf(columnText));
		}
	}

	/**
	 * Once the buttons are disposed, getFilter sees a disposed andButton and falls back to AND.
	 */
	public void removeAndOr() {
		if (!noAndOr) {
			composite_1.dispose();
			parentComposite.pack();
		}
	}

	/**
	 * Returns null for a removed or blank row, and also after showing the error dialog when no
	 * condition is chosen. Example: the label Name mapped to NAME of type VARCHAR, condition =,
	 * value it's and And selected give AND with NAME='it''s'.
	 */
	public SqlSelectQuery.WhereCondition getFilter() throws SQLException, FMApplicationException {
		WhereCondition whereCond1 = null;
		if (!comboColumn.isDisposed() && (comboColumn.getText().length() > 0)) {
			if ((comboCondition.getText().length() == 0)) {
				MessageDialog.openError(parent.getShell(),
					dialogMsgResource.getMessage("CreateFilterDialog.ErrorMsgBoxTitle"),
					dialogMsgResource.getMessage("CreateFilterDialog.ErrorMsgBoxNoConditionText"));
			} else {
				String andOr;
				if (andButton != null && !andButton.isDisposed()) {
					andOr = andButton.getSelection() ? "AND " : "OR ";
				} else {
					andOr = "AND ";
				}

				whereCond1 = buildWhereCond(andOr, comboColumn.getText(), comboCondition.getText(),
					valueCombo.getText());
			}
		}
		return whereCond1;
	}

	public boolean isEmpty() {
		boolean isEmpty = true;
		if (!comboColumn.isDisposed())
			isEmpty = comboColumn.getText().length() == 0;

		return isEmpty;
	}

	public boolean disposed() {
		return comboColumn.isDisposed();
	}


	/**
	 * Does nothing unless the table name differs. columns are taken as SQL names and translated
	 * through DBTableMgr, and the combo is refilled, so columnText is selected again if it is
	 * present.
	 */
	public void refresh(String tableName, String[] columns) {
		if (!this.tableName.equals(tableName)) {
			this.tableName = tableName;
			translatedColumnNames = Arrays.asList(DBTableMgr.getTranslatedColumnNames(tableName, columns));
			sqlColumnNames = Arrays.asList(columns);
			if (!comboColumn.isDisposed()) {
				comboColumn.removeAll();
				fillColumnCombos(translatedColumnNames);
			}
			parent.pack();
		}
	}

	/**
	 * The column's data type decides the value format. Date and timestamp values are parsed with
	 * Util's default pattern and then with yyyy-MM-dd, and rewritten by Util.formateDate. VARCHAR
	 * values are kept as typed, and every other type must parse through Util.getNumber. A parse
	 * failure becomes an FMApplicationException with a message key and arguments.
	 */
	private WhereCondition buildWhereCond(String andOr, String column, String condition, String value)
		throws SQLException, FMApplicationException {
		String columnName = getSqlColumnName(column);
		String newValue = null;
		if (db == null) {
			db = Database.getInstance();
		}
		// java.sql.Types codes: 93 = TIMESTAMP, 91 = DATE, 12 = VARCHAR
		String dataType = Util.getDataTypeByTableAndColumnName(db, tableName, columnName);
		if (dataType.equals("93") || dataType.equals("91")) {
			Date date = null;
			try {
				date = Util.parseDateString(value);
			} catch (ParseException e) {
				try {
					date = Util.parseDateString(value, "yyyy-MM-dd");
				} catch (ParseException e1) {
					throw new FMApplicationException("NotDate", new String[] { column, "yyyy-MM-dd HH:mm:ss",
						"yyyy-MM-dd", });
				}
			}
			newValue = Util.formateDate(date);
		} else if (dataType.equals("12")) {
			newValue = value;
		} else {
			try {
				newValue = Util.getNumber(value);
			} catch (ParseException e) {
				throw new FMApplicationException("NotNumber", new String[] { column });
			}
		}

		// Escape quotes so the value stays inside the SQL string literal
		if (newValue != null) {
			newValue = newValue.replace("'", "''");
		}

		// The localized contains label becomes like, with the value wrapped in %; this happens
		// after the quotes are doubled, so ab gives COL like '%ab%'.
		if (condition.equals(FilterItem.dialogMsgResource.getMessage("contains"))) {
			condition = " like ";
			newValue = "%" + newValue + "%";
		}
		if (andOr == null)
			return new WhereCondition(columnName + condition + "'" + newValue + "'");
		else
			return new WhereCondition(andOr, columnName + condition + "'" + newValue + "'");
	}

	/**
	 * Parses text of the form column, operator, quoted value. Example: NAME>='5' gives head
	 * NAME>=, where = matches at 5 and both > and >= match at 4. The last match in the order of
	 * conditions wins, so the column is NAME, the operator is >= and the value is 5.
	 */
	public void setFilter(SqlSelectQuery.WhereCondition cond) {
		String conditionString = cond.getCondition();
		int index = 0;
		String head = conditionString.substring(0, conditionString.indexOf("'"));
		for (String con : conditions) {
			if (head.indexOf(con) > 0) {
				index = head.indexOf(con);
			}
		}
		String colName = conditionString.substring(0, index);
		int indexOf = conditionString.indexOf("'");
		String cond2 = conditionString.substring(index, indexOf);
		String val = conditionString.substring(indexOf + 1, conditionString.length() - 1);
		// A value wrapped in % at both ends is shown as the contains label with the % signs
		// removed, which reverses what buildWhereCond does.
		if (val.startsWith("%") && val.endsWith("%")) {
			cond2 = dialogMsgResource.getMessage("contains");
			val = val.substring(1, val.length() - 1);
		}
		val = val.replace("''", "'");
		int i = 0;
		// Finds the column by case-insensitive SQL name. The combo lists the labels in the same
		// order, so the index selects the matching label. With no match, i equals the list size
		// and Combo.select ignores it.
		for (String sqlColName : sqlColumnNames) {
			if (sqlColName.equalsIgnoreCase(colName))
				break;
			i++;
		}
		comboColumn.select(i);
		comboCondition.setText(cond2);
		valueCombo.setText(val);
		// Only the exact text OR with a trailing space, as getFilter passes it, selects Or;
		// anything else selects And.
		isOr = cond.getCondType().equals("OR ");
		if (andButton != null) {
			andButton.setSelection(!isOr);
			orButton.setSelection(isOr);
		}
	}

	private void fillConditionCombos() {
		for (Combo combo : new Combo[] { comboCondition }) {
			for (String con : conditions) {
				combo.add(con);
			}
			// The localized contains label is inserted at index 1, right after =, so select(0)
			// still picks =.
			combo.add(dialogMsgResource.getMessage("contains"), 1);
		}
	}

	/**
	 * Maps by position; a label that is not in translatedColumnNames gives index -1, which
	 * List.get rejects with an IndexOutOfBoundsException.
	 */
	private String getSqlColumnName(String translatedColumnName) {
		String sqlColumnName = sqlColumnNames.get(translatedColumnNames.indexOf(translatedColumnName));
		return sqlColumnName;
	}
}
