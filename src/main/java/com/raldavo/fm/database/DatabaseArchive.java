/*
 * Manages one zip archive of the application database under a root directory: it can save the
 * current database files into it, restore them from it, or delete it. updateFromCurrent commits
 * and checkpoints the live database, then zips the fmdb file with each extension in
 * Database.fileExts. writeToCurrent shuts the database down and renames the live files to .tmp,
 * then extracts the archive over them. If extraction succeeds it deletes the .tmp copies,
 * reinitialises devices and tables, and generates certificates; if not, it renames the .tmp files
 * back and throws.
 */
package com.raldavo.fm.database;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.io.CertificateAutoGenerateSettings;
import com.raldavo.fm.io.CertificateAutoGenerator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class DatabaseArchive {

	protected Logger log = Logger.getLogger("DatabaseArchive");
	public static final String scriptFileName = "fmdb.script";
	public static final String EXT = ".fmdb";

	private File location;
	private ZipFile zipFile;
	private File file;

	/**
	 * The ZipFile is opened and closed at once, only to test that the file reads as a zip; zipFile
	 * is null when the file is missing or unreadable.
	 */
	public DatabaseArchive(File root, String archive) {
		this.location = root;
		this.file = new File(root, archive);
		if (this.file.exists()) {
			try {
				this.zipFile = new ZipFile(this.file);
				this.zipFile.close();
			} catch (IOException e) {
				this.zipFile = null;
			}
		} else {
			this.zipFile = null;
		}
		log.info("DatabaseArchive - location:" + this.location.getAbsolutePath() + " name:" + this.getName());
	}

	public String getName() {
		return Util.getBaseName(this.file.getName());
	}

	public String getModTime() {
		long lastMod = this.file.lastModified();
		Date date = new Date(lastMod);
		return date.toString();
	}

	/**
	 * commit also runs CHECKPOINT, so committed data is on disk before zipping; an existing
	 * archive of the same name is deleted first so the new zip replaces it.
	 */
	public void updateFromCurrent() throws SQLException, FileNotFoundException, IOException {
		String curDBDir = getCurrentDBDir().getAbsolutePath() + File.separator;
		Database.getInstance().commit();

		if (!this.location.exists()) {
			this.location.mkdir(); // presumes location is at the top level and would be created if not existing
		} else if (this.file.exists()) {
			this.file.delete();
		}

		int numDBfiles = Database.fileExts.length;
		String[] dbFiles = new String[numDBfiles];
		for (int idx = 0; idx < numDBfiles; idx++) {
			// With extensions .log, .properties and .script this lists fmdb.log, fmdb.properties
			// and fmdb.script in the current database directory.
			dbFiles[idx] = curDBDir + Database.DB_NAME + Database.fileExts[idx];
		}
		if (!Util.compressFiles(dbFiles, this.file.getPath()))
			throw new IOException("Unable to create the archive " + this.file.getPath());
	}

	public void writeToCurrent() throws SQLException, FileNotFoundException, IOException, Exception {
		String curDBDir = getCurrentDBDir().getAbsolutePath() + File.separator;
		// Shutdown stops the server and closes the connection, so the live files can be renamed
		// and overwritten.
		Database.getInstance().shutdown();

		// rename the current ones to .tmp so if it fails, they can be restored
		int numDBfiles = Database.fileExts.length;
		File[] dbFiles = new File[numDBfiles];
		File[] tmpDbFiles = new File[numDBfiles];
		for (int idx = 0; idx < numDBfiles; idx++) {
			String dbFileName = curDBDir + Database.DB_NAME + Database.fileExts[idx];
			dbFiles[idx] = new File(dbFileName);
			tmpDbFiles[idx] = new File(dbFileName + ".tmp");
			// The .tmp copies are what the failure branch renames back.
			dbFiles[idx].renameTo(tmpDbFiles[idx]);
		}

		boolean okExtract = Util.decompressFiles(this.file.getPath(), curDBDir, true);
		if (okExtract) {
		    log.info("successfully extracted archive:" + this.getName());
			for (int idx = 0; idx < numDBfiles; idx++) {
				tmpDbFiles[idx].delete();
			}

            Devices.disableAllDevices();
            DBTableMgr.initializeAllTables();
			// Reads the ID field of every row in the restored result table, then passes each row's
			// content as a string array to the certificate generator.
			DatabaseContentProvider provider = new DatabaseContentProvider(Database.getInstance());
			SqlSelectQuery query = new SqlSelectQuery("IntellidoXTestResults");
			String[] fields = new String[] {"ID"};
			provider.query(query,fields);
			int rowCount = provider.getRowCount();
            ArrayList<String[]> addedRows = new ArrayList<String[]>();
			for(int i=0;i<rowCount;i++){
				String[] toArray = provider.getContentAt(i).toArray(new String[0]);
				addedRows.add(toArray);
			}

			CertificateAutoGenerator cag = new CertificateAutoGenerator();
			cag.generate(addedRows, CertificateAutoGenerateSettings.SWITCHES);

		} else {
		    log.warn("unable to extract archive:" + this.file.getPath());
             for (int idx = 0; idx < numDBfiles; idx++) {
            	tmpDbFiles[idx].renameTo(dbFiles[idx]);
            }

			if (!okExtract) {
				throw new Exception("Unable to extract the archive");
			} else {
				throw new Exception("Unable to upgrade the archive to current Database format");
			}
		}
	}

	public void remove() {
		try {
			log.warn("about to remove archive at:" + this.location.getCanonicalPath());
		} catch (IOException e) {
			log.error("Error: ", e);
		}

		if (this.file.exists()) {
			this.file.delete();
		}
	}

	/**
	 * The database location is a file path ending in fmdb, so its parent is the directory; for
	 * example, /data/db/fmdb gives /data/db.
	 */
	public static File getCurrentDBDir() throws SQLException {
		return new File(Database.getInstance().getDatabaseLocation()).getParentFile();
	}

	public static String getCurrentDBName() throws FileNotFoundException, IOException {
	    // The name comes from a separate property, not from the running database's location.
	    String currentURL = Util.getApplicationProperties("database.location.url");
	    return new File(currentURL).getName();
	}
}
