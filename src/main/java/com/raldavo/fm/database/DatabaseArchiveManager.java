package com.raldavo.fm.database;

import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Database Archives (snapshots) allow the user to archive current data to another (compressed) database and to retrieve from
 * another compressed database (and to remove that database from active use, if desired).
 */
public class DatabaseArchiveManager {

    /** Logger used to display messages in the log system. */
    protected Logger log = Logger.getLogger("DatabaseArchiveManager");

    /** Holds the location of the archive database. */
    static String archiveDirName = "data/database/archives/";

    /**
     * Returns the database archives found in the archive directory.
     * 
     * @return A list of the archives.
     */
    public LinkedList<DatabaseArchive> getArchivedDBs() {
        // Use a Linked List in order to keep the order of the Elements
        LinkedList<DatabaseArchive> dbs = new LinkedList<DatabaseArchive>();
        File archiveDir = getArchiveDir();
        if (archiveDir == null) {
            return dbs;
        }
        // The list comes in file system order, not sorted; the LinkedList keeps that order.
        String[] possibleArchives = archiveDir.list();
        if (possibleArchives == null) {
            return dbs;
        }

        for (String archive : possibleArchives) {
            log.info("checking for archive:" + archive);
            // The extension match is case-sensitive.
            if (archive.endsWith(DatabaseArchive.EXT)) {
                File archFile = new File(archiveDir, archive);
                ZipFile zf;
                try {
                    zf = new ZipFile(archFile);
                } catch (IOException e) {
                    log.warn("not a zip file:" + archive);
                    continue;
                }
                // A valid archive must hold fmdb.script at the root of the zip; other zip files
                // are logged and left out.
                ZipEntry scriptFile = zf.getEntry(DatabaseArchive.scriptFileName);
                try {
                    zf.close();
                } catch (IOException e) {
                    log.warn("could not close zip file:" + archive);
                }
                if (scriptFile == null) {
                    log.warn(archive + " is a zip file but doesn't contain an FM database");
                } else {
                    // DatabaseArchive opens the zip again by name; it does not reuse zf.
                    dbs.addLast(new DatabaseArchive(archiveDir, archive));
                }
            }
        }

        return dbs;
    }

    /**
     * Return the archive dir
     * 
     * @return The archive dir as a File
     */
    public File getArchiveDir() {
        File archiveDir = new File(Util.getApplicationProperties("database.archives.location.dir"));
        if (!archiveDir.isDirectory()) {
            // mkdirs creates every missing level of the path. Its result is not checked.
            archiveDir.mkdirs();
        }
        return archiveDir;
    }

}
