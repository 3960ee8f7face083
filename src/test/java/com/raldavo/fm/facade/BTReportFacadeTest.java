/*
 * Builds a datalog database for one Quattro serial and fills its AQDataLog table with four records
 * that span one operation. It then runs BTReportFacade's report over a date range that encloses
 * them and checks three rows of the CSV it writes. Teardown shuts the datalog down, unregisters
 * it, deletes its folders and the report, then closes the in-memory database.
 */
package com.raldavo.fm.facade;

import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.Devices;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Operation summary of a Quattro's datalog (Device Users page): one operation from power up to
 * shutdown with an H2S alarm, written to its CSV report.
 */
public class BTReportFacadeTest {

	/**
	 * The same serial keys the datalog's folder and fills every inserted row, so the report for
	 * this serial sees exactly these four records.
	 */
	private static final String SN = "QT-SUMMARY-TEST";
	private Database datalog;
	private File report;

	@After
	public void removeDatalogAndReport() throws Exception {
		if (datalog != null) {
			// The database is shut down through its own SQL before its folder is deleted, so its
			// files are closed when they are removed.
			datalog.getConnection().createStatement().execute("SHUTDOWN");
			DatalogDatabaseRepository.remove(datalog.getDatabaseLocation());
			File serialNumberFolder = new File(datalog.getDatabaseLocation()).getParentFile();
			FileUtils.deleteDirectory(serialNumberFolder);
			// the device type and datalogs folders go too when nothing else is in them
			serialNumberFolder.getParentFile().delete();
			serialNumberFolder.getParentFile().getParentFile().delete();
		}
		if (report != null)
			report.delete();
		MemoryDatabase.close();
	}

	@Test
	public void summaryCsvCountsTheOperationAndItsFirstAlarm() throws Exception {
		MemoryDatabase.open("btreport"); // Devices reads its settings from the database
		datalog = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.AQ), SN);
		// defs alternates name and type: an even index holds a column name and the next index its
		// type, which the loop below relies on by stepping two and reading defs[i + 1].
		String[] defs = DBTableMgr.getTableColumnDefinitions("AQDataLog");
		new DatabaseInserter(datalog).prepare("AQDataLog", defs, null);
		String[][] records = { { "2026-12-10 08:00:00", "Readings", "Power Up", "0" },
				{ "2026-12-10 08:01:00", "Readings With Settings", "Normal", "0" },
				{ "2026-12-10 08:30:00", "Readings", "H2S Low Alarm Started", "12.5" },
				{ "2026-12-10 09:00:00", "Readings", "Shutdown", "0" } };
		for (String[] r : records) {
			StringBuilder names = new StringBuilder("SerialNumber, LogTime, LogType, UnitStatus, H2S_Reading");
			// Every field is single-quoted, so each record becomes the serial followed by its
			// time, log type, status and H2S reading, all as quoted strings.
			StringBuilder values = new StringBuilder("'" + SN + "', '" + String.join("', '", r) + "'");
			// the other readings are 0, the settings 10 (a calibration interval 180 days)
			for (int i = 10; i < defs.length; i += 2) {
				// Index 10 is the sixth column name, so the first five name/type pairs are left
				// out of this loop; H2S_Reading is skipped because each record supplies it.
				if (defs[i].equals("H2S_Reading"))
					continue;
				names.append(", ").append(defs[i]);
				// The name test comes first, so a CalInterval column gets 180 even when its type
				// is DOUBLE.
				values.append(defs[i].endsWith("CalInterval") ? ", '180'" : defs[i + 1].startsWith("DOUBLE") ? ", '0'" : ", '10'");
			}
			datalog.update("INSERT INTO AQDataLog (" + names + ") VALUES (" + values + ")");
		}

		Object[] result = new BTReportFacade().generateBTReportForSNAndStartDateAndEndDate(SN, "2026-12-01", "2026-12-11", "Gil Gray", "OP-7");

		// Index 4 of the returned array is read as the CSV path and kept in the field, so teardown
		// deletes the file even when an assertion fails.
		report = new File((String) result[4]);
		List<String> lines = Files.readAllLines(report.toPath());
		// Each expected line is a whole quoted CSV row, so column order and quoting must match
		// exactly; the full line list is the failure message.
		assertTrue(lines.toString(), lines.contains("\"Total Operations\",\"1\",\"CO Inst\",\"0\""));
		assertTrue(lines.toString(), lines.contains("\"10 Mins - 2 hrs\",\"1\",\"H2S LTEL\",\"0\""));
		// Operation row: number 1, the day in day/month/year form, start at the power-up time, end
		// at shutdown, then the time of the H2S alarm from the third record.
		assertTrue(lines.toString(), lines.contains("\"1\",\"10/12/2026\",\"08:00:00\",\"09:00:00\",\"08:30:00\",\"\",\"\",\"\",\"I\""));
	}
}
