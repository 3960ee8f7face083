/*
 * Creates a Docks table with one row in an in-memory database and builds a DBGDatabasePage in a
 * new shell. The test drives the page through its direct children: the first Combo lists table
 * names, the first Text takes a query, and the Button labelled query runs it. The first List then
 * holds a header line, the column names in upper case and the row, each comma-separated.
 */
package com.raldavo.fm.gui.datapages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.MemoryDatabase;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * DBG page (developer level): its table list names the database's own tables and a raw query
 * lists its column names and rows. Needs a display (Xvfb).
 */
public class DBGDatabasePageTest {

	private Shell shell;

	@After
	public void closeAll() throws Exception {
		if (shell != null)
			shell.dispose();
		MemoryDatabase.close();
	}

	@Test
	public void rawQueryListsItsColumnsAndRows() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("dbg");
		db.update("CREATE TABLE Docks (SerialNumber VARCHAR(20), Location VARCHAR(20))");
		db.update("INSERT INTO Docks VALUES ('MD-1', 'Lab')");
		shell = new Shell(Display.getDefault());
		DBGDatabasePage page = new DBGDatabasePage(shell, "DBG");

		Combo tables = find(page, Combo.class, null);
		// Table names appear upper-cased, as SQL stores unquoted identifiers.
		assertTrue(Arrays.asList(tables.getItems()).contains("DOCKS"));
		find(page, Text.class, null).setText("SELECT SerialNumber, Location FROM Docks");
		find(page, Button.class, "query").notifyListeners(SWT.Selection, null);

		assertArrayEquals(new String[] { "Query 'SELECT SerialNumber, Location FROM Docks' results: ",
				"SERIALNUMBER, LOCATION", "MD-1, Lab" }, find(page, List.class, null).getItems());
	}

	/**
	 * Searches only the page's direct children and returns the first of the given type; when text
	 * is given the control is cast to Button to compare its label, so text must be null for any
	 * other type.
	 */
	private static <T extends Control> T find(DBGDatabasePage page, Class<T> type, String text) {
		for (Control child : page.getChildren())
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText())))
				return type.cast(child);
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}
}
