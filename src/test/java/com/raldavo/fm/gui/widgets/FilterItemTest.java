/*
 * Creates an empty in-memory table, a content provider over it and the filter editor widget in a
 * shell. It loads a saved filter holding one equality condition and reads the filter back from the
 * widget. The condition's quoted value contains a less-than sign, which must come back unchanged.
 */
package com.raldavo.fm.gui.widgets;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQuery.WhereCondition;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.gui.tableview.dialogs.CreateFilterWidget;

import java.util.Arrays;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * A row of the filter editor: a saved condition is shown and read back. Needs a display (Xvfb).
 */
public class FilterItemTest {

	private Shell shell;

	@After
	public void closeAll() throws Exception {
		if (shell != null)
			shell.dispose();
		MemoryDatabase.close();
	}

	@Test
	public void aSavedEqualsFilterWithALessThanSignInItsValueReadsBackUnchanged() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("filteritem");
		// The table stays empty; the provider only needs its columns for the editor.
		db.update("CREATE TABLE MicroDocks (ID INTEGER IDENTITY PRIMARY KEY, SerialNumber VARCHAR(50))");
		DatabaseContentProvider content = new DatabaseContentProvider(db);
		content.query(new SqlSelectQuery("MicroDocks"), new String[] { "ID" });
		shell = new Shell(Display.getDefault());
		CreateFilterWidget widget = new CreateFilterWidget(shell, "MicroDocks", null, null, content);

		widget.setFilter(new SqlSelectQueryFilter("MicroDocks",
				Arrays.asList(new WhereCondition(WhereCondition.NONE, "SERIALNUMBER='MD<7'"))));

		// Compared as the whole condition string, upper-case column name and quotes included.
		assertEquals("SERIALNUMBER='MD<7'", widget.getFilter().getWhereConditions().get(0).getCondition());
	}
}
