/*
 * Imports a binary log file into a database table by reading fixed-size records, turning each one
 * into a column-to-value map through the subclass's parseLog, and inserting each map as a row.
 * process is the entry point: it runs init, then parseDataLogAndUpdateDatabase, then postProcess,
 * and reports the outcome through results, isWrong and message. A caller can poll currentNumber
 * and maxNumber for progress, and setCancel raises a flag that is checked before each record read.
 * recordSize, tableName, fileName, serialNumber, ErrorKey, log and db are not assigned in this
 * class, so subclasses or init must set them before processing.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public  abstract class AbstractIXUpdater  extends  LongExecutionProcess {
    /**
     * The count of records read so far. It jumps to maxNumber when the file is finished.
     */
    protected int currentNumber;

    /**
     * Stays at 100 until a file length has been measured.
     */
    protected int maxNumber = 100;

    protected boolean results;

    protected  boolean isCanceled;

    protected boolean isWrong;

    protected int recordSize;

    protected String tableName;

    protected Database db;

    protected Logger log;

    /**
     * Holds file paths for the multi-file reader in AbstractIntellidoXUpdater.
     */
    protected ArrayList<String> fileList;

    protected String fileName;

    protected String message = "";

    protected ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();

    protected  final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

    protected final ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();

    protected final ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();

    protected String serialNumber;

    /**
     * When null, the file path is built from the python.output.directory property, the serial
     * number and fileName.
     */
    private File file;

    /**
     * The message key used both for per-record error logging and for the FMApplicationException
     * that reports failure.
     */
    protected String ErrorKey;

    /**
     * the return value is the record currently being processed if 0 if the
     * reading isn't done yet
     */
    public int getCurrentNumber() {
        return currentNumber;
    }

    /**
     * Returns the maximum record number for the from the device.
     */
    public int getMaxNumber() {
        return maxNumber;
    }

    public boolean getResults() {
        return results;
    }

    /**
     * A map is appended only after its insert statement has returned without error.
     */
    protected List<Map<String, String>> insertedRecords = new ArrayList<Map<String, String>>();

    public void insertrows(Map<String, String> values) throws SQLException {
        insertrows(values, tableName);
    }

    /**
     * Column names come from the map's key order, and the same iteration fills row, so each
     * placeholder matches its value. For example, {a=1, b=2} becomes "insert into T(a,b) values
     * (?,?)" with parameters 1 and 2. The table and column names go into the SQL text; the values
     * are bound as string parameters.
     */
    public void insertrows(Map<String, String> values, String tableName) throws SQLException {
        // The connection from db is wrapped in a DataSource so JdbcTemplate can use it.
        final SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
        final JdbcTemplate template = new JdbcTemplate(singleDs);
        // A null map, which parseLog may return, inserts nothing.
        if (values == null) {
            return;
        }
        int size = values.size();
        final String[] row = new String[size];
        final StringBuffer buffer = new StringBuffer();
        buffer.append("insert into ");
        buffer.append(tableName);
        buffer.append("(");
        int i = 0;
        for (String column : values.keySet()) {
            buffer.append(column);
            row[i] = values.get(column);
            if (i < size - 1) {
                buffer.append(",");
            }
            i++;
        }
        buffer.append(") ");
        buffer.append("values (");
        for (int j = 0; j < size; j++) {
            buffer.append("?");
            if (j < size - 1) {
                buffer.append(",");
            }
        }
        buffer.append(")");
        try {
            template.update(buffer.toString(), new PreparedStatementSetter() {
                public void setValues(PreparedStatement ps) throws SQLException {
                    for (int j = 0; j < row.length; j++) {
                        ps.setString(j + 1, row[j]);
                    }
                }
            });
            insertedRecords.add(values);
        } catch (DataAccessException e) {
            // A root SQLException with error code -104 is ignored: the row is neither inserted nor
            // recorded. Any other SQL error code is logged and rethrown as a bare SQLException.
            // Other Spring access errors are swallowed.
            Throwable rootCause = e.getRootCause();
            if (rootCause instanceof SQLException) {
                int errorCode = ((SQLException)rootCause).getErrorCode();
                if (errorCode == -104) {

                } else {
                    log.error("Error: ", e);
                    throw new SQLException();
                }
            }
        }
        if (singleDs.shouldClose(db.getConnection())) {
            singleDs.destroy();
        }

    }

    /**
     * Returns true if the upload failed or has been cancelled before it was
     * finished, false otherwise
     *
     * @return Wrong flag
     */
    public boolean isWrong() {
        return this.isWrong;
    }

    /***
     * Set the file object and skip search on IntelliDox location
     * @param file
     *
     */
    public void setFile(File file) {
        this.file = file;
    }

    public String getNotes() {
        return "";
    }

    /**
     * Downloads the data log from python directory and sends the data to the data base
     * @throws FMApplicationException
     */
    public void parseDataLogAndUpdateDatabase() throws FMApplicationException {
        // A single buffer is reused for every record.
        byte[] record = new byte[recordSize];
        BufferedInputStream bufferedInputStream = null;
        try {
            if (file == null) {
                String outDir = Util.getApplicationProperties("python.output.directory");
                // Builds a path of the form outDir//<serial>_<fileName>.
                file = new File(outDir + "//" + serialNumber + "_" + fileName);
            }
            long length = file.length();
            // Integer division ignores a partial record at the end. For example, a 1000-byte file
            // with 64-byte records gives 15.
            maxNumber = (int) (length / recordSize);
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            // Reading stops at the first short read or when cancellation is requested, so trailing
            // bytes never reach parseLog.
            while (!isCanceled && bufferedInputStream.read(record) == recordSize) {
                try {
                    // A record that fails to parse or insert is logged and skipped, and
                    // currentNumber still advances past it.
                    parseLogAndUpdateDatabase(record);
                } catch (Exception e) {
                    log.error(ErrorKey);
                }
                currentNumber++;
            }
            if (isCanceled) {
                // A cancelled run is marked wrong, but the records read before the cancel are
                // still committed below.
                isWrong = true;
            }
            // A commit happens only if at least one record was read.
            if (currentNumber > 0) {
                try {
                    db.commit();
                } catch (SQLException e) {
                    log.error("Error: ", e);
                    throw e;
                }
            }
            currentNumber = maxNumber;
        } catch (Exception e) {
            log.error("Error: ", e);
            throw new FMApplicationException(ErrorKey);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    log.error("Error: ", e);
                }
            }
            // Only the device datalog database is shut down after parsing.
            if (db instanceof DeviceDatalogDatabaseImpl) {
                try {
                    db.cleanShutdown();
                } catch (SQLException e) {
                    log.error("Error: ", e);
                }
            }
        }
    }

    abstract public Map<String, String> parseLog(byte[] record) throws IOException, SQLException;

    public void postProcess() {

    }

    /**
     * Parse each data log line, and write them to the database
     * @param record
     * @throws SQLException
     * @throws IOException
     */
    public void parseLogAndUpdateDatabase(byte[] record) throws SQLException, IOException {
           // Both overloads parse a record and insert the resulting map. The map argument of the
           // second overload is not read.
           insertrows(parseLog(record));
    }

    public void parseLogAndUpdateDatabase(byte[] record, Map<String,String> slot1to4SensorTypes) throws SQLException, IOException {
        insertrows(parseLog(record));
    }

    abstract public void init();

    /**
     * downloads datalog from the intellidox and parse the data read.
     */
    public Object process() {
        // results is reset first, so a failed run returns false. On failure the user-facing
        // message names the serial number and isWrong is set.
        results = false;

        try {
            init();
            parseDataLogAndUpdateDatabase();
            postProcess();
            results = true;
        } catch (FMApplicationException e) {
            message = exceptionMessageResource.getMessage("IntelliDoXFiledownloadFailure",
                    new String[] {serialNumber});
            isWrong = true;
        }
        log.info("process finished!");
        return results;

    }

    @Override
    public void setCancel(boolean cancel){
        // Only sets the flag. The read loop sees it before its next record.
        this.isCanceled = cancel;


    }


    /**
     * Maps are inserted in list order. The first SQLException stops the rest.
     */
    public void insertrows(List<Map<String, String>>values) throws SQLException {
        for(Map<String, String> value:values){
            insertrows(value,tableName);
        }

    }
}
