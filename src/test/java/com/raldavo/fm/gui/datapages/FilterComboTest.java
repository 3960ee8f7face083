/*
 * Sets up an in-memory database holding Saved_Filters and MicroDocks tables, runs a query through
 * DatabaseContentProvider and builds a FilterCombo on a shell. Two temporary filters differing
 * only in their serial-number condition are added one after the other. The combo found among the
 * shell's children must then hold exactly two items. Teardown disposes the shell, destroys the
 * saved-filters model and closes the database.
 */
package com.raldavo.fm.gui.datapages;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQuery.WhereCondition;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.model.SavedFiltersModel;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * A table page's filter combo: a temporary filter made from the table's pop-up menu is listed
 * and selected. Needs a display (Xvfb).
 */
public class FilterComboTest {

	private Shell shell;

	@After
	public void closeAll() throws Exception {
		if (shell != null)
			shell.dispose();
		SavedFiltersModel.destroy();
		MemoryDatabase.close();
	}

	@Test
	public void aSecondTemporaryFilterIsListedOnce() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("filters");
		// Both tables are created by hand here; MicroDocks' ID column is the one the provider's
		// query below names.
		db.update("CREATE TABLE Saved_Filters (USERNAME VARCHAR(50), TABLENAME VARCHAR(50), FILTERNAME VARCHAR(100), "
				+ "SERIALIZEDFILTER LONGVARCHAR, ADDED TIMESTAMP, LASTUSED TIMESTAMP)");
		db.update("CREATE TABLE MicroDocks (ID INTEGER IDENTITY PRIMARY KEY, SerialNumber VARCHAR(50))");
		// destroy is called here and again in teardown, so the model's state is dropped both
		// before the combo is built and after the test.
		SavedFiltersModel.destroy();
		DatabaseContentProvider content = new DatabaseContentProvider(db);
		// The content provider is queried before FilterCombo is built over it.
		content.query(new SqlSelectQuery("MicroDocks"), new String[] { "ID" });
		shell = new Shell(Display.getDefault());
		// Empty adapter: the combo and both filters only need a listener object to hold, not any
		// reaction.
		SelectionAdapter hook = new SelectionAdapter() {
		};
		FilterCombo filterCombo = new FilterCombo(shell, content, hook, "Filter");

		filterCombo.addNewTemporaryFilter(new SqlSelectQueryFilter("MicroDocks",
				Arrays.asList(new WhereCondition(WhereCondition.NONE, "SerialNumber='MD-1'"))), hook);
		filterCombo.addNewTemporaryFilter(new SqlSelectQueryFilter("MicroDocks",
				Arrays.asList(new WhereCondition(WhereCondition.NONE, "SerialNumber='MD-2'"))), hook);

		Combo combo = null;
		// The last Combo among the shell's direct children is taken, so the combo must sit
		// directly on the shell.
		for (Control child : shell.getChildren())
			if (child instanceof Combo)
				combo = (Combo) child;
		// The current items are the failure message, so a wrong count shows what was listed.
		assertEquals(Arrays.asList(combo.getItems()).toString(), 2, combo.getItemCount());
	}
}
