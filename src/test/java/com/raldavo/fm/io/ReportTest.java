/*
 * Every test starts from rows made in @Before. There are four active results for two devices of
 * one type: MC1 bumped on 2021-05-01 and 2021-05-10, and MC2 bumped on 2021-04-01 and calibrated
 * on 2021-05-03. There are also three device users, and MC3's user has no results. Reports are
 * populated as PDF into a temporary folder, and their text is extracted page by page and searched
 * for serials, dates, counts and names. Some tests add event rows of their own, build a filtered
 * and grouped custom report, or generate certificates from a row of blank values.
 */
package com.raldavo.fm.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.database.SqlSelectQuery.WhereCondition;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each report kind of the Reports page, run through fm/io on an in-memory database of made rows. */
public class ReportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DatabaseInserter inserter;
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Display names of the two device types, used both as DeviceType values and as the report type
	 * list.
	 */
	private final String mc = Devices.getText(Devices.MC);
	private final String aq = Devices.getText(Devices.AQ);

	@Before
	public void madeRows() throws Exception {
		DeviceSettings.initialize(); // the bump and calibration intervals
		// Every table the tests read is created empty from its standard column definitions before
		// any row is added.
		inserter = new DatabaseInserter(MemoryDatabase.open("reports"));
		for (String table : new String[] {"IntellidoXTestResults", "DeviceUsers", "AQEvents"}) {
			inserter.prepare(table, DBTableMgr.getTableColumnDefinitions(table), null);
		}
		// MC1 is bumped twice in May; MC2's only bump is in April, with a calibration on
		// 2021-05-03.
		test("MC1", "2021-05-01 09:00:00", Report.TST_BUMP, "Ann");
		test("MC1", "2021-05-10 09:00:00", Report.TST_BUMP, "Ann");
		test("MC2", "2021-04-01 09:00:00", Report.TST_BUMP, "Bob");
		test("MC2", "2021-05-03 09:00:00", Report.TST_CAL, "Bob");
		user("MC1", "Ann");
		user("MC2", "Bob");
		// MC3 has a user row but no test result.
		user("MC3", "Cid");
	}

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	private void test(String sn, String time, String test, String user) throws Exception {
		insert("IntellidoXTestResults", "SerialNumber", sn, "TestDateTime", time, "Test", test,
				"DeviceUser", user, "Supervisor", "Sue", "DeviceStatus", Report.ST_ACTIVE, "DeviceType", mc);
	}

	private void user(String sn, String name) throws Exception {
		insert("DeviceUsers", "SerialNumber", sn, "UserName", name, "Supervisor", "Sue",
				"Location", "Plant", "DeviceType", mc, "DeviceStatus", Report.ST_ACTIVE);
	}

	/**
	 * Arguments are name and value pairs; an odd count reads past the end of the array and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void insert(String table, String... namesAndValues) throws Exception {
		HashMap<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		inserter.insert(table, row);
	}

	/**
	 * Dates are parsed as yyyy-MM-dd, so each falls at midnight in the default time zone; the type
	 * names become the report's device type list.
	 */
	private ReportSettings settings(String from, String to, int testType, String... types) throws Exception {
		return new ReportSettings(Arrays.asList(types), day.parse(from), day.parse(to), testType);
	}

	/** Populates the PDF in the temporary folder and returns its text. */
	private String pdf(Report report, ReportSettings settings) throws Exception {
		report.setDirAndName(folder.getRoot().getPath(), "report");
		assertTrue(report.populate(settings, Report.OUT_PDF));
		// Every page is extracted and followed by a newline, and the reader is closed before the
		// text is returned.
		PdfReader reader = new PdfReader(report.getOutFile().getPath());
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
		}
		reader.close();
		return text.toString();
	}

	@Test
	public void latestTestListsTheLastBumpOfEachDeviceInTheRange() throws Exception {
		Report report = new LatestTestReport();
		// May, bumps only: MC1's latest bump 2021-05-10 is listed and its earlier 2021-05-01 bump
		// is not. MC2's only May test is a calibration and its bump is in April, so MC2 is absent
		// and the count is 1.
		String text = pdf(report, settings("2021-05-01", "2021-05-31", ReportSettings.BUMP, mc));
		assertTrue(text, text.contains("MC1") && text.contains("2021-05-10"));
		assertFalse(text, text.contains("2021-05-01") || text.contains("MC2"));
		assertTrue(text, text.contains(report.getPDFsettings().getCountText() + " 1"));
	}

	@Test
	public void noTestAfterDateListsDevicesWhoseLastTestIsOlder() throws Exception {
		// MC2's latest bump, 2021-04-01, is listed, while MC1, bumped on 2021-05-01 and
		// 2021-05-10, is not.
		String text = pdf(new NoTestAfterDateReport(), settings("2021-04-01", "2021-05-05", ReportSettings.BUMP, mc));
		assertTrue(text, text.contains("MC2") && text.contains("2021-04-01"));
		assertFalse(text, text.contains("MC1"));
	}

	@Test
	public void notTestedInIntervalShowsRequiredDateAndElapsedDays() throws Exception {
		Report report = new NotTestIntervalReport();
		// Required date is the last bump plus the one-day interval: 2021-05-10 + 1 gives
		// 2021-05-11 and 2021-04-01 + 1 gives 2021-04-02.
		String text = pdf(report, settings("2021-05-12", "2021-05-12", ReportSettings.BUMP, mc));
		// bump interval 1 day (definition/device.properties): MC1 last bumped 2 days before, MC2 41
		assertTrue(text, text.contains("2021-05-11") && text.contains("2021-04-02"));
		// From 2021-04-01 to 2021-05-12 is 30 days to May 1 and 11 more, 41 in all.
		assertTrue(text, text.contains(" 41"));
	}

	@Test
	public void notTestedInIntervalTakesATestOnTheEndDate() throws Exception {
		// A bump at 08:00 on the report day, later than the midnight that end date parses to, so
		// the whole end day has to be covered.
		test("MC1", "2021-05-12 08:00:00", Report.TST_BUMP, "Ann");
		String text = pdf(new NotTestIntervalReport(), settings("2021-05-12", "2021-05-12", ReportSettings.BUMP, mc));
		// MC1 was bumped on the end date, so it is within its interval; only MC2 is overdue
		assertTrue(text, text.contains("MC2"));
		assertFalse(text, text.contains("MC1"));
	}

	@Test
	public void inactiveListsUsersWithoutTestsAndExportsToExcel() throws Exception {
		Report report = new InactiveReport();
		// From 2021-05-02 with BUMP: MC1 bumped on 2021-05-10 and is left out. MC2 has only a
		// calibration in range and MC3 has no results, so both are listed.
		String text = pdf(report, settings("2021-05-02", "2021-05-31", ReportSettings.BUMP, mc));
		assertTrue(text, text.contains("MC2") && text.contains("MC3") && text.contains("Cid"));
		assertFalse(text, text.contains("MC1"));

		// Populating the same report with OUT_EXCEL writes an HTML file, whose raw table cells are
		// searched and which is then deleted.
		assertTrue(report.populate(settings("2021-05-02", "2021-05-31", ReportSettings.BUMP, mc), Report.OUT_EXCEL));
		String html = new String(Files.readAllBytes(report.getHTMLOutFile().toPath()), "UTF-8");
		assertTrue(html, html.contains("<TD>MC3</TD>") && html.contains("<TD>Cid</TD>"));
		report.getHTMLOutFile().delete();
	}

	@Test
	public void quattroGasEventsListsPeakExposuresInTheRange() throws Exception {
		String peak = Report.databaseMessageResource.getMessage("PeakExposure");
		// Only AQ1 is a peak exposure inside May; AQ2 falls in range but is another event kind,
		// and AQ3 is a peak in June.
		insert("AQEvents", "SerialNumber", "AQ1", "StartTime", "2021-05-02 10:00:00", "Event", peak, "H2SPeak", "17");
		insert("AQEvents", "SerialNumber", "AQ2", "StartTime", "2021-05-02 11:00:00", "Event", "Other", "H2SPeak", "5");
		insert("AQEvents", "SerialNumber", "AQ3", "StartTime", "2021-06-02 10:00:00", "Event", peak, "H2SPeak", "9");
		// BOTH as the test type, with only the AQ device name in the type list.
		String text = pdf(new QuattroGasEventReport(), settings("2021-05-01", "2021-05-31", ReportSettings.BOTH, aq));
		assertTrue(text, text.contains("AQ1") && text.contains("17"));
		assertFalse(text, text.contains("AQ2") || text.contains("AQ3"));
	}

	@Test
	public void quattroGasEventsTakeEventsOfTheEndDate() throws Exception {
		String peak = Report.databaseMessageResource.getMessage("PeakExposure");
		// AQ1 at 15:00 on the end date must be taken although that date parses to midnight; AQ2 at
		// midnight of the following day must not.
		insert("AQEvents", "SerialNumber", "AQ1", "StartTime", "2021-05-31 15:00:00", "Event", peak, "H2SPeak", "17");
		insert("AQEvents", "SerialNumber", "AQ2", "StartTime", "2021-06-01 00:00:00", "Event", peak, "H2SPeak", "9");
		String text = pdf(new QuattroGasEventReport(), settings("2021-05-01", "2021-05-31", ReportSettings.BOTH, aq));
		assertTrue(text, text.contains("AQ1") && text.contains("17"));
		assertFalse(text, text.contains("AQ2"));
	}

	@Test
	public void customReportFiltersAndWritesOneFilePerGroup() throws Exception {
		ReportSettings base = settings("2021-04-01", "2021-05-31", ReportSettings.BOTH, mc);
		// A condition on the Test column that keeps bump results only.
		SqlSelectQueryFilter filter = new SqlSelectQueryFilter("IntellidoXTestResults",
				Arrays.asList(new WhereCondition("Test='" + Report.TST_BUMP + "'")));
		ReportCustomSettings custom = new ReportCustomSettings("weekly", 0, base, new ReportPDFSettings(), filter,
				new String[] {"SerialNumber", "DeviceUser", "LastTestDate"}, null, null);
		// Grouped by DeviceUser: each of the two users with bump results gets weekly_ plus the
		// name, and the key admin maps to weekly.pdf, three files in all; MC3's user has no
		// results and gets none.
		Map<String, File> files = custom.generateReport(folder.getRoot().getPath(), "weekly", "DeviceUser");
		assertEquals(3, files.size());
		assertEquals(new File(folder.getRoot(), "weekly.pdf"), files.get("admin"));
		assertEquals("weekly_Ann.pdf", files.get("Ann").getName());
		assertEquals("weekly_Bob.pdf", files.get("Bob").getName());
		// LastTestDate after filtering is 2021-05-10 for MC1 and 2021-04-01 for MC2, because the
		// filter leaves out the 2021-05-03 calibration.
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(files.get("admin").getPath()), 1);
		// the filter keeps bump tests only: the calibration of MC2 is left out
		assertTrue(text, text.contains("2021-05-10") && text.contains("2021-04-01"));
		assertFalse(text, text.contains("2021-05-03"));
	}

	@Test
	public void certificateOfAStoredResultShowsEachValueUnderItsOwnColumn() throws Exception {
		// The row follows the table's own column order with every field blank, so each set value's
		// index comes from its column name.
		List<String> names = Arrays.asList(DBTableMgr.getTableColumnNames("IntellidoXTestResults"));
		String[] row = new String[names.size()];
		Arrays.fill(row, "");
		row[names.indexOf("DeviceType")] = mc;
		row[names.indexOf("MDSerialNumber")] = "Z00007";
		row[names.indexOf("Sensor2Type")] = "CO";
		// Only the map from internal column names to values is checked, not the PDF text.
		Certificate cert = new Certificate(row, new CertificateSettings(Devices.MC, "B"));
		assertTrue(cert.generatePDF(new File(folder.getRoot(), "cert.pdf").getPath()));
		assertEquals(mc, cert.intName2val.get("DeviceType"));
		assertEquals("Z00007", cert.intName2val.get("MDSerialNumber"));
		assertEquals("CO", cert.intName2val.get("Sensor2Type"));
	}

	@Test
	public void certificateLineOfFourResultFieldsShowsTheFourthValue() throws Exception {
		List<String> names = Arrays.asList(DBTableMgr.getTableColumnNames("IntellidoXTestResults"));
		String[] row = new String[names.size()];
		Arrays.fill(row, "");
		row[names.indexOf("DeviceType")] = mc;
		row[names.indexOf("DeviceUser")] = "Ann";
		row[names.indexOf("Location")] = "Plant";
		row[names.indexOf("Test")] = Report.TST_BUMP;
		row[names.indexOf("Supervisor")] = "Sue";
		CertificateSettings settings = new CertificateSettings(Devices.MC, "B");
		// Adds a section with one LINE segment of four fields; the check is that page 1 shows the
		// first field's value and also the fourth's.
		settings.getSections().add(new CertificateSectionSettings("DeviceInformation", Arrays.asList(new CertificateSegmentSettings(
				CertificateSegmentSettings.LINE, new String[] {"DeviceUser", "Location", "Test", "Supervisor"}))));
		File out = new File(folder.getRoot(), "cert.pdf");
		assertTrue(new Certificate(row, settings).generatePDF(out.getPath()));
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(out.getPath()), 1);
		assertTrue(text, text.contains("Ann") && text.contains("Sue"));
	}
}
