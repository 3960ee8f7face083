package com.raldavo.fm.io;

import au.com.bytecode.opencsv.CSVReader;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.FMStringUtil;

import java.io.IOException;
import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class provides methods to read comma separated value files into a
 * data model.
 */
public class CSVFileViewer {
    private Reader reader;
    private int rowNumber;
    public static final int maxLines = 20000;
    private static Logger log = Logger.getLogger(CSVFileViewer.class);

    /**
     * Create CSV viewer.
     * 
     * @param input
     *            Where the CSV comes from.
     * @param rowNumber
     *            first row number to read from input.
     */
    public CSVFileViewer(Reader input, int rowNumber) {
        reader = input;
        this.rowNumber = rowNumber;
    }

    /**
     * Extract all data from input into model
     * 
     * @throws FMApplicationException
     */
    public ArrayList<String[]> extractDataModel() throws FMApplicationException {
        ArrayList<String[]> dataModel = new ArrayList<String[]>();
        NumberFormat nf = NumberFormat.getInstance();
        CSVReader readerCsv = null;

        try {
            // determine if we do get numbers with ',' or '.' as decimal
            // separator character
            Number number = nf.parse("2,3");
            // A locale that uses ',' for grouping parses "2,3" as 23, so ',' can be the field
            // delimiter. Where ',' is the decimal mark the result is 2.3, and ';' is used so
            // decimal numbers stay in one field.
            if (number.doubleValue() > 10) {
                readerCsv = new CSVReader(reader, ',');
            } else {
                readerCsv = new CSVReader(reader, ';');
            }
        } catch (ParseException e1) {
            log.error(e1.getStackTrace());
        }
        int lineNumber = 0;
        try {
            String[] recordStr;
            while ((recordStr = readerCsv.readNext()) != null) {
                // read lines from the specified starting line #
                lineNumber++;
                // rowNumber is 1-based and counts every input line. Earlier lines are read and
                // dropped, and a value of 1 or less keeps all lines.
                if (lineNumber >= this.rowNumber) {
                    // trim whitespace and strip surrounding double quotes
                    for (int i = 0; i < recordStr.length; i++) {
                        recordStr[i] = recordStr[i].trim();
                        recordStr[i] = FMStringUtil.stripQuotes(recordStr[i]);                      
                    }   
                    dataModel.add(recordStr);
                    // exit from while loop if maximum lines exceeded
                    if (lineNumber > maxLines) {
                        break;
                    }
                }
            }
        } catch (IOException ioex) {
            // Rows read before the failure are still returned.
            log.error("Could not read CSV file", ioex);
        } finally {
            try {
                if (readerCsv != null) {
                    readerCsv.close();
                }
            } catch (IOException e) {
                log.error("can not close reader");
            }

        }

        return dataModel;
    }

}
