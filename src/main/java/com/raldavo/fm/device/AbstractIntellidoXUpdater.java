/*
 * Extends the record importer to variable-length records that the subclass locates with findNext,
 * and to several files listed in fileList. init takes the Database singleton.
 * parseDataLogAndUpdateDatabase builds a one-file list when none is set, takes serialNumber from
 * each file name when it starts empty, streams each file through findNext, and commits per file.
 * Progress is measured from the total bytes of the records found.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractIntellidoXUpdater extends AbstractIXUpdater{

    /**
     * The total bytes of all records found so far. It is not reset between files, so currentNumber
     * keeps rising across the list.
     */
    private long  accumulatedSize;

    public abstract Map<String, String> parseLog(byte[] record) throws IOException, SQLException;

    @Override
    public void init(){
        try {
            // A failure is only logged, and db keeps its previous value.
            db  = Database.getInstance();
        } catch (Exception e) {
            log.error("Error: ", e);
        }
    }

    /**
     * Takes the text after the last dot and returns its first 17 characters. It throws if that
     * text is shorter than 17 characters.
     */
    private String extractSerialNumber(String fileName){
        String[] split = fileName.split("\\.");
        String filename1 = split[split.length-1];
        return filename1.substring(0, 17);

    }

    public void parseDataLogAndUpdateDatabase() throws FMApplicationException {
        BufferedInputStream bufferedInputStream = null;
        if (fileList ==null) {
            // The default file is fileName inside a subdirectory named by the device ID text.
            String outDir = Util.getApplicationProperties("python.output.directory")+"//"+ Devices.getText(Devices.ID);
            fileList = new ArrayList<>();
            fileList.add(outDir+"//"+fileName);
        }

        // The choice is made once before the loop, so every file, not only the first, takes its
        // serial number from its own name.
        boolean serialFromFile = serialNumber.equals("");
        for(String filePath :fileList) {


            try {

                File file = new File(filePath);
                // serialNumber must not be null. Without one, each file's name gives it; a name
                // shorter than 18 characters throws here and aborts all remaining files.
                if (serialFromFile) {
                    serialNumber = file.getName().substring(0, 18);
                }
                long length = file.length();
                maxNumber = (int) (length / recordSize);
                if (maxNumber == 0) {
                    // A file shorter than one record still gives the progress display a nonzero
                    // maximum.
                    maxNumber = 100;
                }
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                parseLogAndUpdateDatabase(bufferedInputStream);

                if (currentNumber > 0) {
                    try {
                        db.commit();
                    } catch (SQLException e) {
                        // Unlike the fixed-size reader, a failed commit here is only logged and
                        // processing goes on.
                        log.error("Error: ", e);
                    }
                }
                currentNumber = maxNumber;
            } catch (Exception e) {
                log.error("Error: ", e);

                // The first failing file stops every file after it.
                throw new FMApplicationException(ErrorKey);
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        log.error("Error: ", e);
                    }
                }

            }
        }

    }

    /**
     * Samethings as the super.parseLogAndUpdateDatabase(byte[] record), this is a more formal solution
     * to parse binary files from the new firmware
     * @param is
     * @throws IOException
     */
    public void  parseLogAndUpdateDatabase(InputStream is) throws IOException   {
        // The loop runs while the stream reports available bytes. Parse or insert failures are
        // logged and the record is still counted.
        while (is.available() > 0) {
            byte[] next = findNext(is);
            if (next != null) {
                try {
                    parseLogAndUpdateDatabase(next);
                } catch (Exception e) {
                    log.error(ErrorKey);
                }
                accumulatedSize += next.length;
                // For example, 300 bytes of records with a recordSize of 64 gives a currentNumber
                // of 4.
                currentNumber  = (int) (accumulatedSize / recordSize);
            }
        }

    }

    @Override
    public void postProcess() {

    }

    abstract protected byte[] findNext(InputStream is) throws IOException ;


    protected boolean isValidChecksum(byte realChecksum, byte[]byteArray){

        // XORs every byte and compares the result with the given checksum. For example, {0x01,
        // 0x02, 0x04} gives 0x07, and an empty array gives 0.
        byte expectedChecksum = 0;
        for (int i = 0 ; i < byteArray.length;i++) {
            expectedChecksum ^= byteArray[i];

        }
        return expectedChecksum == realChecksum;
    }

}
