package com.raldavo.fm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		File props = tmp.newFile("application.properties");
		String settings = new String(Files.readAllBytes(Paths.get("application.properties")), StandardCharsets.UTF_8)
				+ "\npython.output.directory=" + tmp.newFolder("out").getPath()
				+ "\ndatabase.datalogs.location.url=" + tmp.newFolder("datalogs").getPath() + "\n";
		Files.write(props.toPath(), settings.getBytes(StandardCharsets.UTF_8));
		Util.setPropertyFileName(props.getPath());
		CvtProcRunner.setCvtProps();
		db = MemoryDatabase.open("imports");
		DeviceUserDao.getInstance().setDB(db);
		DBTableMgr.initializeAllTables();
	}

	@After
	public void tearDown() throws Exception {
		DatalogDatabaseRepository.shutdown();
		MemoryDatabase.close();
		Util.setPropertyFileName("application.properties");
	}

	private String file(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.US_ASCII));
		return f.getPath();
	}

	private int count(Database d, String sql) throws Exception {
		ResultSet rs = d.getConnection().createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	private String update(String path) throws Exception {
		return new UpdaterFactory(db).getUpdater(path).update(path);
	}

	/** A MicroDock2 results row in the converter's results.fm shape (83 fields). */
	private static String resultRow(String sn, String time) {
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
		assertEquals("good", update(results));
		assertEquals(2, count(db, "SELECT COUNT(*) FROM IntellidoXTestResults WHERE SerialNumber='MC1234567'"));

		String events = file("mxevents.bwt", "GasAlertMax XT event log file",
				"MX1234567,2024-05-01 10:00:00,Y,30,T,1.0,-,0.0,-,0.0,-,0.0");
		assertEquals("good", update(events));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM MXEvents WHERE SerialNumber='MX1234567'"));

		assertNull(new UpdaterFactory(db).getUpdater(file("notes.txt", "shopping list")));
	}

	@Test
	public void dockMXEventFileEndsGoodAfterItsOwnTable() throws Exception {
		String events = file("MX0123456789012345.evl", "MX dock events",
				"MX7654321,2024-05-01 10:00:00,Y,30,T,1.0,-,0.0,-,0.0,-,0.0");
		assertEquals("good", new ResultEventUpdater(db, ResultEventUpdater.FT_MXIE).update(events));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM MXEvents WHERE SerialNumber='MX7654321'"));
	}

	@Test
	public void emptyQuattroDatalogRegistersNoDevice() throws Exception {
		assertEquals("good", update(file("aq.bwt", "GasAlertQuattro datalog file")));
		assertEquals(0, count(db, "SELECT COUNT(*) FROM DeviceUsers"));
	}

	@Test
	public void dockFolderFilesAreFoundWhateverTheCaseOfTheirNames() throws Exception {
		file("Z00002/BWCONFIG.BWT", "config");
		String mx = file("Z00002/MCLP_MXT/ab123456.bwx", "x");
		MicroDock dock = new MicroDock(new File(tmp.getRoot(), "Z00002"));
		List<String> files = dock.getDatalogFileList();
		assertEquals(1, files.size());
		assertEquals(new File(mx).getAbsolutePath(), files.get(0));
		assertTrue(new File(files.get(0)).exists());
	}
}
