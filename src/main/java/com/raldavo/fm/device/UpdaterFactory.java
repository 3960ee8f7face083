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

    private Database db;
    private FileTyper fileTyper = null;

    protected Logger log;

    /**
     * Every updater created by this factory shares this database.
     */
    public UpdaterFactory(Database database) {
        fileTyper = new FileTyper();
        log = Logger.getLogger("UpdaterFactory");
        db = database;
    }

    /**
     * Returns null, after a warning, for any type without a case, including 14, so callers must
     * check for null. A new updater is created on every call.
     */
    public Updater getUpdater(String inputFile) throws SQLException {
        Updater updater = null;
        int fileType = fileTyper.getFileType(inputFile);
        switch (fileType) {
        case 1:
            log.info("using a result/event updater");
            updater = new ResultEventUpdater(db);
            break;
        case 2:
            log.info("using a MC log updater");
            updater = new MCLogUpdater(db);
            break;
        case 3:
            log.info("using a M5 log updater");
            updater = new M5LogUpdater(db);
            break;
        case 4:
            log.info("using a MI log updater");
            updater = new MILogUpdater(db);
            break;
        case 5:
            log.info("using an AX log updater");
            updater = new AXLogUpdater(db);
            break;
        case 6:
            log.info("using an MX log updater");
            updater = new MXLogUpdater(db);
            break;
        case 7:
            log.info("using a result/event updater for a standalone AX event file");
            // The number passed pairs with the device named in each log line: 1 AX, 2 MC, 3 MX, 4
            // AQ, 5 Connex1.
            updater = new ResultEventUpdater(db, 1);
            break;
        case 8:
            log.info("using a result/event updater for a standalone MC event file");
            updater = new ResultEventUpdater(db, 2);
            break;
        case 9:
            log.info("using a result/event updater for a standalone MX event file");
            updater = new ResultEventUpdater(db, 3);
            break;
        case 10:
            log.info("using an AQ log updater");
            updater = new AQLogUpdater(db);
            break;
        case 11:
            log.info("using a result/event updater for a standalone AQ event file");
            updater = new ResultEventUpdater(db, 4);
            break;
        case 12:
            log.info("using an Connex1 log updater");
            updater = new COLogUpdater(db, "COD2F");
            break;
        case 13:
            log.info("using a result/event updater for a standalone Connex1 event file");
            updater = new ResultEventUpdater(db, 5);
            break;        
        case 15:
            log.info("using a result/event updater for a standalone bronco event file");
            updater = new BREventUpdater(db, false, true);
            break;        
        default:
            log.warn("unsupported file type for file: " + inputFile);
            break;

        }
        return updater;
    }

}
