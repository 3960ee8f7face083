/*
 * Feeds hand-written files through the importers. UpdaterFactory picks an updater for a file, or
 * the test builds one directly; the updater runs the converter stub or parses the file itself, and
 * writes rows into an in-memory database or into per-device datalog databases under a temporary
 * folder. setUp points the application settings at that folder, gives the database to
 * DeviceUserDao and creates all tables; tearDown closes the database and restores the settings.
 * Helpers write text files, count rows, and build the binary frames read by the dock and Ultra
 * importers: a packed timestamp, a length field and an XOR check byte.
 */
package com.raldavo.fm.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.communication.bwir.data.AddressPage;
import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.util.Util;
import com.raldavo.fm.util.TestSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports of hand-made files through UpdaterFactory and the updaters, with the converter stand-in
 * (stubs/converter) and an in-memory database; outputs and datalog databases go to a temp folder.
 */
public class ImportPathsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Database db;

	@Before
	public void setUp() throws Exception {
		// Converter output and datalog databases go to fresh subfolders of the temporary folder.
		// These settings are in place before setCvtProps runs.
		TestSettings.use(tmp, "python.output.directory=" + tmp.newFolder("out").getPath(),
				"database.datalogs.location.url=" + tmp.newFolder("datalogs").getPath());
		CvtProcRunner.setCvtProps();
		db = MemoryDatabase.open("imports");
		// DeviceUserDao uses this same database, so the device users that imports register are the
		// rows the tests count.
		DeviceUserDao.getInstance().setDB(db);
		DBTableMgr.initializeAllTables();
	}

	@After
	public void tearDown() throws Exception {
		MemoryDatabase.close();
		TestSettings.restore();
	}

	/**
	 * Lines are joined with \n, end with one, and are written as ASCII. Parent folders are
	 * created, so names such as Z00002/BWCONFIG.BWT work.
	 */
	private String file(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.US_ASCII));
		return f.getPath();
	}

	/**
	 * Returns the first column of the first row, which is the count a SELECT COUNT(*) query gives.
	 */
	private int count(Database d, String sql) throws Exception {
		ResultSet rs = d.getConnection().createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	/**
	 * getUpdater gives null for a file it does not handle, which would throw here, so the
	 * unknown-file check calls getUpdater directly.
	 */
	private String update(String path) throws Exception {
		return new UpdaterFactory(db).getUpdater(path).update(path);
	}

	/** A MicroDock2 results row in the converter's results.fm shape (83 fields). */
	private static String resultRow(String sn, String time) {
		// There are 18 leading fields, then 5 sensors of 9 fields and 5 inlets of 4 fields:
		// 18+45+20 = 83.
		List<String> f = new ArrayList<>(Arrays.asList(time, sn, "P", "D", "N", "MC", "Z00001", "N", "N", "Y", "N",
				"0", "0", "0", "0", "N", "N", "N"));
		for (int sensor = 0; sensor < 5; sensor++)
			f.addAll(Arrays.asList("H", "Y", "Y", "1.0", "2.0", "3.0", "4.0", "5.0", "S" + sensor));
		for (int inlet = 0; inlet < 5; inlet++)
			f.addAll(Arrays.asList("0", "-", "-", "N"));
		return String.join(",", f);
	}

	@Test
	public void resultsAndEventFilesImportThroughTheConverterAndAnUnknownFileGetsNoUpdater() throws Exception {
		String results = file("LOGFILE0.CSV", "BW Technologies MicroDock2 results",
				resultRow("MC1234567", "2024-05-01 10:00:00"), resultRow("MC1234567", "2024-05-02 10:00:00"));
		// update returns the string good on success, and both rows land under one serial number.
		assertEquals("good", update(results));
		assertEquals(2, count(db, "SELECT COUNT(*) FROM IntellidoXTestResults WHERE SerialNumber='MC1234567'"));

		// The first line is the file's header text; its single data line must become one MXEvents
		// row.
		String events = file("mxevents.bwt", "GasAlertMax XT event log file",
				"MX1234567,2024-05-01 10:00:00,Y,30,T,1.0,-,0.0,-,0.0,-,0.0");
		assertEquals("good", update(events));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM MXEvents WHERE SerialNumber='MX1234567'"));

		// A plain text note matches no updater, so getUpdater returns null.
		assertNull(new UpdaterFactory(db).getUpdater(file("notes.txt", "shopping list")));
	}

	@Test
	public void datalogFileImportsThroughTheConverterIntoItsDevicesDatalogDatabase() throws Exception {
		String datalog = file("microclip.bwt", "GasAlert Microclip data log file",
				"KA1000001,GR,2024-05-01 10:00:00,100,-,1.0,0.5,0.2,3.0,1.0,0.5,0.0,20.9",
				"KA1000001,GR,2024-05-01 10:01:00,101,-,1.0,0.5,0.2,3.0,1.0,0.5,0.0,20.9");
		assertEquals("good", update(datalog));
		// The datalog lands in a database of its own, looked up by the device text and the serial
		// number, and is closed with cleanShutdown once counted.
		Database log = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(4), "KA1000001");
		assertEquals(2, count(log, "SELECT COUNT(*) FROM MCDataLog"));
		log.cleanShutdown();
	}

	@Test
	public void dockDatalogOfTwoDetectorsRegistersBothWithTheirDates() throws Exception {
		// a dock download appends one file per detector into one
		String datalog = file("MCID01.dal", "GasAlert Microclip data log file",
				"KA3000005,GR,2026-11-05 10:00:00,100,-,1.0,0.5,0.2,3.0,1.0,0.5,0.0,20.9",
				"GasAlert Microclip data log file",
				"KA3000001,GR,2026-12-01 10:00:00,101,-,1.0,0.5,0.2,3.0,1.0,0.5,0.0,20.9");
		// MCIntelliDoXLogUpdater is used directly, and the second header line starts the second
		// detector's block within the same file.
		assertEquals("good", new MCIntelliDoXLogUpdater(db).update(datalog));
		for (String sn : new String[] { "KA3000005", "KA3000001" }) {
			// Each serial must appear once in DeviceUsers and must get a non-empty dates.txt in
			// its own datalog folder.
			assertEquals(sn, 1, count(db, "SELECT COUNT(*) FROM DeviceUsers WHERE SerialNumber='" + sn + "'"));
			File dates = new File(Util.getApplicationProperties("database.datalogs.location.url"),
					Devices.getText(4) + "/" + sn + "/dates.txt");
			assertTrue(sn, dates.length() > 0);
		}
		// No datalog handle was taken here, so the repository's shutdown closes what the import
		// opened.
		DatalogDatabaseRepository.shutdown();
	}

	/**
	 * The timeout turns a hang into a failure. The stub writes 200000 bytes to stderr before its
	 * status, more than a typical pipe buffer holds.
	 */
	@Test(timeout = 10000)
	public void converterWritingMuchToStderrBeforeItsStatusEndsAsARunError() throws Exception {
		// tr turns the zero bytes from head into x characters, all sent to stderr; only then is
		// status:good echoed on stdout.
		File cvt = new File(file("noisy.sh", "#!/bin/sh", "head -c 200000 /dev/zero | tr '\\0' x >&2",
				"echo status:good"));
		cvt.setExecutable(true);
		CvtProcRunner.setCvtProc(cvt.getPath());
		// The run must end as ST_CVT_RUN_ERROR, not as the good status and not by blocking.
		assertEquals(CvtProcRunner.ST_CVT_RUN_ERROR, new CvtProcRunner().runConverter("MC", cvt.getPath()));
	}

	@Test
	public void dockMXEventFileEndsGoodAfterItsOwnTable() throws Exception {
		String events = file("MX0123456789012345.evl", "MX dock events",
				"MX7654321,2024-05-01 10:00:00,Y,30,T,1.0,-,0.0,-,0.0,-,0.0");
		// FT_MXIE is passed as the file type. The import must end good and give one MXEvents row.
		assertEquals("good", new ResultEventUpdater(db, ResultEventUpdater.FT_MXIE).update(events));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM MXEvents WHERE SerialNumber='MX7654321'"));
	}

	@Test
	public void broncoLogEventLineMapsToItsEventText() throws Exception {
		// mapRow turns one Ultra log line into a row. Field 3 must hold the event text, with the
		// trailing 5 in brackets.
		String[] row = new BroncoLogUpdater(db).mapRow("ULT0000001,2024-05-01 10:00:00,UE,PU,5");
		assertEquals("Power Up [5]", row[3]);
	}

	@Test
	public void emptyQuattroDatalogRegistersNoDevice() throws Exception {
		// A file with only its header line still imports as good, and it registers no device user.
		assertEquals("good", update(file("aq.bwt", "GasAlertQuattro datalog file")));
		assertEquals(0, count(db, "SELECT COUNT(*) FROM DeviceUsers"));
	}

	@Test
	public void dockFolderFilesAreFoundWhateverTheCaseOfTheirNames() throws Exception {
		file("Z00002/BWCONFIG.BWT", "config");
		String mx = file("Z00002/MCLP_MXT/ab123456.bwx", "x");
		// The lower-case ab123456.bwx must be the only file listed, as an absolute path;
		// BWCONFIG.BWT is not listed.
		MicroDock dock = new MicroDock(new File(tmp.getRoot(), "Z00002"));
		List<String> files = dock.getDatalogFileList();
		assertEquals(1, files.size());
		assertEquals(new File(mx).getAbsolutePath(), files.get(0));
		assertTrue(new File(files.get(0)).exists());
	}

	@Test
	public void dockWithTheOldFolderStillListsItsMXFileAndSkipsAShortQuattroName() throws Exception {
		file("Z00003/BWCONFIG.BWT", "config");
		// An empty GAMCLIP folder and the short name Q.BWQ sit beside MCLP_MXT, and the list must
		// hold only the MX file.
		new File(tmp.getRoot(), "Z00003/GAMCLIP").mkdirs();
		file("Z00003/Q.BWQ", "q");
		String mx = file("Z00003/MCLP_MXT/AB123456.BWX", "x");
		List<String> files = new MicroDock(new File(tmp.getRoot(), "Z00003")).getDatalogFileList();
		assertEquals(Arrays.asList(new File(mx).getAbsolutePath()), files);
	}

	/** Packed record time: seconds, minutes, hours, day, month, year-2000 from the low bits up. */
	private static byte[] time(int year, int month, int day, int hour) {
		// Hour starts at bit 12, day at 17, month at 22 and year-2000 at 26, while minutes and
		// seconds stay 0. For 2026-12-14 at 9:00 this is 0x9000 | 0x1C0000 | 0x3000000 |
		// 0x68000000 = 0x6B1C9000.
		int t = hour << 12 | day << 17 | month << 22 | (year - 2000) << 26;
		// The value is written most significant byte first, so 0x6B1C9000 becomes 6B 1C 90 00.
		return new byte[] { (byte) (t >>> 24), (byte) (t >>> 16), (byte) (t >>> 8), (byte) t };
	}

	/** A frame: header, length (two bytes when wide), payload, XOR of all before it. */
	private static byte[] frame(String header, boolean wide, byte[]... parts) throws Exception {
		// The payload is collected first, so that its size is known for the length field.
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (byte[] part : parts)
			payload.write(part);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(header.getBytes(StandardCharsets.US_ASCII));
		// A wide length writes the high byte and then the low byte, and a narrow one only the low
		// byte; write keeps the low 8 bits, so a narrow frame cannot state more than 255.
		if (wide)
			f.write(payload.size() >> 8);
		f.write(payload.size());
		payload.writeTo(f);
		// The check byte XORs the header, length and payload bytes, so flipping any one bit in the
		// frame makes it mismatch.
		byte x = 0;
		for (byte b : f.toByteArray())
			x ^= b;
		f.write(x);
		return f.toByteArray();
	}

	private static byte[] broncoBlock(String sn, int day) throws Exception {
		// One record frame with a narrow length, holding only the packed time for day 2026-12-day
		// at 9:00.
		byte[] record = frame("S!", false, time(2026, 12, day, 9));
		// Size gives the byte count of the record frame that follows the text header. The later
		// Slot1_SensorType check depends on the GasName line.
		String head = "BW Ultra datalog file\nSN:" + sn + "\nDateTime:x\nFW:1.0\nBattSN:B1\nBattHW:H1\n"
				+ "GasName:1,2,3,17,18\nSize:" + record.length + "\n";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(head.getBytes(StandardCharsets.US_ASCII));
		b.write(record);
		return b.toByteArray();
	}

	@Test
	public void broncoDatalogFileOfTwoDevicesRegistersBothAndTakesTheGasesFromItsHeader() throws Exception {
		File f = new File(tmp.getRoot(), "ultra.bwt");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(broncoBlock("ULT0000001", 14));
		// A newline separates the two device blocks in the one file.
		b.write('\n');
		b.write(broncoBlock("ULT0000002", 15));
		Files.write(f.toPath(), b.toByteArray());
		// FileTyper still types the file as BroncoLOG, and BroncoDatalogUpdater is run on it
		// directly.
		assertNull(new UpdaterFactory(db).getUpdater(f.getPath())); // the page falls back to the Bronco updater
		assertEquals(FileTyper.BroncoLOG, new FileTyper().getFileType(f.getPath()));

		// process returns Boolean.TRUE on success, and both serial numbers must then be
		// registered.
		assertEquals(Boolean.TRUE, new BroncoDatalogUpdater(new ArrayList<>(Arrays.asList(f.getPath()))).process());
		assertEquals(1, count(db, "SELECT COUNT(*) FROM DeviceUsers WHERE SerialNumber='ULT0000001'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM DeviceUsers WHERE SerialNumber='ULT0000002'"));
		Database log = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(13), "ULT0000001");
		assertEquals(1, count(log, "SELECT COUNT(*) FROM BroncoDataLog WHERE Slot1_SensorType='H2S'"));
		log.cleanShutdown();
	}

	@Test
	public void testResultsOfSeveralDocksKeepEachDocksSerial() throws Exception {
		List<String> files = new ArrayList<>();
		for (int dock = 1; dock <= 2; dock++) {
			File f = new File(tmp.getRoot(), "ID000000000000000" + dock + ".tsr");
			// The frame is wide and holds a time at 9:00 or 10:00, two fixed bytes, and the
			// detector serial ending in a NUL; the file name carries the dock serial that each row
			// must keep as MDSerialNumber.
			Files.write(f.toPath(), frame("B!", true, time(2026, 12, 14, 8 + dock),
					new byte[] { 0x24, (byte) 0x90 }, ("KA300000" + dock + "\0").getBytes(StandardCharsets.US_ASCII)));
			files.add(f.getPath());
		}
		// Both files go to one updater, and each row must carry the dock serial from its own file
		// name.
		assertEquals(Boolean.TRUE, new IDOXTestResultsUpdater(new ArrayList<>(files)).process());
		assertEquals(1, count(db, "SELECT COUNT(*) FROM IntellidoXTestResults WHERE SerialNumber='KA3000001' AND MDSerialNumber='ID0000000000000001'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM IntellidoXTestResults WHERE SerialNumber='KA3000002' AND MDSerialNumber='ID0000000000000002'"));
		// a new detector's user runs to the same (exclusive) end as the other imports give
		assertEquals(1, count(db, "SELECT COUNT(*) FROM DeviceUsers WHERE SerialNumber='KA3000001' AND EndDate='2100-01-01'"));
	}

	@Test
	public void eventLogDownloadEndsOnTheEventLogEndPage() throws Exception {
		byte[] pages = new byte[40];
		for (int i = 0; i < pages.length; i++)
			pages[i] = (byte) (i / 2); // slot n holds n in both bytes
		// AddressPage reads its slots from these 40 bytes.
		AddressPage addressPage = new AddressPage(new ByteArrayInputStream(pages));
		// EventLogUploader is a dialog, so it needs a Shell on the default Display; the shell is
		// disposed in finally.
		Shell shell = new Shell(Display.getDefault());
		try {
			EventLogUploader uploader = new EventLogUploader(shell, SWT.NONE, null);
			// getEndPage must equal the address page's event log end page, and must differ from
			// getStartPage.
			assertEquals(addressPage.getEventLogEndPage().intValue(), uploader.getEndPage(addressPage));
			assertTrue(uploader.getEndPage(addressPage) != uploader.getStartPage(addressPage));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void dockTestResultAfterARecordWithABadChecksumIsStillFound() throws Exception {
		// One bit of the first frame's check byte is flipped, so its check fails; the valid B!
		// frame after it must still be found.
		byte[] bad = frame("C!", true, new byte[] { 4, 5 });
		bad[bad.length - 1] ^= 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(bad);
		b.write(frame("B!", true, new byte[] { 1, 2, 3 }));
		IntelliDoXTestResultsUpdater updater = new IntelliDoXTestResultsUpdater("D1");
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(b.toByteArray()));
		List<byte[]> found = new ArrayList<>();
		// findNext is called until the stream is drained. A null result, as for the bad frame, is
		// skipped.
		while (in.available() > 0) {
			byte[] payload = updater.findNext(in);
			if (payload != null)
				found.add(payload);
		}
		assertEquals(1, found.size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, found.get(0));
	}

	@Test
	public void dockBumpResultOfAMicroClipTakesTheNewestSensorBump() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(time(2026, 12, 14, 9));
		b.write(new byte[] { 0x24, 0x40, 'M', 'C', 0, 0x24, (byte) 0x90 });
		b.write("KA3000009\0".getBytes(StandardCharsets.US_ASCII));
		b.write(new byte[] { 0x2A, 0x41, 0, 5, 0x29, 0x41, 0, 7 }); // bumped 5 and 7 days ago
		// The record time is 2026-12-14 and the bumps were 5 and 7 days earlier, so the newest
		// bump is 5 days back, on 2026-12-09.
		assertEquals("2026-12-09", new IntelliDoXTestResultsUpdater("D1").parseLog(b.toByteArray()).get("LastBump"));
	}

	@Test
	public void dockMXReadingsWithLocationLoggingOffAreImported() throws Exception {
		// Serial, time and fixed fields, then one block per sensor and a second block per sensor;
		// in both blocks the first two sensors carry extra values.
		List<String> f = new ArrayList<>(Arrays.asList("MX2000001", "2024-05-01 10:00:00", "R", "-:-"));
		for (int sensor = 0; sensor < 4; sensor++) {
			f.addAll(Arrays.asList("-:0", "1.0"));
			if (sensor < 2)
				f.addAll(Arrays.asList("1.0", "1.0"));
			f.addAll(Arrays.asList("0", "0"));
		}
		f.addAll(Arrays.asList("-", "0", "0"));
		for (int sensor = 0; sensor < 4; sensor++) {
			f.addAll(Arrays.asList("-", "10", "20"));
			if (sensor < 2)
				f.addAll(Arrays.asList("1", "2", "3", "4"));
			f.addAll(Arrays.asList("5", "6"));
		}
		f.addAll(Arrays.asList("", "", "", "")); // no location
		// MXID2F is passed as the file form, and the line must import as good.
		String datalog = file("MX0123456789012345.dal", "MX dock datalog", String.join(",", f));
		assertEquals("good", new MXIntelliDoXLogUpdater(db, MXIntelliDoXLogUpdater.MXID2F).update(datalog));
		// The one reading must become one MXDataLog row in that device's own datalog database.
		Database log = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(5), "MX2000001");
		assertEquals(1, count(log, "SELECT COUNT(*) FROM MXDataLog"));
		log.cleanShutdown();
	}
}
