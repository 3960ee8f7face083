package com.raldavo.fm.gui.datapages;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.MemoryDatabase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Test;

/**
 * Logs/Results page: GTK's type-ahead search in the device tree sends a selection with no item
 * selected, which must leave the page as it is. Needs a display (Xvfb).
 */
public class LogDataViewTreeTest {

	private Shell shell;

	@After
	public void closeAll() throws Exception {
		if (shell != null)
			shell.dispose();
		MemoryDatabase.close();
	}

	@Test
	public void selectionWithNoItemSelectedKeepsThePage() throws Exception {
		MemoryDatabase.open("logs-tree");
		DBTableMgr.initializeAllTables();
		shell = new Shell(Display.getDefault());
		LogDataViewPage page = new LogDataViewPage(shell, "Logs", new String[] { "ID" });
		Tree tree = find(page);
		tree.deselectAll();
		tree.notifyListeners(SWT.Selection, null);
		assertEquals(0, tree.getSelectionCount());
	}

	private static Tree find(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Tree)
				return (Tree) child;
			if (child instanceof Composite) {
				Tree tree = find((Composite) child);
				if (tree != null)
					return tree;
			}
		}
		return null;
	}
}
