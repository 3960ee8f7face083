/*
 * Checks the scheduled custom report and its mail. The first test inserts one
 * IntellidoXTestResults row into an in-memory database and runs ReportTask twice with settings
 * covering that row's date. It then reads back the PDF and the appended history log from a
 * temporary folder. The second test sends two mails to a local SMTP sink and reads the raw message
 * text. The database is closed after each test.
 */
package com.raldavo.fm.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.io.ReportCustomSettings;
import com.raldavo.fm.io.ReportPDFSettings;
import com.raldavo.fm.io.ReportSettings;
import com.raldavo.fm.model.EmailSetup;
import com.raldavo.fm.net.mail.MailSender;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scheduled custom report: its file in the chosen folder, its history log, and its e-mail. */
public class ReportTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void runLandsTheReportInItsFolderAndAppendsToItsLog() throws Exception {
		DatabaseInserter inserter = new DatabaseInserter(MemoryDatabase.open("task"));
		// Prepares the inserter with the table's columns as DBTableMgr defines them, before any
		// insert.
		inserter.prepare("IntellidoXTestResults", DBTableMgr.getTableColumnDefinitions("IntellidoXTestResults"), null);
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("SerialNumber", "KA1");
		row.put("TestDateTime", "2021-05-10 09:00:00");
		row.put("DeviceType", "x");
		inserter.insert("IntellidoXTestResults", row);

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		ReportSettings base = new ReportSettings(Arrays.asList("x"), day.parse("2021-05-01"), day.parse("2021-05-31"), ReportSettings.BOTH);
		base.setAbsoluteDatesOnly();
		// The name weekly becomes the prefix of the PDF names and the name of weekly.log, both
		// checked below.
		ReportCustomSettings settings = new ReportCustomSettings("weekly", 5, base, new ReportPDFSettings(), null,
				new String[] {"SerialNumber", "TestDateTime"}, null, null);
		ReportSchedule schedule = new ReportSchedule();
		schedule.setDirectory(folder.getRoot().getPath());

		ReportTask task = new ReportTask();
		task.runTask(schedule, settings);
		assertTrue(task.logResults(schedule, settings, ReportTask.TRIGGER_TEST));
		task.runTask(schedule, settings);
		assertTrue(task.logResults(schedule, settings, ReportTask.TRIGGER_SCHEDULE)); // appends a second block

		assertEquals(ReportTask.REPORT_GENERATED, task.getReportStatus().intValue());
		// Only files named weekly_*.pdf count, and the full folder listing goes into the failure
		// message.
		String[] pdfs = folder.getRoot().list((dir, name) -> name.startsWith("weekly_") && name.endsWith(".pdf"));
		assertTrue(Arrays.toString(folder.getRoot().list()), pdfs.length >= 1);
		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "weekly.log").toPath()), "UTF-8");
		// Two logged runs must leave four separators. Splitting with limit -1 keeps trailing empty
		// pieces, so this gives five parts. The log must also name the first PDF.
		assertTrue(log, log.split("------", -1).length == 5 && log.contains(pdfs[0]));
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(new File(folder.getRoot(), pdfs[0]).getPath()), 1);
		assertTrue(text, text.contains("KA1"));
	}

	@Test
	public void mailCarriesTheGivenSubjectAndTheReportAttachment() throws Exception {
		File report = folder.newFile("weekly.pdf");
		Files.write(report.toPath(), "%PDF-1.4".getBytes("US-ASCII"));
		try (ServerSocket server = new ServerSocket(0)) {
			// The sink runs on another thread so the sends below can talk to it; get waits until
			// both sessions end.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> smtpSink(server));
			EmailSetup setup = new EmailSetup("127.0.0.1", "" + server.getLocalPort(), false, "", "", "fleet@example.test");
			// The subject pattern Report %rn must come out as Report weekly, with the report name
			// in place of %rn.
			new MailSender(setup).send("admin@example.test", report, "weekly", "Report %rn", "attached");
			new MailSender(setup).send("admin@example.test", "Test subject", "<b>hello</b>");
			String mail = received.get();
			assertTrue(mail, mail.contains("Subject: Report weekly") && mail.contains("filename=weekly.pdf"));
			assertTrue(mail, mail.contains("Subject: Test subject"));
		}
	}

	/** Answers two SMTP sessions like a mail server and returns what the client sent. */
	private static String smtpSink(ServerSocket server) {
		StringBuilder all = new StringBuilder();
		try {
			// One session for each send call; accept blocks until a client connects.
			for (int session = 0; session < 2; session++) {
				try (Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
					// The greeting comes first, since an SMTP client waits for it before sending
					// commands.
					out.print("220 sink\r\n");
					out.flush();
					String line;
					boolean data = false;
					while ((line = in.readLine()) != null) {
						all.append(line).append('\n');
						// Inside DATA every line is message text, and only a lone dot ends it with
						// a 250.
						if (data) {
							if (line.equals(".")) {
								data = false;
								out.print("250 ok\r\n");
							}
						} else if (line.startsWith("DATA")) {
							data = true;
							out.print("354 go\r\n");
						} else if (line.startsWith("QUIT")) {
							out.print("221 bye\r\n");
							out.flush();
							// QUIT ends this session, and the loop moves on to the next accept.
							break;
						} else {
							out.print("250 ok\r\n");
						}
						out.flush();
					}
				}
			}
		} catch (Exception e) {
			// Wrapped because the supplyAsync supplier cannot throw checked exceptions; get then
			// fails with this as its cause.
			throw new RuntimeException(e);
		}
		return all.toString();
	}
}
