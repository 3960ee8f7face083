/*
 * Imports a datalog of two readings at 00:30 and 00:31 on 2024-05-01, archives the device's month
 * and checks that the archive index counts them even with a corrupt archive file beside it. It
 * then unarchives with both range bounds at 23:00 that day and archives again. setUp points the
 * program's settings at temporary folders and opens the in-memory main database, and tearDown
 * shuts the datalog databases before the main one and then restores the settings.
 */
package com.raldavo.fm.database;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.device.CvtProcRunner;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.UpdaterFactory;
import com.raldavo.fm.util.TestSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Datalog Archive and Unarchive of an imported MicroClip datalog, with the ranges' bounds later in
 * the day than the readings.
 */
public class DatalogArchiveUnarchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Database db;

	@Before
	public void setUp() throws Exception {
		// The python output, datalog and definition directories all go to temporary folders, so
		// the import and the archive write nothing outside the test.
		TestSettings.use(tmp, "python.output.directory=" + tmp.newFolder("out").getPath(),
				"database.datalogs.location.url=" + tmp.newFolder("datalogs").getPath(),
				"database.application.definition.dir=" + tmp.newFolder("definition").getPath() + "/");
		// The converter settings are read after TestSettings.use, so they pick up the overridden
		// directories.
		CvtProcRunner.setCvtProps();
		db = MemoryDatabase.open("datalogArchive");
		DeviceUserDao.getInstance().setDB(db);
		// initializeAllTables creates the tables on the singleton opened just above, so the order
		// of these steps matters.
		DBTableMgr.initializeAllTables();
	}

	@After
	public void tearDown() throws Exception {
		// Each device datalog database is shut down before the main database that it was imported
		// through.
		DatalogDatabaseRepository.shutdown();
		MemoryDatabase.close();
		TestSettings.restore();
	}

	private int readings(Database log) throws Exception {
		ResultSet rs = log.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM MCDataLog");
		rs.next();
		return rs.getInt(1);
	}

	/** Open handles of this process on archive files. */
	private static long openArchives() throws Exception {
		// Counts through /proc/self/fd, which only Linux provides; a descriptor that closes
		// between the listing and the read throws IOException and is skipped.
		long open = 0;
		for (Path fd : Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			try {
				open += Files.readSymbolicLink(fd).toString().endsWith(DatalogArchive.EXT) ? 1 : 0;
			} catch (java.io.IOException gone) {
			}
		}
		return open;
	}

	@Test
	public void readingsEarlyOnTheFirstOfAMonthAreArchivedAndComeBackWithUnarchiveOfTheirDay() throws Exception {
		File datalog = new File(tmp.getRoot(), "microclip.bwt");
		Files.write(datalog.toPath(), String.join("\n", "GasAlert Microclip data log file",
				"KA5000001,GR,2024-05-01 00:30:00,100,-,1.0,0.5,0.2,3.0,1.0,0.5,0.0,20.9",
				"KA5000001,GR,2024-05-01 00:31:00,101,-,1.0,0.5,0.2,3.0,1.0,0.5,0.0,20.9\n")
				.getBytes(StandardCharsets.US_ASCII));
		// The updater is chosen from the file path, and it returns "good" once the readings are
		// imported.
		assertEquals("good", new UpdaterFactory(db).getUpdater(datalog.getPath())
				.update(datalog.getPath()));
		// This device type name picks out both the datalog database and the archive folder used
		// below.
		String type = Devices.getText(4);
		Database log = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(type, "KA5000001");
		assertEquals(2, readings(log));

		new DatalogArchiveManager(Arrays.asList(type), "KA5000001", false).archive(null, new Date());
		// After archiving, no readings are left in the live datalog table; they are now in the
		// month's archive file.
		assertEquals(0, readings(log));
		// a broken archive beside it, as a write cut short leaves one
		Files.write(new File(DatalogArchiveManager.getDataLogArchiveRootDirName() + type + "/KA5000001/KA5000001_2024_4"
				+ DatalogArchive.EXT).toPath(), new byte[] {'P', 'K'});
		// getArchivedLogs is keyed by year, then month, then day; 2024, 5, 1 still counts 2
		// readings despite the broken file.
		assertEquals(Integer.valueOf(2), new DatalogArchiveManager(Arrays.asList(type), "KA5000001", true)
				.getArchivedLogs().get(2024).get(5).get(1));

		// the Unarchive dialog's day item: the day, at the time of day the dialog was opened
		Calendar day = Calendar.getInstance();
		// Both bounds are 23:00 on May 1, which is later than either reading, yet the unarchive
		// below restores both, so the range covers whole days.
		day.set(2024, Calendar.MAY, 1, 23, 0);
		new DatalogDao(log).unarchiveForDeviceTypeAndSNAndDateRange(type, "KA5000001", day.getTime(), day.getTime());
		assertEquals(2, readings(log));

		// archiving the month again rewrites its existing archive file
		new DatalogArchiveManager(Arrays.asList(type), "KA5000001", false).archive(null, new Date());
		// The count stays at 2 and is not doubled, because the second archive replaced the month's
		// file and did not add to it.
		assertEquals(Integer.valueOf(2), new DatalogArchiveManager(Arrays.asList(type), "KA5000001", true)
				.getArchivedLogs().get(2024).get(5).get(1));
		// Once archive, index and unarchive have run, the process holds no open handle on any
		// archive file.
		assertEquals(0, openArchives());
	}
}
