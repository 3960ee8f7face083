/*
 * Creates a folder database with the device users table and its history table and saves one user
 * through the DAO singleton. It then builds two dialogs without opening them. In the history
 * settings dialog only the end date column is ticked and OK is fired. In that user's details
 * dialog the end date picker is moved back a year and saved. The history rows for the serial are
 * read back through the DAO, expecting exactly one entry holding the localized change message. The
 * @Before step points the definition folder at a temporary folder, where the settings dialog's
 * choice is saved.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.FolderDatabase;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.TestSettings;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Device Users -> Details -> View History -> Settings: a column ticked there is recorded in the
 * device history when the details dialog saves a change of it. Needs a display (Xvfb).
 */
public class DeviceHistorySettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fetches the OK label and the expected history message by key, so the test does not depend on
	 * any one locale's wording.
	 */
	private static final ResourceLocator messages = MessageResourceFactory.getDialogMessageResource();
	private Shell shell;

	@Before
	public void definitionFolderOfTheTest() throws Exception {
		// the settings dialog saves the ticked columns in the definition folder
		TestSettings.use(tmp, "database.application.definition.dir=" + tmp.newFolder("definition").getPath() + "/");
	}

	@After
	public void closeAll() throws Exception {
		if (shell != null)
			shell.dispose();
		// Undoes TestSettings.use from the @Before step so the temporary definition folder does
		// not stay in effect for later tests.
		TestSettings.restore();
		MemoryDatabase.close();
	}

	@Test
	public void aTickedEndDateChangeIsRecordedInTheHistory() throws Exception {
		FolderDatabase db = FolderDatabase.open(tmp.newFolder("db"));
		// Both the users table and its history table must exist before the DAO writes the user and
		// later its history row.
		for (String table : new String[] {"DeviceUsers", DBTableMgr.DEVICE_USERS_HISTORY_TABLENAME})
			new DatabaseInserter(db).prepare(table, DBTableMgr.getTableColumnDefinitions(table), null);
		DeviceUserDao dao = DeviceUserDao.getInstance();
		dao.setDB(db);
		// Fourteen fields, blank except the first five; index 2 holds the end date 2099-12-31 that
		// the details dialog later changes.
		String[] user = new String[14];
		Arrays.fill(user, "");
		user[0] = "SN1"; user[1] = "2000-01-01"; user[2] = "2099-12-31"; user[3] = "Alice"; user[4] = "BW Ultra";
		dao.createOrUpdateDeviceUsers(user);

		shell = new Shell(Display.getDefault());
		DeviceHistorySettingsDialog settings = new DeviceHistorySettingsDialog(shell, SWT.NONE);
		settings.createContents();
		// Display name of the EndDate column: it is the text of its row in the settings list and
		// the first argument of the expected history message.
		String endDate = DBTableMgr.translateColumnName("DeviceUsers", "EndDate");
		List<String> listed = new ArrayList<String>();
		// Ticks the end date row, unticks every other row and collects all row texts for the check
		// below.
		for (TableItem item : settings.tableItems) {
			listed.add(item.getText());
			item.setChecked(item.getText().equals(endDate));
		}
		// The device type column is expected not to be offered in the settings list at all.
		assertFalse(listed.toString(), listed.contains(DBTableMgr.translateColumnName("DeviceUsers", "DeviceType")));
		// Only createContents was called, so the dialog is never opened; firing the OK button's
		// selection listeners directly saves the ticked columns without an event loop.
		button(settings.shell, messages.getMessage("OK")).notifyListeners(SWT.Selection, new Event());

		// the details dialog of the row, with the end date moved back a year and saved
		DatabaseContentProvider content = new DatabaseContentProvider(db);
		content.query(new SqlSelectQuery("DeviceUsers"), new String[] { "ID" });
		// Row 1 is the only data row, the user saved above.
		DeviceUserDetailsDialog details = new DeviceUserDetailsDialog(shell, SWT.NONE, 1, new DatabaseTableModel(content));
		details.createContents();
		List<CDateTime> pickers = new ArrayList<CDateTime>();
		// Only direct children of the dialog shell are searched, in creation order; the second
		// picker found is the one changed to move the end date.
		for (Control c : details.shell.getChildren())
			if (c instanceof CDateTime)
				pickers.add((CDateTime) c);
		// 2099-12-31 moved back one year to 2098-12-31.
		pickers.get(1).setSelection(Util.parseDateString("2098-12-31", "yyyy-MM-dd"));
		// A result of 0 is expected here from a successful save.
		assertEquals(0, details.saveAction());

		List<Object[]> history = dao.getDeviceUserHistoriesForSN("SN1");
		assertEquals(1, history.size());
		// Message arguments are the column's display name, then 2098-12-31, then 2099-12-31; the
		// text is expected in the third field of the history row.
		assertEquals(messages.getMessage("AutoChangedSettingAction", new String[] {endDate, "2098-12-31", "2099-12-31"}),
				history.get(0)[2]);
	}

	/**
	 * Matches the exact label among the dialog's direct children only; the AssertionError names
	 * the missing label so the failure is readable.
	 */
	private static Button button(Shell dialog, String text) {
		for (Control c : dialog.getChildren())
			if (c instanceof Button && ((Button) c).getText().equals(text))
				return (Button) c;
		throw new AssertionError("no button " + text);
	}
}
