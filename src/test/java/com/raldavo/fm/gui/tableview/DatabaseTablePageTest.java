/*
 * Builds a three-row in-memory table with an identity key, serial and location columns and ten
 * type columns, and queries it through a content provider. The content provider feeds a table
 * model, which a sortable table widget shows in an open shell. The widget is then driven with
 * synthetic mouse events. Sorting is checked by reading the model cell by cell after each header
 * click. The double-click check relies on a timer that records and disposes whichever extra shell
 * becomes visible. The second test exports an empty table of the same kind to CSV.
 */
package com.raldavo.fm.gui.tableview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.database.SqlSelectQuery;

import de.kupzog.ktable.KTableSortComparator;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * A database table page's table (DatabaseKTable over DatabaseTableModel, sorted by
 * DatabaseTableSorter) on the MicroDocks table: rows shown, header clicks sort, a double-click
 * opens the row's details dialog. Needs a display (Xvfb).
 */
public class DatabaseTablePageTest {

	private Shell shell;

	@After
	public void closeAll() throws Exception {
		// Null when a test failed before creating its shell.
		if (shell != null)
			shell.dispose();
		MemoryDatabase.close();
	}

	@Test
	public void tableShowsRowsSortsOnHeaderClickAndOpensDetailsOnDoubleClick() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("tablepage");
		Statement st = db.getConnection().createStatement();
		StringBuilder types = new StringBuilder();
		// Ten extra columns Type1 to Type10, thirteen columns in all with ID, SerialNumber and
		// Location.
		for (int i = 1; i <= 10; i++)
			types.append(", Type").append(i).append(" VARCHAR(50)");
		st.execute("CREATE TABLE MicroDocks (ID INTEGER IDENTITY PRIMARY KEY, SerialNumber VARCHAR(50), Location VARCHAR(50)"
				+ types + ")");
		// Inserted out of alphabetical order (B-2, A-1, C-3), so the unsorted, ascending and
		// descending orders are all different and each assertion can tell them apart.
		for (String[] dock : new String[][] { { "B-2", "Lab" }, { "A-1", "Shop" }, { "C-3", "Van" } })
			st.execute("INSERT INTO MicroDocks (SerialNumber, Location) VALUES ('" + dock[0] + "', '" + dock[1] + "')");

		Display display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(700, 300);
		DatabaseContentProvider content = new DatabaseContentProvider(db);
		content.query(new SqlSelectQuery("MicroDocks"), new String[] { "ID" });
		DatabaseTableModel model = new DatabaseTableModel(content);
		DatabaseKTable table = new DatabaseKTable(shell, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setModel(model);
		// The comparator starts at column -1 with SORT_NONE, so rows keep query order until a
		// header cell (row 0) is selected, as the later assertions show.
		table.addCellSelectionListener(new DatabaseTableSorter(table, new TableSortComparator(model, -1, KTableSortComparator.SORT_NONE)));
		shell.open();
		// Pending layout and paint events are processed so that getCellRect returns real positions
		// before mouse events are aimed at cells.
		flush(display);

		// Finds SerialNumber by comparing the SQL name behind each display name, ignoring case; if
		// no column matches, sn stays -1.
		int sn = -1;
		for (int c = 0; c < content.getColumnCount(); c++)
			if (content.getSqlColumnName(content.getColumnName(c)).equalsIgnoreCase("SerialNumber"))
				sn = c;
		assertEquals(Arrays.asList("B-2", "A-1", "C-3"), shown(model, sn));

		// The first click on the header sorts ascending (A-1, B-2, C-3); a second click on the
		// same header reverses to C-3, B-2, A-1.
		mouse(table, SWT.MouseDown, sn, 0);
		flush(display);
		assertEquals(Arrays.asList("A-1", "B-2", "C-3"), shown(model, sn));
		mouse(table, SWT.MouseDown, sn, 0);
		flush(display);
		assertEquals(Arrays.asList("C-3", "B-2", "A-1"), shown(model, sn));

		// the details dialog of the double-clicked row is closed as soon as it shows
		final List<String> opened = new ArrayList<String>();
		// Set before the double-click because the details dialog runs inside notifyListeners: the
		// assertions right after the call need the timer to have fired within that call, recorded
		// the visible extra shell's title and disposed it so the call could return.
		display.timerExec(500, () -> {
			for (Shell s : display.getShells())
				if (s != shell && s.isVisible()) {
					opened.add(s.getText());
					s.dispose();
				}
		});
		// Row 3 is the third data row, which after the descending sort holds A-1, so the dialog
		// title is expected to end with A-1.
		mouse(table, SWT.MouseDoubleClick, sn, 3);
		assertEquals(1, opened.size());
		assertNotNull(opened.get(0));
		assertTrue(opened.get(0), opened.get(0).endsWith("A-1"));
	}

	@Test
	public void anEmptyTableExportsItsHeaderLine() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("emptypage");
		db.getConnection().createStatement().execute(
				"CREATE TABLE MicroDocks (ID INTEGER IDENTITY PRIMARY KEY, SerialNumber VARCHAR(50), Location VARCHAR(50))");
		// Assigned to the field so teardown disposes it.
		shell = new Shell(Display.getDefault());
		DatabaseContentProvider content = new DatabaseContentProvider(db);
		content.query(new SqlSelectQuery("MicroDocks"), new String[] { "ID" });
		File csv = File.createTempFile("emptypage", ".csv");
		csv.deleteOnExit();
		ViewExporter.generateCSV(csv.getPath(), new DatabaseTableModel(content));
		// With no rows only the header line is written, so the file has exactly one line.
		assertEquals(1, Files.readAllLines(csv.toPath()).size());
	}

	/**
	 * Row 0 is the header, so data starts at row 1 and runs to the non-empty row count;
	 * String.valueOf turns a null cell into the text null.
	 */
	private static List<String> shown(DatabaseTableModel model, int col) {
		List<String> values = new ArrayList<String>();
		for (int row = 1; row <= model.getNoneEmptyRowCount(); row++)
			values.add(String.valueOf(model.getContentAt(col, row)));
		return values;
	}

	/**
	 * Aims button 1 at the centre of the cell and hands the event straight to the table's
	 * listeners, bypassing the OS event queue; the cell has to be laid out first, hence the
	 * flushes before each call.
	 */
	private static void mouse(DatabaseKTable table, int type, int col, int row) {
		Rectangle cell = table.getCellRect(col, row);
		Event e = new Event();
		e.button = 1;
		e.x = cell.x + cell.width / 2;
		e.y = cell.y + cell.height / 2;
		table.notifyListeners(type, e);
	}

	/**
	 * readAndDispatch returns false once nothing is left to handle and does not sleep, so this
	 * loop ends when the queue is empty.
	 */
	private static void flush(Display display) {
		while (display.readAndDispatch()) {
		}
	}
}
