/*
 * Reads a device datalog byte stream one record at a time. Each getRecord call peeks at the next
 * byte through a pushback stream. For a known type byte it builds the matching record object from
 * the stream, still positioned at that byte. Any other byte is consumed and the call yields null.
 * Runs of 0xFF bytes are counted across calls, and eight in a row set a flag that callers poll
 * through atEndOfDataMarker, while an O2 span value set beforehand is attached to each zero-gas
 * record.
 */
package com.raldavo.fm.device.communication.bwir.data;

import com.raldavo.fm.device.communication.bwir.data.datalog_records.COOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.DatalogRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.GasRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.H2SOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.LELOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.O2Options;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.PowerUp;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.Shutdown;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.StatusRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.UnitOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.ZeroGasRecord;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class DatalogParser {
    long maxBytesInStream = 0;
    /**
     * Counts 0xFF control bytes seen in a row across getRecord calls; any other control byte
     * resets it to zero.
     */
    int serialFFsRead = 0;
    boolean endOfDataMarkerRead = false;

    PushbackInputStream is;

    private UnsignedShort O2SpanGas = new UnsignedShort(0);

    public static final int numberOfFFsInEODMarker = 8;

    public DatalogParser(InputStream is) throws IOException {
        super();
        maxBytesInStream = is.available();
        this.is = new PushbackInputStream(is);
    }

    public boolean atEndOfDataMarker() {
        return endOfDataMarkerRead;
    }

    public DatalogRecord getRecord() throws IOException {
        DatalogRecord rec = null;

        // The byte is read and pushed straight back, so each record constructor below starts
        // reading at its own type byte. At end of stream read returns -1, which casts to the same
        // byte as 0xFF.
        byte controlByte = (byte) is.read();
        is.unread(controlByte);

        if (controlByte != (byte) 0xFF) {
            serialFFsRead = 0;
        }

        switch (controlByte) {
            case (byte) 0xFF:
                serialFFsRead++;
                // With a marker length of 8, the eighth consecutive 0xFF sets the flag, and later
                // 0xFF bytes keep it set.
                if (serialFFsRead >= numberOfFFsInEODMarker) {
                    endOfDataMarkerRead = true;
                }
                break;
            case 0x10:
                rec = new PowerUp(is);
                return rec;
            case 0x20:
                rec = new GasRecord(is);
                return rec;
            case 0x21:
                // The span object is passed by reference, so it must be given through setO2SpanGas
                // before this record is read.
                rec = new ZeroGasRecord(is);
                ((ZeroGasRecord) rec).setO2SpanGas(O2SpanGas);
                return rec;
            case 0x40:
                rec = new H2SOptions(is);
                return rec;
            case 0x41:
                rec = new COOptions(is);
                return rec;
            case 0x30:
                rec = new UnitOptions(is);
                return rec;
            case 0x42:
                rec = new O2Options(is);
                return rec;
            case 0x43:
                rec = new LELOptions(is);
                return rec;
            case 0x50:
                rec = new StatusRecord(is);
                return rec;
            case 0x11:
                rec = new Shutdown(is);
                return rec;
            default:
                break;
        }

        // Reached only for 0xFF and unrecognised bytes: consuming the peeked byte moves the stream
        // forward by one, so the next call looks at the following byte.
        byte discardable = (byte)is.read();

        // Skip over any incomplete or unrecognized record type
        return null;
    }

    public static void main(String[] argv) throws Exception {
        FileInputStream fis = new FileInputStream(argv[0]);
        PushbackInputStream is = new PushbackInputStream(fis);
        DatalogParser parser = new DatalogParser(is);

        // Stops while one byte is still available rather than at zero.
        while (is.available() > 1) {
            DatalogRecord rec = parser.getRecord();
            if (rec != null)
                System.out.println(rec.toCSVString());
        }
    }

    public void setO2SpanGas(UnsignedShort spanGas) {
        O2SpanGas = spanGas;
    }

}
