/*
 * Runs the ngfm dock services (login, dock info query, file list, download, upload, set time and
 * password reset) against a fake dock. The fake is a JDK HttpServer on a free loopback port that
 * answers each request by its path or body. The fields uploadStatus, fileList and busyReplies
 * steer the fake's answers, and a test changes them before calling a service. The server starts
 * before each test and stops after it, and host carries the chosen port into every service
 * constructor.
 */
package com.raldavo.fm.ngfm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.TestSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The ngfm services against a dock made here: an HTTP server on 127.0.0.1 at a free port. */
public class DockServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String host;
	private int uploadStatus = 200;
	/**
	 * Each line has three colon-separated fields, the second a yyyyMMdd date and the third a path
	 * on the dock. The December 2026 entries and one from January 2025 let the month filter be
	 * checked.
	 */
	private String fileList = FILE_LIST;
	/**
	 * While above zero, each request gets an empty 503 reply whatever it asked for, and the
	 * counter drops by one.
	 */
	private int busyReplies = 0;

	private static final String FILE_LIST = "98:20261210:logs/TR26120001.tsr\n98:20250110:logs/TR25010001.tsr\n"
			+ "21:20261210:logs\\MC\\MC26120001.dal\n700:20261210:ICF_00_000.cof\n";

	@Before
	public void startDock() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below into host.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopDock() {
		server.stop(0);
	}

	/**
	 * Checks run in order, path cases first and then body cases, so a body case is reached only
	 * when no earlier case matched. A request that matches nothing gets an empty 200.
	 */
	private void answer(HttpExchange exchange) throws java.io.IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String path = exchange.getRequestURI().getPath();
		String reply = "";
		int status = 200;
		boolean chunked = false;
		if (path.equals("/html/filelist.txt")) {
			reply = fileList;
		} else if (path.startsWith("/missing/")) {
			reply = "Not Found";
			status = 404;
		} else if (path.startsWith("/logs/")) {
			// Repeats the character just after /logs/ five times, so /logs/a.tsr answers aaaaa and
			// the download test can tell two files apart.
			reply = path.substring(6, 7).repeat(5);
			chunked = true;
		} else if (body.contains("name=\"SetDateTime\"")) {
			// the dock drops the connection without an answer
			exchange.close();
			return;
		} else if (body.contains("name=\"file\"")) {
			status = uploadStatus;
		} else if (body.contains("\r\n\r\nlogin\r\n")) {
			// Only a body carrying the expected password line gets the success text. Any other
			// login body gets the incorrect-password text.
			reply = body.contains("\r\n\r\nDockAdmin142\r\n") ? "FM login successful" : "Existing password incorrect";
		} else if (path.equals("/") && body.contains("getdata")) {
			reply = "a.tsr;b.dal;";
		} else if (body.contains("QueryDockInfo")) {
			reply = "<H1>Dock;Serial_Number=SN1;IP=127.0.0.1;MAC=0011AABBCCDD;Dock_Type=2;IP_mode=D;"
					+ "Firmware_Version=FMSMCF_01_002</H1>";
		}
		if (busyReplies > 0) {
			busyReplies--;
			status = 503;
			reply = "";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
		// length 0 makes the server send the reply in chunks, without Content-Length
		exchange.sendResponseHeaders(status, chunked ? 0 : bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Test
	public void loginTellsConnectedFromWrongPasscode() throws Exception {
		ResourceLocator messages = MessageResourceFactory.getDatabaseMessageResource();
		// The fake accepts only one password line, so passcode 42 must lead to it and 41 must not.
		assertEquals(messages.getMessage("Connected"), new HttpLoginService(host).login("42"));
		assertEquals(messages.getMessage("PasswordIncorrect"), new HttpLoginService(host).login("41"));
	}

	@Test
	public void plainLoginRefusedByTheDockIsAFailure() throws Exception {
		new HttpLoginServiceTemp(host).login("fmadmin", "DockAdmin142");
		try {
			new HttpLoginServiceTemp(host).login("fmadmin", "DockAdmin141");
			fail("a refused login returned normally");
		} catch (com.raldavo.fm.exception.FMApplicationException expected) {
		}
	}

	@Test
	public void dockInfoIsParsed() throws Exception {
		com.raldavo.fm.model.IntellidoX dock = new IntellidoXHttpQueryDockInfoService(host).getIntelliDoX();
		assertEquals("SN1", dock.getSerialNumber());
		// The MAC arrives as 0011AABBCCDD and must come back grouped into colon-separated byte
		// pairs.
		assertEquals("00:11:AA:BB:CC:DD", dock.getMacAddress());
		// Dock_Type=2 in the fake's reply must map to this device type name.
		assertEquals("GasAlertMicroClip", dock.getType());
	}

	@Test
	public void dockInfoIsAskedAgainAfterABusyReply() throws Exception {
		busyReplies = 1;
		// The first request gets the 503, so the serial number arrives only if the service asks
		// again.
		assertEquals("SN1", new IntellidoXHttpQueryDockInfoService(host).getIntelliDoX().getSerialNumber());
	}

	@Test
	public void filesOfOneTypeFollowEachOtherWithoutContentLength() throws Exception {
		HttpFileDownloadService service = new HttpFileDownloadService(host, "SN1", "42", "GasAlertMicroClip",
				Collections.singletonList("tsr"));
		File out = tmp.newFile("SN1.tsr");
		// Starts at offset 0 and returns the bytes written, five here.
		long written = service.downloadFile(out.getPath(), "logs/a.tsr", 0);
		assertEquals(5, written);
		// Passing 5 as the offset appends b's five bytes after a's. The result is ten bytes in one
		// file, although neither chunked reply carried a Content-Length.
		service.downloadFile(out.getPath(), "logs/b.tsr", written);
		assertArrayEquals("aaaaabbbbb".getBytes(), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void fileListKeepsTheChosenMonthsOfDatedTypes() throws Exception {
		Calendar december = Calendar.getInstance();
		december.set(2026, Calendar.DECEMBER, 1);
		Map<String, List<String>> files = new HttpFileDownloadService(host, "SN1", "42", "GasAlertMicroClip",
				Arrays.asList("tsr", "dal", "cof"), december.getTime(), december.getTime()).getFilelist();
		assertEquals(Collections.singletonList("logs/TR26120001.tsr"), files.get("tsr"));
		assertEquals(Collections.singletonList("logs/MC/MC26120001.dal"), files.get("dal"));
		assertEquals(Collections.singletonList("ICF_00_000.cof"), files.get("cof"));
	}

	@Test
	public void aFileTheDockCannotServeIsNotWrittenAsDownloaded() throws Exception {
		HttpFileDownloadService service = new HttpFileDownloadService(host, "SN1", "42", "GasAlertMicroClip",
				Collections.singletonList("tsr"));
		File out = tmp.newFile("SN1.tsr");
		try {
			service.downloadFile(out.getPath(), "missing/a.tsr", 0);
			fail("a 404 was taken as a download");
		} catch (IOException expected) {
		}
		// The 404 body must not reach the file, which stays empty.
		assertEquals(0, out.length());
	}

	@Test
	public void fileListIsAskedOfTheDockOfTheUrl() throws Exception {
		Map<String, List<String>> files = new HttpFileDownloadServiceTemp("http://" + host + "/logs/a.tsr").getFilelist();
		// The request must go to the root of the URL's host, since only there does the fake answer
		// getdata. Its reply a.tsr;b.dal; holds one tsr file.
		assertEquals(Collections.singletonList("a.tsr"), files.get("tsr"));
	}

	@Test
	public void anEmptyFileListGivesNoFiles() throws Exception {
		fileList = "";
		assertTrue(new HttpFileDownloadService(host, "SN1", "42", "GasAlertMicroClip",
				Collections.singletonList("tsr")).getFilelist().isEmpty());
	}

	@Test
	public void downloadForADockWithoutTypeTakesItsSubdirectoryLogs() throws Exception {
		// Points the output directory at a temporary folder; restore in finally undoes this even
		// when an assertion fails.
		TestSettings.use(tmp, "python.output.directory=" + tmp.newFolder("out").getPath());
		try {
			HttpFileDownloadService service = new HttpFileDownloadService(host, "SN1", "42", "",
					Collections.singletonList("dal"));
			assertEquals(Boolean.TRUE, service.process());
			assertFalse(service.isWrong());
		} finally {
			TestSettings.restore();
		}
	}

	@Test
	public void setTimeTheDockDropsIsAFailure() {
		IntellidoXHttpSetDatetimeService setTime = new IntellidoXHttpSetDatetimeService(host, "UTC", "42");
		// The fake closes the exchange without answering, and the service must turn that into
		// FALSE.
		assertEquals(Boolean.FALSE, setTime.process());
	}

	@Test
	public void uploadTheDockRefusesIsAFailure() throws Exception {
		List<File> files = Collections.singletonList(tmp.newFile("ICF_00_000.cof"));
		HttpFileUploadService accepted = new HttpFileUploadService(host, files, "SN1", "42");
		assertEquals(Boolean.TRUE, accepted.process());
		uploadStatus = 500;
		HttpFileUploadService refused = new HttpFileUploadService(host, files, "SN1", "42");
		// uploadStatus 500 makes the fake refuse the file part, so this run must fail and flag
		// itself wrong.
		assertEquals(Boolean.FALSE, refused.process());
		assertTrue(refused.isWrong());
		HttpFileUploadService wrongPasscode = new HttpFileUploadService(host, files, "SN1", "41");
		assertFalse((Boolean) wrongPasscode.process());
	}

	@Test
	public void passwordResetShowsTheRefusedLogin() {
		IntellidoXHttpResetPasswordService reset = new IntellidoXHttpResetPasswordService(host, "SN1", "41");
		assertEquals(Boolean.FALSE, reset.process());
		// A refused login must show as the LoginFail text from the exception messages.
		assertEquals(MessageResourceFactory.getExceptionMessageResource().getMessage("LoginFail"), reset.getDisplay());
	}
}
