package com.raldavo.fm.scheduler;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.dao.ImportLogDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.CvtProcRunner;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.util.TestSettings;
import com.sun.net.httpserver.HttpServer;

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
 * A scheduled IntelliDoX import from a dock made here (an HTTP server on 127.0.0.1) of a type the
 * task once had no branch for. Needs a display (Xvfb) and the converter stand-in.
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
		TestSettings.use(tmp, "python.output.directory=" + tmp.newFolder("out").getPath());
		CvtProcRunner.setCvtProps();
		Database db = MemoryDatabase.open("idoximport");
		DeviceUserDao.getInstance().setDB(db);
		DBTableMgr.initializeAllTables();

		dock = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dock.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String reply = path.equals("/html/filelist.txt") ? "70:20261215:MX2612AAAA.evl\n"
					: path.equals("/MX2612AAAA.evl") ? "MX dock events\nMX6000001,2026-12-15 10:00:00,Y,30,T,1.0,-,0.0,-,0.0,-,0.0\n"
					: body.contains("QueryDockInfo") ? "<H1>Dock;Serial_Number=ID0000000000000057;IP=127.0.0.1;MAC=0011AABBCCDD;"
							+ "Dock_Type=7;IP_mode=S;Firmware_Version=FW1</H1>"
					: body.contains("login") ? "FM login successful" : "";
			byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		dock.start();
		PreparedStatement insert = db.getConnection().prepareStatement(
				"INSERT INTO NGDocks (SerialNumber, Location, Type, IPAddress, NetworkPasscode) VALUES (?, ?, ?, ?, ?)");
		String[] row = { "ID0000000000000057", "Bay 57", Devices.getText(5), "127.0.0.1:" + dock.getAddress().getPort(), "" };
		for (int i = 0; i < row.length; i++)
			insert.setString(i + 1, row[i]);
		insert.execute();

		// the schedule reschedules itself on the program's timer when the import is done
		Field timer = FMScheduler.class.getDeclaredField("timer");
		timer.setAccessible(true);
		timer.set(FMScheduler.getInstance(), new Timer());
		IntellidoXImportSchedule schedule = new IntellidoXImportSchedule(new HashSet<>(Arrays.asList("ID0000000000000057")),
				new Date(), 0, BaseSchedule.RECUR_DAILY, 0);
		schedule.setLogs(Collections.singletonList("evl"));
		Notification notification = new Notification("IntellidoXimport", this, 1);
		notification.setUserData(new Object[] { schedule, null, new Date() });
		shell = new Shell(Display.getDefault());
		new IntellidoXImportTask(shell).handleNotification(notification, null);

		ResultSet rs = db.getConnection().createStatement().executeQuery(
				"SELECT COUNT(*) FROM MXEvents WHERE SerialNumber='MX6000001'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		rs = db.getConnection().createStatement().executeQuery("SELECT Status FROM ImportLogDetail WHERE SerialNumber='ID0000000000000057'");
		rs.next();
		assertEquals(com.raldavo.fm.model.ImportLogDetail.SUCCEEDED, rs.getString(1));
		rs = db.getConnection().createStatement().executeQuery("SELECT Notes FROM ImportLog");
		rs.next();
		assertEquals("1 of 1 imported", rs.getString(1));
		// the next scheduled import downloads only what came after this one
		assertEquals(19, new ImportLogDao(db).getLastSuccessfulImportlogBySerialNumber("ID0000000000000057").length());
	}
}
