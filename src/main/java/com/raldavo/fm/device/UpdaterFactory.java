/*
 * Picks the database updater for an input file. FileTyper turns the file into an int type, and
 * getUpdater maps that type to a new updater bound to the Database given to the constructor. Log
 * types get their own updater classes. Standalone event files mostly share ResultEventUpdater,
 * told which device family they belong to by an FT_ constant, while bronco events use
 * BREventUpdater.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This class gives an updater appropriate for the given file type.
 * 
 * @see com.raldavo.fm.database.Database
 */
public class UpdaterFactory {

    /**
     * Handed unchanged to every updater this factory creates, so all of them write through the
     * same Database.
     */
    private Database db;
    private FileTyper fileTyper = null;

    protected Logger log;

    public UpdaterFactory(Database database) {
        fileTyper = new FileTyper();
        log = Logger.getLogger("UpdaterFactory");
        db = database;
    }

    /**
     * Returns null, after a warning, for any type without a case, including BroncoLOG, so callers must
     * check for null. A new updater is created on every call.
     */
    public Updater getUpdater(String inputFile) throws SQLException {
        Updater updater = null;
        // Classifying the file is left entirely to FileTyper; the switch below only compares its
        // result against FileTyper's constants.
        int fileType = fileTyper.getFileType(inputFile);
        switch (fileType) {
        case FileTyper.RESULTS:
            log.info("using a result/event updater");
            updater = new ResultEventUpdater(db);
            break;
        case FileTyper.MCLOG:
            log.info("using a MC log updater");
            updater = new MCLogUpdater(db);
            break;
        case FileTyper.M5LOG:
            log.info("using a M5 log updater");
            updater = new M5LogUpdater(db);
            break;
        case FileTyper.MILOG:
            log.info("using a MI log updater");
            updater = new MILogUpdater(db);
            break;
        case FileTyper.AXLOG:
            log.info("using an AX log updater");
            updater = new AXLogUpdater(db);
            break;
        case FileTyper.MXLOG:
            log.info("using an MX log updater");
            updater = new MXLogUpdater(db);
            break;
        case FileTyper.AXEVENT:
            log.info("using a result/event updater for a standalone AX event file");
            // The file type passed pairs with the device named in each log line.
            updater = new ResultEventUpdater(db, ResultEventUpdater.FT_AX);
            break;
        case FileTyper.MCEVENT:
            log.info("using a result/event updater for a standalone MC event file");
            updater = new ResultEventUpdater(db, ResultEventUpdater.FT_MC);
            break;
        case FileTyper.MXEVENT:
            log.info("using a result/event updater for a standalone MX event file");
            updater = new ResultEventUpdater(db, ResultEventUpdater.FT_MX);
            break;
        case FileTyper.AQLOG:
            log.info("using an AQ log updater");
            updater = new AQLogUpdater(db);
            break;
        case FileTyper.AQEVENT:
            log.info("using a result/event updater for a standalone AQ event file");
            updater = new ResultEventUpdater(db, ResultEventUpdater.FT_AQ);
            break;
        case FileTyper.COLOG:
            log.info("using an Connex1 log updater");
            // The Connex1 log updater is the only log updater here built with an extra fixed
            // argument, "COD2F"; Connex1 event files go through ResultEventUpdater with FT_CO
            // instead.
            updater = new COLogUpdater(db, "COD2F");
            break;
        case FileTyper.COEVENT:
            log.info("using a result/event updater for a standalone Connex1 event file");
            updater = new ResultEventUpdater(db, ResultEventUpdater.FT_CO);
            break;        
        case FileTyper.BroncoEVENT:
            log.info("using a result/event updater for a standalone bronco event file");
            // Unlike the other standalone event types, bronco event files get a dedicated updater
            // class instead of ResultEventUpdater.
            updater = new BREventUpdater(db, false, true);
            break;        
        default:
            log.warn("unsupported file type for file: " + inputFile);
            break;

        }
        // Stays null when the default branch was taken, so a null result means the file type was
        // not recognised.
        return updater;
    }

}
