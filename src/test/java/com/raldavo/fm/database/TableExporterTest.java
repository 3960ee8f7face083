/*
 * Exports the AXEvents table from an in-memory database as CSV, one file for each distinct value
 * of the column named by fileOrColumn, and checks the files that reach a minimal FTP server thread
 * on a loopback port. Each test creates the table through DatabaseInserter, inserts rows, starts
 * the server, and builds the table element from an XML string whose location carries the server's
 * port. It then runs TableExporter.export, which returns an empty string when there is no error.
 * The server records the login name and each stored file under its folder and name, and the test
 * reads them after join. The @After method closes the shared in-memory database after each test.
 */
package com.raldavo.fm.database;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Database Export: one table exported as one CSV file per column value and uploaded by FTP to a
 * small in-test server on its own port, with no user in the URL (an anonymous login).
 */
public class TableExporterTest {

	@After
	public void closeDatabase() throws Exception {
		// Both tests open the database under the name export, so it is closed here before the next
		// test opens it again.
		MemoryDatabase.close();
	}

	@Test
	public void multiExportUploadsOneCsvPerSerialNumberToTheUrlsPort() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("export");
		// The AXEvents table is created from DBTableMgr's column definitions before any INSERT can
		// run against it.
		new DatabaseInserter(db).prepare("AXEvents", DBTableMgr.getTableColumnDefinitions("AXEvents"), null);
		db.update("INSERT INTO AXEvents (SerialNumber, Location) VALUES ('AX-1', 'Lab')");
		db.update("INSERT INTO AXEvents (SerialNumber, Location) VALUES ('AX-1', 'Van')");
		db.update("INSERT INTO AXEvents (SerialNumber, Location) VALUES ('AX-2', 'Shop')");

		// The server socket is already bound when the object is built, so getLocalPort is valid
		// here; start makes run wait in accept for the exporter's single connection.
		TinyFtpServer ftp = new TinyFtpServer();
		ftp.start();
		// The column list has a newline and a space after the comma, and the type is upper-case
		// MULTI; the assertions still expect exactly two quoted columns and one file per serial
		// number.
		String xml = "<table name='AXEvents'><columns>SerialNumber,\n Location</columns>"
				+ "<output type='MULTI' format='csv' fileOrColumn='SerialNumber' location='ftp://127.0.0.1:"
				+ ftp.socket.getLocalPort() + "/up'/></table>";
		Node table = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();

		TableExporter exporter = new TableExporter(db, table);
		// An empty getError right after construction means the table element was read without a
		// complaint.
		assertEquals("", exporter.getError());
		assertEquals("", exporter.export());
		// join waits up to five seconds for run to return, which happens after QUIT; files and
		// user are read only after that.
		ftp.join(5000);

		assertEquals("anonymous", ftp.user);
		// TreeMap keys print sorted, so the order is fixed. Each key is the CWD folder /up, a
		// slash and the STOR name.
		assertEquals("[/up/AX-1.csv, /up/AX-2.csv]", ftp.files.keySet().toString());
		// Each value is in double quotes, and rows end in a bare newline because run replaces CRLF
		// with LF.
		assertEquals("\"AX-1\",\"Lab\"\n\"AX-1\",\"Van\"\n", ftp.files.get("/up/AX-1.csv"));
		assertEquals("\"AX-2\",\"Shop\"\n", ftp.files.get("/up/AX-2.csv"));
	}

	@Test
	public void multiExportPutsRowsWithoutAValueOrWithAQuoteInTheirFiles() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("export");
		new DatabaseInserter(db).prepare("AXEvents", DBTableMgr.getTableColumnDefinitions("AXEvents"), null);
		db.update("INSERT INTO AXEvents (SerialNumber, Location) VALUES ('AX-1', 'Lab')");
		db.update("INSERT INTO AXEvents (SerialNumber) VALUES ('AX-2')");
		// The doubled quote is SQL escaping, so the stored Location is O'Hare.
		db.update("INSERT INTO AXEvents (SerialNumber, Location) VALUES ('AX-3', 'O''Hare')");

		TinyFtpServer ftp = new TinyFtpServer();
		ftp.start();
		String xml = "<table name='AXEvents'><columns>SerialNumber</columns>"
				+ "<output type='multi' format='csv' fileOrColumn='Location' location='ftp://127.0.0.1:"
				+ ftp.socket.getLocalPort() + "/up'/></table>";
		Node table = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();

		assertEquals("", new TableExporter(db, table).export());
		ftp.join(5000);
		// Files are keyed by Location. The row with no Location lands in null.csv, and O'Hare
		// keeps its quote in the file name. The keys sort as Lab, O'Hare, null because upper-case
		// letters sort before lower-case.
		assertEquals("{/up/Lab.csv=\"AX-1\"\n, /up/O'Hare.csv=\"AX-3\"\n, /up/null.csv=\"AX-2\"\n}", ftp.files.toString());
	}

	/** Answers one client: log in, change folder, store files over active-mode data connections. */
	static class TinyFtpServer extends Thread {
		/**
		 * Port 0 lets the system pick a free port, read by the tests through getLocalPort; the
		 * backlog is 1 and only the loopback address listens.
		 */
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		/**
		 * Written by the server thread and read by the test after join; the TreeMap gives sorted
		 * keys for the string comparisons.
		 */
		final Map<String, String> files = new TreeMap<String, String>();
		String user;

		TinyFtpServer() throws Exception {
		}

		@Override
		public void run() {
			// Only one client connection is accepted. The thread ends after QUIT, at end of input,
			// or on an exception.
			try (Socket s = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
				reply(out, "220 ready");
				// dir starts empty, so a STOR before any CWD would store under /name.
				String dir = "", line;
				String[] port = null;
				while ((line = in.readLine()) != null) {
					// The split happens at the first space only, so an argument keeps its spaces,
					// and a command with no argument gets an empty string.
					String[] cmd = line.split(" ", 2);
					String arg = cmd.length > 1 ? cmd[1] : "";
					// Commands are matched in upper case, so user and USER are treated alike.
					switch (cmd[0].toUpperCase()) {
					case "USER": user = arg; reply(out, "331 password"); break;
					case "PASS": reply(out, "230 logged in"); break;
					case "CWD": dir = arg; reply(out, "250 ok"); break;
					// The PORT argument h1,h2,h3,h4,p1,p2 gives the client's data address; it is
					// kept for the next STOR, which connects out to it (active mode).
					case "PORT": port = arg.split(","); reply(out, "200 ok"); break;
					case "STOR":
						// 150 goes out before the data connection is opened, and 226 only after
						// the whole file has been read.
						reply(out, "150 sending");
						// The port number is p1*256+p2; for example, the pair 4,1 gives 1025.
						try (Socket data = new Socket(String.join(".", port[0], port[1], port[2], port[3]),
								Integer.parseInt(port[4]) * 256 + Integer.parseInt(port[5]))) {
							// readAllBytes returns when the client closes the data connection,
							// which marks the end of the file.
							files.put(dir + "/" + arg, new String(data.getInputStream().readAllBytes(),
									StandardCharsets.US_ASCII).replace("\r\n", "\n"));
						}
						reply(out, "226 stored");
						break;
					case "QUIT": reply(out, "221 bye"); return;
					// Any other command gets a plain 200 reply, so the client carries on.
					default: reply(out, "200 ok");
					}
				}
			} catch (Exception e) {
				// The exception ends only the server thread, not the test; the test then fails on
				// a missing user or missing files.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Each reply ends in CRLF, as FTP control lines do. It is flushed at once because the
		 * client waits for it before sending its next command.
		 */
		private static void reply(Writer out, String text) throws Exception {
			out.write(text + "\r\n");
			out.flush();
		}
	}
}
