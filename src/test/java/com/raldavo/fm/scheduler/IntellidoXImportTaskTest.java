/*
 * Drives a scheduled IntelliDoX import end to end. importFrom points the output and datalog
 * folders at temporary ones, opens an in-memory database with all tables, starts a loopback fake
 * dock serving one listed file, records that dock in NGDocks, and hands an
 * IntellidoXImportSchedule to IntellidoXImportTask as a timer notification. The tests then check
 * what the import left behind: imported rows, the import log and its notes, and a device datalog
 * database that was shut down. closeAll stops the dock, disposes the shell, closes the database
 * and restores the settings, skipping the first two when a test never created them.
 */
package com.raldavo.fm.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.CvtProcRunner;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.util.TestSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import javax.management.Notification;
import javax.management.timer.Timer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scheduled IntelliDoX imports from a dock made here (an HTTP server on 127.0.0.1). Needs a display
 * (Xvfb) and the converter stand-in.
 */
public class IntellidoXImportTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer dock;
	private Shell shell;

	@After
	public void closeAll() throws Exception {
		if (dock != null)
			dock.stop(0);
		if (shell != null)
			shell.dispose();
		MemoryDatabase.close();
		TestSettings.restore();
	}

	@Test
	public void maxXTDockEventsAreDownloadedAndImported() throws Exception {
		Database db = importFrom(5, "evl", "70:20261215:MX2612AAAA.evl\n", "/MX2612AAAA.evl",
				"MX dock events\nMX6000001,2026-12-15 10:00:00,Y,30,T,1.0,-,0.0,-,0.0,-,0.0\n");
		ResultSet rs = db.getConnection().createStatement().executeQuery(
				"SELECT COUNT(*) FROM MXEvents WHERE SerialNumber='MX6000001'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		// The serial in the detail row is the one the fake reports in QueryDockInfo and that
		// NGDocks holds.
		rs = db.getConnection().createStatement().executeQuery("SELECT Status FROM ImportLogDetail WHERE SerialNumber='ID0000000000000057'");
		rs.next();
		assertEquals(com.raldavo.fm.model.ImportLogDetail.SUCCEEDED, rs.getString(1));
		rs = db.getConnection().createStatement().executeQuery("SELECT Notes FROM ImportLog");
		rs.next();
		assertEquals("1 of 1 imported", rs.getString(1));
		// the next scheduled import downloads only what came after this one
		assertEquals(19, new ImportLogDao(db).getLastSuccessfulImportlogBySerialNumber("ID0000000000000057").length());
	}

	@Test
	public void dockDatalogDatabaseIsShutDownAfterItsImport() throws Exception {
		importFrom(4, "dal", "21:20261210:logs\\MC\\MC26120001.dal\n", "/logs/MC/MC26120001.dal",
				"GasAlert Microclip data log file\nKA3000001,GR,2026-12-01 10:00:00,101,-,1.0,0.5,0.2,3.0,1.0,0.5,0.0,20.9\n");
		// The device datalog database is looked up by device type text and by the device serial
		// from the log line, KA3000001.
		Database log = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(4), "KA3000001");
		// SHUTDOWN removes the database's lock file
		assertFalse(new File(log.getDatabaseLocation().replaceFirst("^file:", "") + ".lck").exists());
		// Reopening the connection after the shutdown shows the row was written; cleanShutdown
		// closes it again.
		log.ensureConnection();
		ResultSet rs = log.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM MCDataLog");
		rs.next();
		assertEquals(1, rs.getInt(1));
		log.cleanShutdown();
	}

	/** Runs a scheduled import of one log type from a dock of the given device type that lists one file. */
	private Database importFrom(int type, String logType, String fileList, String filePath, String content) throws Exception {
		TestSettings.use(tmp, "python.output.directory=" + tmp.newFolder("out").getPath(),
				"database.datalogs.location.url=" + tmp.newFolder("datalogs").getPath());
		CvtProcRunner.setCvtProps();
		Database db = MemoryDatabase.open("idoximport");
		DeviceUserDao.getInstance().setDB(db);
		DBTableMgr.initializeAllTables();

		dock = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dock.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// The fake answers in this order of precedence: the file list path, the one file's
			// path, a QueryDockInfo body, any body mentioning login, and otherwise an empty reply.
			String reply = path.equals("/html/filelist.txt") ? fileList
					: path.equals(filePath) ? content
					: body.contains("QueryDockInfo") ? "<H1>Dock;Serial_Number=ID0000000000000057;IP=127.0.0.1;MAC=0011AABBCCDD;"
							+ "Dock_Type=7;IP_mode=S;Firmware_Version=FW1</H1>"
					: body.contains("login") ? "FM login successful" : "";
			byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
			// -1 sends an empty reply with no body; every answer has status 200.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		dock.start();
		PreparedStatement insert = db.getConnection().prepareStatement(
				"INSERT INTO NGDocks (SerialNumber, Location, Type, IPAddress, NetworkPasscode) VALUES (?, ?, ?, ?, ?)");
		// Type is the device type text for the given index, IPAddress carries the fake's port so
		// the import reaches it, and the passcode is left empty.
		String[] row = { "ID0000000000000057", "Bay 57", Devices.getText(type), "127.0.0.1:" + dock.getAddress().getPort(), "" };
		for (int i = 0; i < row.length; i++)
			insert.setString(i + 1, row[i]);
		insert.execute();

		// the schedule reschedules itself on the program's timer when the import is done
		Field timer = FMScheduler.class.getDeclaredField("timer");
		// setAccessible lets the test replace the field whatever its declared access.
		timer.setAccessible(true);
		timer.set(FMScheduler.getInstance(), new Timer());
		IntellidoXImportSchedule schedule = new IntellidoXImportSchedule(new HashSet<>(Arrays.asList("ID0000000000000057")),
				new Date(), 0, BaseSchedule.RECUR_DAILY, 0);
		schedule.setLogs(Collections.singletonList(logType));
		Notification notification = new Notification("IntellidoXimport", this, 1);
		notification.setUserData(new Object[] { schedule, null, new Date() });
		shell = new Shell(Display.getDefault());
		// handleNotification is called directly with the schedule in the user data, so the import
		// runs without waiting on the timer.
		new IntellidoXImportTask(shell).handleNotification(notification, null);
		return db;
	}
}
