/*
 * Sets the calibration interval of one device type to the localized NA text, the value the
 * settings dialog saves. It inserts one active calibration result of that type into an in-memory
 * results table and runs the not-tested-in-interval report as a PDF. The first page's text must
 * name the device and show N/A. Teardown closes the database and initializes the device settings
 * again, so the NA interval does not carry over into later tests.
 */
package com.raldavo.fm.io;

import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Device Settings shows and saves the dialog text NA as the calibration interval of device 1
 * (EditDeviceSettingsDialog); the Not Test Interval report must take that saved value.
 */
public class NotTestIntervalNATest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void restore() throws Exception {
		MemoryDatabase.close();
		DeviceSettings.initialize();
	}

	@Test
	public void calibrationReportTakesTheIntervalDeviceSettingsSavesForDevice1() throws Exception {
		// Defaults first, then only the calibration interval of this one type is overridden.
		DeviceSettings.initialize();
		DeviceSettings.setCalInterval(Devices.AC, MessageResourceFactory.getDialogMessageResource().getMessage("NA"));
		DatabaseInserter inserter = new DatabaseInserter(MemoryDatabase.open("interval-na"));
		inserter.prepare("IntellidoXTestResults", DBTableMgr.getTableColumnDefinitions("IntellidoXTestResults"), null);
		HashMap<String, String> row = new HashMap<String, String>();
		String ac = Devices.getText(Devices.AC);
		// A single active calibration dated 2018-01-02, long before the 2021-05-12 report day.
		for (String[] nv : new String[][] {{"SerialNumber", "AC1"}, {"TestDateTime", "2018-01-02 09:00:00"},
				{"Test", Report.TST_CAL}, {"DeviceStatus", Report.ST_ACTIVE}, {"DeviceType", ac}}) {
			row.put(nv[0], nv[1]);
		}
		inserter.insert("IntellidoXTestResults", row);

		Report report = new NotTestIntervalReport();
		report.setDirAndName(folder.getRoot().getPath(), "report");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Start and end are the same day; CALIBRATION selects the interval that was set to NA.
		assertTrue(report.populate(new ReportSettings(Arrays.asList(ac), day.parse("2021-05-12"),
				day.parse("2021-05-12"), ReportSettings.CALIBRATION), Report.OUT_PDF));
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(report.getOutFile().getPath()), 1);
		assertTrue(text, text.contains("AC1") && text.contains("N/A"));
	}
}
