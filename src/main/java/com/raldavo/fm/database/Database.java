package com.raldavo.fm.database;

import com.raldavo.fm.model.SavedFiltersModel;
import com.raldavo.fm.model.SavedSettingsModel;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.PasswordEncrypter;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hsqldb.Server;
import org.jboss.logging.util.LoggerStream;

public class Database extends FMDatasourceAdaptor {

	private static final Logger log = Logger.getLogger("Database");

	/** Default SQL login timeout in seconds. */
    public static final int LOGIN_TIMOUT_SECONDS = 10;

    /**
     * Used both for starting the server and for connecting: up to 3 attempts with 500 ms between
     * them, so about 1.5 s of waiting before giving up.
     */
    private static final int NUM_DB_RETRIES = 3;
    private static final long DB_RETRY_WAIT = 500;

    /** Application Database name, used in all places a database url is needed */
    public static final String DB_NAME = "fmdb";

    /**
     * Default database directory, read from the application properties.
     */
    public static final String DEFAULT_DB_LOCATION = Util.getApplicationProperties(new String[] {Util.propertyFileName}, "database.location");
    public static final String DEFAULT_ARCHIVES_LOCATION = Util.getApplicationProperties(new String[] {Util.propertyFileName}, "database.archives.location.dir");

	private static final String DEFAULT_DATABASE_URL = DEFAULT_DB_LOCATION + DB_NAME;
	private static final String DEFAULT_LOG_URL = DEFAULT_DB_LOCATION + "jdbc.log";

	protected static Database instance = null;

	/** Connection to the database */
	protected Connection dbConn = null;

	/** Server class from HSQLDB to run in cs mode. */
	private Server server;

	/** Server's URL */
	protected String url;

	private static final String serverInfoFileName = "Server.info";
	private static final int SERVER_STATE_ONLINE = 1;

    public static final String DB_USERNAME = Util.getApplicationProperties(new String[] { Util.propertyFileName }, "db.username");
    public static final String DB_PASSWORD = Util.getApplicationProperties(new String[] { Util.propertyFileName }, "db.password");
    public static final String DB_NEW_PASSWORD = Util.getApplicationProperties(new String[] { Util.propertyFileName }, "db.newpassword");
    public static final String DEFAULT_TABLE_TYPE = Util
            .getApplicationProperties(new String[] { Util.propertyFileName },
                    "db.defaulttabletype");

	/**
	 * Protected constructor for the singleton pattern.
	 * @throws DatabaseBusyException
	 */
	protected Database() throws SQLException, DatabaseBusyException {
		// The constructor only opens the database while no instance exists; getInstance assigns
		// the instance after this returns.
		if (instance == null) {
			initDB();
		}
	}

	protected void initDB() throws SQLException, DatabaseBusyException {
		try {
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException e) {
			log.error("Unable to resolve database driver", e);
		}

		boolean obtainedDB = false;

		// Start the local server on the database files and connect to it
		String databaseUrl = getDatabaseLocation();

		// A null location, or the text "null", skips startup entirely and leaves dbConn null
		// without throwing.
		if (null != databaseUrl && !databaseUrl.equals("null")) {

			obtainedDB = startServerAndConnectToDB(databaseUrl);

			if (!obtainedDB) {
				// should have gotten the connection if it was available
				log.warn("connect failed.");
				throw new DatabaseBusyException("Could not obtain a database instance.");
			}

		}

	}

	/**
	 * Starts the server (with retries) and then connects to the database.
	 *
	 * @param databaseUrl
	 *            the pathname of the DB files
	 * @return whether a connection was obtained
	 * @throws DatabaseBusyException
	 * @throws SQLException
	 */
	private boolean startServerAndConnectToDB(String databaseUrl)
			throws DatabaseBusyException, SQLException {
		// obtain the serverInfo file
		File serverInfoFile = new File(getServerInfoFileLocation() + "/" + serverInfoFileName);

		File hsqlPortInfoFile = new File(Util.getApplicationProperties("database.application.definition.dir"), "hsql.properties");

		BufferedReader bufferedReader = null;
		int i = 0;
		// Any exception from a start attempt, including NumberFormatException from a bad port, is
		// swallowed and retried after DB_RETRY_WAIT.
		while (i < NUM_DB_RETRIES) {
			try {
				startServerAndWriteServerInfo(databaseUrl, serverInfoFile, hsqlPortInfoFile);
				break;
			} catch (Exception e) {
				try {
					Thread.sleep(DB_RETRY_WAIT);
				} catch (InterruptedException e1) {
					log.error(e1.getStackTrace());
				}
			}
			i++;
		}

		// The connection is attempted even when every start attempt failed.
		boolean obtainedDB = connectToDB(databaseUrl);

		return obtainedDB;
	}

	/**
	 * Setup properties to use for SQL connection.
	 * @param password
	 * @return the connection properties
	 */
	public static Properties properties(String password) {
		// make sure the USER and PASSWORD in server and 'createDBConnection' is the same, otherwise, there is an exception.
		Properties properties = new Properties();
		// The password is a parameter so connectToDB can try the same user with several password
		// encodings.
		properties.put("user", DB_USERNAME);
		properties.put("password", password);
		// Table type and file options take effect when this connection opens the database.
		properties.put("hsqldb.default_table_type", DEFAULT_TABLE_TYPE);
		properties.put("hsqldb.nio_data_file", "false");
		properties.put("sql.enforce_size", "false");
		return properties;
	}

	private void startServerAndWriteServerInfo(String databaseUrl,
			File serverInfoFile, File hsqlPortInfoFile) throws SQLException {
		BufferedWriter bufferedWriter = null;
		BufferedReader bufferedReader = null;
		String localIpAddress = null;
		try {

			localIpAddress = getLocalIpAddress();
			bufferedReader = new BufferedReader(
					new FileReader(hsqlPortInfoFile));

			String port = bufferedReader.readLine();
			if (null != port && port.length() > 0) {
				startServer(databaseUrl, port);
				url = "jdbc:hsqldb:hsql://" + localIpAddress + ":" + port + "/"
						+ DB_NAME;
			} else {
				startServer(databaseUrl, null);
				url = "jdbc:hsqldb:hsql://" + localIpAddress + "/" + DB_NAME;
			}

			// Records the address the server was bound to; cleanShutdown deletes this file.
			bufferedWriter = new BufferedWriter(new FileWriter(serverInfoFile));
			bufferedWriter.write(localIpAddress);
			bufferedWriter.flush();
		} catch (IOException e) {
			throw new SQLException("Can not write the server info file");
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			} else {
				// If hsql.properties could not be opened, the server is still started here on its
				// default port. The SQLException from the catch still propagates, so the caller's
				// loop makes another attempt.
				startServer(databaseUrl, null);
				url = "jdbc:hsqldb:hsql://" + localIpAddress + "/" + DB_NAME;
			}
		}
	}


	/**
	 * Password fallback order: Base64 hash of the new password, plain hash of the new password,
	 * the old password, then the upgrade hash. The first success breaks out of the loop with true.
	 */
	protected boolean connectToDB(String databaseUrl) throws SQLException {

		boolean obtainedDB = false;
		int retry = 0;
		while (retry < NUM_DB_RETRIES) {
			try {
				try {
					createDBConnection(url, PasswordEncrypter
							.getHashWithoutSaltAndBase64(DB_NEW_PASSWORD));
					obtainedDB = true;
				} catch (SQLException e) {
					log.error(e.getMessage());

					createDBConnection(url, PasswordEncrypter
							.getHashWithoutSalt(DB_NEW_PASSWORD));
					obtainedDB = true;
				}
			} catch (SQLException e) {
				try {
					createDBConnection(url, DB_PASSWORD);
					obtainedDB = true;
				} catch (SQLException e1) {

					try {
						createDBConnection(url, PasswordEncrypter
								.getHashForHSQLDBUpgradation(DB_NEW_PASSWORD));
						obtainedDB = true;
					} catch (SQLException e2) {
						log.warn("number:" + e.getErrorCode()
								+ " exception encountered connecting to db: "
								+ e.getMessage());
						// Only a failure whose code is -1 is retried; any other code is thrown at
						// once. The code checked is that of the second attempt's exception, not
						// the last one.
						if (e.getErrorCode() != -1) {
							throw e;
						}
						try {
							Thread.sleep(DB_RETRY_WAIT);
						} catch (InterruptedException ie) {
							log.error("Error: ", e);
						}
					}
				}

				// After NUM_DB_RETRIES failed rounds this returns false, and initDB turns that
				// into DatabaseBusyException.
				retry++;
				continue;

			}

			break;
		}
		return obtainedDB;
	}

	private void createDBConnection(String databaseUrl, String password) throws SQLException {
		log.info("Url:"+databaseUrl);

		// The login timeout is static on DriverManager, so it applies to every later connection in
		// the JVM.
		DriverManager.setLoginTimeout(LOGIN_TIMOUT_SECONDS);
		dbConn = DriverManager.getConnection(databaseUrl, properties(password));
		dbConn.setAutoCommit(true);

	}


	/**
	 * @return the host address of the local machine
	 * @throws IOException
	 */
	private String getLocalIpAddress() throws IOException {
		InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostAddress();
	}

	/**
	 * Creates a server object if needed and then starts it on the local
	 * address, optionally on the given port.
	 *
	 * @param databaseUrl
	 *            <code>String</code> the pathname of the DB files
	 * @throws SQLException
	 *             if the server does not come online
	 */
	private void startServer(String databaseUrl, String port)
			throws SQLException {
		// With a location of "db/" this gives "database.0=file:db/fmdb;dbname.0=fmdb", the alias
		// the client URLs end with.
		String serverProps = "database.0=file:" + databaseUrl + ";dbname.0="
				+ DB_NAME;

		// The Server object is kept across retries and is only replaced after a failed start has
		// cleared it.
		if (server == null) {
			server = new Server();
		}

		try {
			// A failure to bind to the local address is only logged; the server then keeps its own
			// default address.
			server.setAddress(getLocalIpAddress());
		} catch (Exception e) {
			log.info("Error: " + e.getMessage());
		}

		server.putPropertiesFromString(serverProps);

		server.setErrWriter(new PrintWriter(new LoggerStream(log)));

		// Daemon threads so a running server does not keep the JVM alive.
		server.setDaemon(true);

		if (null != port) {
			server.setPort(Integer.parseInt(port));
		}

		server.start();
		log.info("HSQLDB Version is " + server.getProductVersion());
		log.info("HSQLDB Address is " + server.getAddress() + " : "
				+ server.getPort());

		// The state constants are defined in
		// org.hsqldb.server.ServerConstants:
		// SERVER_STATE_ONLINE
		// SERVER_STATE_OPENING
		// SERVER_STATE_CLOSING
		// SERVER_STATE_SHUTDOWN
		if (server.getState() != SERVER_STATE_ONLINE) {
			// Problem - shut down and destroy the server
			server.stop();
			// Cleared so the next attempt builds a fresh Server.
			server = null;
			throw new SQLException("can not start server");
		}

	}

	/**
	 * Returns the default Table Type for database caching.
	 *
	 * @return this databases setting for default table type.
	 */
	protected String getDefaultTableType() {
		// A constant, independent of the db.defaulttabletype property used in properties().
		return "CACHED";
	}

	/**
	 * Returns the path of the database files: the configured database
	 * location followed by the database name.
	 *
	 * @return the database files path without extension.
	 */
	public String getDatabaseLocation() {
		// For a location of "db/" this is "db/fmdb"; the file extensions in fileExts are appended
		// to it.
		return getDBLocation() + DB_NAME;
	}

	public static String getDatabaseLocationName() {
		return getDBLocation() + DB_NAME;
	}

	public static String getDBLocation() {
		try {
			return Util
					.getApplicationProperties("database.location");
		} catch (Exception e) {
			log.error("Error: ", e);
			return DEFAULT_DB_LOCATION;
		}
	}

	protected String getServerInfoFileLocation() {
		return getDBLocation();
	}

	/**
	 * Access to the instance of if.
	 *
	 * @return singleton Database.
	 * @throws SQLException
	 *             if the database cannot be opened.
	 * @throws DatabaseBusyException
	 *             if no database connection could be obtained
	 */
	public static Database getInstance() throws SQLException,
			DatabaseBusyException {
		// A constructor that throws leaves instance null, so the next call tries to open the
		// database again.
		if (instance == null) {
			log.debug("creating new production database implementation");
			instance = new Database(); // sets dbConn so no need to call
			// ensureConnection
		}
		return instance;
	}

	/** call this when reopening the app. Must create a new connection */
	public void reconnect() throws SQLException, DatabaseBusyException {
		log.debug("database reconnecting");
		try {

			if (!dbConn.isClosed()) {
				dbConn.close();
			}

			dbConn = getConnection();

		} catch (SQLException e) {

	           log.info("** Database.reconnect number:" + e.getErrorCode()
					+ ", msg:" + e.getMessage());

			// Busy is recognised only by these message prefixes; every other failure is rethrown
			// unchanged.
			if (e.getMessage().startsWith("The database is already in use ") || e.getMessage().startsWith("Database lock acquisition failure")) {
				throw new DatabaseBusyException(
						"Could not obtain a database instance.");
			} else {
				throw e;
			}
		}
	}

	/**
	 * Test database for a connection, and if there is not one then create one.
	 *
	 * @throws SQLException
	 *             if there is a problem building a connection.
	 */
	public void ensureConnection() throws SQLException {
		// A closed connection is replaced. An open one is probed with commit, and if that fails it
		// is closed and replaced.
		if (dbConn.isClosed()) {
			dbConn = getNewConnection();

			// Append the logs for debugging
			try {
				DriverManager.setLogWriter(new PrintWriter(DEFAULT_LOG_URL));
			} catch (FileNotFoundException e) {
				log.error("Error: ", e);
			}
		} else {
			try {
				dbConn.commit();
			} catch (SQLException e) {
				dbConn.close();
				dbConn = getNewConnection();
			}
		}
	}

	public void shutdown() throws SQLException {
		// Security state is torn down before the database shuts down, and the saved filters and
		// settings after it.
		SecurityModel.destroy();
		cleanShutdown();
		SavedFiltersModel.destroy();
		SavedSettingsModel.destroy();
	}

	/**
	 * Shuts down the database and the server, if running, removes the server
	 * info file and closes the connection.
	 * 
	 * @throws SQLException
	 */
	public void cleanShutdown() throws SQLException {
		// SHUTDOWN needs a live connection. Server shutdown and info-file removal happen only when
		// this process started the server.
		ensureConnection();
		if (null != server) {
			Statement st = dbConn.createStatement();
			st.execute("SHUTDOWN");
			server.stop();
			// stop() returns before the server is down, and a server started meanwhile on the same
			// files (a switched archive, a moved database) fails
			while (server.getState() != org.hsqldb.server.ServerConstants.SERVER_STATE_SHUTDOWN)
				Thread.yield();
			server = null;

			// remove the server info file
			File serverInfoFile = new File(getServerInfoFileLocation() + "/"
					+ serverInfoFileName);
			if (serverInfoFile.exists()) {
				serverInfoFile.delete();
			}
		}
		dbConn.close();
		log.debug("Shutting Down");
	}

	/**
	 * Commit the open transaction, then run CHECKPOINT.
	 *
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		ensureConnection();
		dbConn.commit();
		// CHECKPOINT writes the committed state into the database files, which DatabaseArchive
		// copies right after this call.
		PreparedStatement checkpoint = dbConn.prepareStatement("CHECKPOINT");
		try {
			checkpoint.execute();
		} finally {
			checkpoint.close();
		}
	}

	/**
	 * Commit the open transaction, then run CHECKPOINT DEFRAG.
	 *
	 * @throws SQLException
	 */
	public void commitAndDefrag() throws SQLException {
		ensureConnection();
		dbConn.commit();
		PreparedStatement checkpoint = dbConn.prepareStatement("CHECKPOINT DEFRAG");
		try {
			checkpoint.execute();
		} finally {
			checkpoint.close();
		}
	}

	/**
	 * returns a scroll-sensitive, read-only statement.
	 *
	 * @return a Statement
	 * @throws SQLException
	 */
	public synchronized Statement getStatement() throws SQLException {
		ensureConnection();
		// The caller owns the returned statement and must close it.
		return dbConn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Returns a new scroll-sensitive, read-only PreparedStatement for the
	 * given query.
	 * <p>
	 * Note: when executing update, the caller still has to commit the statement
	 * and close it.
	 *
	 * @param query
	 *            is the expression of query to process.
	 * @throws SQLException
	 */
	public synchronized PreparedStatement prepareStatement(String query)
			throws SQLException {
		log.debug("Running prepare: " + query);
		ensureConnection();
		return dbConn
				.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Runs a query on the given statement.
	 *
	 * @param sqlExpression
	 * @return the query results.
	 * @throws SQLException
	 */
	public synchronized ResultSet queryOnStatement(String sqlExpression,
			Statement statement) throws SQLException {
		log.debug("Running query: " + sqlExpression);
		ensureConnection();
		return statement.executeQuery(sqlExpression);
	}

	public synchronized int update(String expression) throws SQLException {
		log.debug("Update run : " + expression);
		ensureConnection();
		Statement st = null;

		st = dbConn.createStatement();

		log.debug("Running update: " + expression);
		int i = st.executeUpdate(expression);
		// -1 from executeUpdate is only logged; it is still returned to the caller.
		if (i == -1) {
			log.error("db error updating: " + expression);
		}
		st.close();

		return i;
	}

	public void dropTable(String table) throws SQLException {
		log.debug("Drop table run : " + table);
		ensureConnection();
		PreparedStatement drop = dbConn.prepareStatement("DROP TABLE " + table);
		boolean retval;
		try {
			retval = drop.execute();
		} finally {
			drop.close();
		}
		log.debug("Drop table returned :" + String.valueOf(retval));

	}

	/**
	 * Logs every value in the ResultSet at debug level together with its
	 * column name. Advances the ResultSet to its end.
	 *
	 * @param rs
	 *            ResultSet to print
	 * @throws SQLException
	 *             if anything in the SQL reading is messed up or whack
	 */
	public static void dump(ResultSet rs) throws SQLException {
		// Consumes the ResultSet; it is left after its last row.
		ResultSetMetaData meta = rs.getMetaData();
		int colmax = meta.getColumnCount();
		int i;
		Object o = null;
		while (rs.next()) {
			for (i = 1; i <= colmax; ++i) {
				o = rs.getObject(i);
				log.debug("Dump ->" + rs.getMetaData().getColumnName(i) + ": "
						+ String.valueOf(o));
			}
		}
	}



	/**
	 * One statement per line: lines beginning with create, drop, update or insert in any case run
	 * via update, and a failing one is logged and the script continues. A select line aborts the
	 * rest. Other lines, including continuation lines and lines with leading whitespace, are
	 * skipped.
	 */
	public void runScript(String scriptName) throws IOException,
			DatabaseBusyException {
		FileInputStream fis = new FileInputStream(scriptName);

		BufferedReader input = new BufferedReader(new InputStreamReader(fis));

		try {
			ensureConnection();
		} catch (SQLException e1) {
			log.error("Error occured when attempting to ensure a database connection.");
		}
		try {
		for (String line = input.readLine(); line != null; line = input
				.readLine()) {
			// Locale.US keeps the lower-casing independent of the default locale.
			if (line.toLowerCase(Locale.US).startsWith("create")
					|| line.toLowerCase(Locale.US).startsWith("drop")
					|| line.toLowerCase(Locale.US).startsWith("update")
					|| line.toLowerCase(Locale.US).startsWith("insert")) {

				try {
					Database.getInstance().update(line);
				} catch (SQLException e) {
					log.error("Exception running statement : " + line, e);
				}

			} else if (line.toLowerCase(Locale.US).startsWith("select")) {
				throw new RuntimeException("DBG: not supported!  See comments!");
			} else {
				// ignore these lines
				if (line.length() > 0) {
					log.info("Skipping script statement (invalid type): "
							+ line);
				}
			}
		}
		} finally {
			fis.close();
		}
	}

	public boolean doesTableExist(String tableName) throws SQLException {
		ensureConnection();

		try {
			DatabaseMetaData meta = dbConn.getMetaData();
			// get table
			ResultSet result = meta.getTables(null, null, tableName
					.toUpperCase(), new String[] { "TABLE" });
			try {
			if (result.next()) {

				return true;
			} else {

				return false;
			}
			} finally {
				result.close();
			}
		} catch (SQLException e) {
			// get exception specific to HSQLDB
			if (e.getErrorCode() == -22) {
				return false; // database file does not exist
			} else {
				throw e;
			}

		}
	}

	/**
	 * The files that make up the database on disk; remove, DatabaseArchive.updateFromCurrent and
	 * writeToCurrent all use exactly this list.
	 */
	static final String[] fileExts = { ".log", ".properties", ".script" };

	public void remove() {
		String base = getDatabaseLocation();
		for (String ext : fileExts) {
			File file = new File(base + ext);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public void closeConnection() throws SQLException {
		dbConn.close();
	}

	public class DatabaseBusyException extends SQLException {
		private static final long serialVersionUID = 1L;

		public DatabaseBusyException(String message) {
			super(message);
		}
	}

    @Override
    public Connection getConnection() throws SQLException {
        ensureConnection();
        return dbConn;
    }

	/**
	 * Tries the same password order as connectToDB, minus the Base64 variant.
	 */
	public Connection getNewConnection() throws SQLException {

		DriverManager.setLoginTimeout(LOGIN_TIMOUT_SECONDS);

		try {

			return DriverManager.getConnection(url, DB_USERNAME,
					PasswordEncrypter.getHashWithoutSalt(DB_NEW_PASSWORD));
		} catch (SQLException e) {

			try {
				return DriverManager.getConnection(url, DB_USERNAME,
						DB_PASSWORD);
			} catch (SQLException e1) {
				try {
					return DriverManager
							.getConnection(
									url,
									DB_USERNAME,
									PasswordEncrypter
											.getHashForHSQLDBUpgradation(DB_NEW_PASSWORD));
				} catch (SQLException e2) {

					log.info("** getConnection, exception no:"
							+ e.getErrorCode() + ", msg:" + e.getMessage());

					// The busy check reads the first attempt's message. Any other failure restarts
					// the server and returns the dbConn field that this sets.
					if (e.getMessage().startsWith(
							"The database is already in use ") || e.getMessage().startsWith("Database lock acquisition failure")) {
						throw new DatabaseBusyException(
								"Could not obtain a database instance.");
					} else {
						if (!startServerAndConnectToDB( getDatabaseLocation())) {
							throw e;
						}
						return dbConn;
					}
				}
			}
		}

	}
}
