/*
 * Builds a stack of filter rows for one table inside a caller-supplied SWT composite and turns
 * them into a SqlSelectQueryFilter. The constructors store their arguments, and initialize and
 * createContents build the widgets. The Add button then appends FilterItem rows to the shared
 * filters list, which isEmpty, disposed, checkAndOr, getFilter, setFilter and refresh all walk in
 * insertion order. Each FilterItem receives this widget, so rows can call back into it. The
 * database handle passed to every row comes from the optional content provider and is null when
 * none was given.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQuery.WhereCondition;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.FilterItem;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

public class CreateFilterWidget {

	private Composite parent;

	private String tableName;

	private List<FilterItem> filters;

	private String columnText;

	private String valueText;

	private Composite filtersComp;

	private Database db;

	private DatabaseContentProvider content;

	private SqlSelectQuery sql;

	/**
	 * When sqlContent is null, db, sql and content all stay null, so getContent and getSql return
	 * null and every row is built with a null database.
	 */
	public CreateFilterWidget(Composite parent, String tableName,
			String columnText, String valueText, DatabaseContentProvider sqlContent) {
		if (sqlContent != null) {
			db = sqlContent.getDatabase();
			sql = sqlContent.getSqlQuery();
			content = sqlContent;
		}
		initialize(parent, tableName, columnText, valueText);
	}

	public DatabaseContentProvider getContent(){
		return content;
	}
	
	public CreateFilterWidget(Composite parent, String tableName,
			String columnText, String valueText) {
		this(parent, tableName, columnText, valueText, null);
	}

	/**
	 * Each call builds a fresh set of widgets under the given parent and replaces the filters
	 * list, so rows built by an earlier call are no longer tracked.
	 */
	public void initialize(Composite parent, String tableName,
			String columnText, String valueText) {
		this.parent = parent;
		this.tableName = tableName;
		this.columnText = columnText;
		this.valueText = valueText;
		createContents();
	}

	/**
	 * True only when every row reports empty; the loop stops at the first non-empty row. With no
	 * rows it returns true.
	 */
	public boolean isEmpty() {
		boolean isEmpty = true;
		for (FilterItem item : filters) {
			isEmpty = isEmpty && item.isEmpty();
			if (!isEmpty) {
				break;
			}
		}
		return isEmpty;
	}

	/**
	 * Same pattern as isEmpty: true when every row is disposed, or when the list is empty.
	 */
	public boolean disposed() {
		boolean disposed = true;
		for (FilterItem item : filters) {
			disposed = disposed && item.disposed();
			if (!disposed) {
				break;
			}
		}
		return disposed;
	}

	public SqlSelectQuery getSql() {
		return sql;
	}

	/**
	 * Lays out a two-column grid with a vertically scrolling area 200 pixels high on the left
	 * holding the rows, and the Add button on the right. An empty three-column composite is then
	 * added to the parent below it.
	 */
	protected void createContents() {
		// Filters Widget
		Composite filtersWidgetComp = new Composite(parent, SWT.NONE);
		GridLayout filtersLayout = new GridLayout();
		filtersLayout.numColumns = 2;
		filtersWidgetComp.setLayout(filtersLayout);

		ScrolledComposite scrolledComposite = new ScrolledComposite(
				filtersWidgetComp, SWT.VERTICAL);
		ScrollBar verticalBar = scrolledComposite.getVerticalBar();
		verticalBar.setIncrement(10);
		scrolledComposite.setLayoutData(new GridData(SWT.DEFAULT, 200));
		scrolledComposite.setLayout(new FillLayout());

		filtersComp = new Composite(scrolledComposite, SWT.NONE);
		filtersComp.setLayout(new GridLayout());
		filters = new ArrayList<FilterItem>();
		// The first row is seeded with the caller's column and value text and a true flag; rows
		// added later start with null text.
		filters.add(new FilterItem(this, filtersComp, tableName,
				columnText, valueText, 0,
				true, db));

		Button addButton = new Button(filtersWidgetComp, SWT.NONE);
		addButton.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false));

		// filtersComp is set as the content and packed here because a ScrolledComposite shows its
		// content at the size that content already has.
		scrolledComposite.setContent(filtersComp);
		filtersComp.pack();

		// Text Content
		ResourceLocator dialogMessageResource = MessageResourceFactory
				.getDialogMessageResource();
		addButton.setText(dialogMessageResource.getMessage("Add"));

		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// A new row gets the true flag only when every earlier row is disposed, matching
				// how the first row was created.
				if (CreateFilterWidget.this.disposed()) {
					filters.add(new FilterItem(CreateFilterWidget.this,
							filtersComp, tableName, null,
							null, 0, true, db));
				} else {
					filters.add(new FilterItem(CreateFilterWidget.this,
							filtersComp, tableName, null,
							null, 0, false, db));
				}

				// Scrolls to the bottom so the newly added row is in view.
				scrolledComposite.getVerticalBar().setSelection(
						scrolledComposite.getVerticalBar().getMaximum());

				filtersComp.pack(true);
				filtersComp.layout();
				filtersComp.redraw();
				filtersWidgetComp.pack(true);
				filtersWidgetComp.layout();
				filtersWidgetComp.redraw();
				// rePack carries the resize up through every ancestor, so the enclosing dialog
				// grows to fit the extra row.
				rePack(parent);
			};
		});
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 3;
		composite.setLayout(gridLayout_1);
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.END, true, true,
				1, 1));
	}

	/**
	 * Packs, lays out and redraws comp and then each ancestor in turn, stopping after the first
	 * Shell reached.
	 */
	protected void rePack(Composite comp) {
		comp.pack();
		comp.layout();
		comp.redraw();
		if (!(comp instanceof Shell)) {
			rePack(comp.getParent());
		}
	}

	public void checkAndOr() {
		// Calls removeAndOr only on the first row that is not disposed; later rows are left
		// unchanged.
		for (FilterItem filterItem : filters) {
			if (!filterItem.disposed()) {
				filterItem.removeAndOr();
				break;
			}
		}
	}

	/**
	 * Asks every row, disposed or not, for its condition and keeps the non-null ones in list
	 * order; the result is built for the current tableName.
	 */
	public SqlSelectQueryFilter getFilter() throws SQLException,
			FMApplicationException {
		ArrayList<WhereCondition> conditions = new ArrayList<WhereCondition>();
		for (FilterItem item : filters) {
			WhereCondition filter = item.getFilter();
			if (filter != null)
				conditions.add(filter);
		}
		return new SqlSelectQueryFilter(tableName, conditions);
	}

	/**
	 * Conditions are matched to rows by index. With two rows and three conditions, rows 0 and 1
	 * take conditions 0 and 1 and one new row is created for condition 2. With three rows and one
	 * condition, rows 1 and 2 keep their current state. A null filter only re-lays out the rows.
	 */
	public void setFilter(SqlSelectQueryFilter filter) {
		if (filter != null) {
			List<WhereCondition> whereConditions = filter.getWhereConditions();
			
			for (int i = 0; i < filters.size(); i++) {
				if (i < whereConditions.size())
					filters.get(i).setFilter(whereConditions.get(i));
			}
			
			for (int i = filters.size(); i < whereConditions.size(); i++) {
				FilterItem filterItem = new FilterItem(this, filtersComp, tableName, null,
						null, 0, false, db);
				filterItem.setFilter(whereConditions.get(i));
				filters.add(filterItem);
			}
			
		}
		// Only filtersComp is re-laid out here; unlike the Add button handler, this method does
		// not repack the ancestors.
		filtersComp.pack(true);
		filtersComp.layout();
		filtersComp.redraw();
	}

	/**
	 * The new tableName is also used by rows created later and by getFilter.
	 */
	public void refresh(String tableName, String[] columns) {
		this.tableName = tableName;
		for (FilterItem filterItem : filters) {
			filterItem.refresh(tableName, columns);
		}
	}

}
