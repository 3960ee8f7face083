/*
 * Holds one device factory-options page as typed fields and converts it to and from a fixed byte
 * layout on streams. readObject fills the fields in a fixed order from an InputStream. writeObject
 * sends the same order to an OutputStream, but first writes a CRC from getStructCRC, which
 * serializes every field after the CRC into memory and checksums those bytes. The three sequences
 * must keep the same order and sizes, or a round trip shifts fields and the CRC stops matching the
 * bytes. The factoryOptions word also serves as a bit set that the flag getters and setters test
 * and rewrite. Most accessors hand out and store the field objects themselves.
 */
package com.raldavo.fm.device.communication.bwir.data;

import com.raldavo.fm.device.communication.bwir.data.primitives.SignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import sun.security.util.HexDumpEncoder;

public class FactoryOptionsPage {

    /**
     * Log4j logger; within this class only getStructCRC uses it, to record an IOException raised
     * while it serializes fields for the CRC.
     */
    Logger log = Logger.getLogger("FactoryOptionsPage");

    /**
     * Fixed length of the serial field. The initial array and the padding target in
     * setSerialNumber both use it, so the serial always reads and writes this many bytes.
     */
    public static final int SERIAL_NUMBER_BYTES = 16;
    /**
     * Within this class it only sizes the initial firmwareVersion array.
     */
    public static final int FIRMWARE_VERSION_BYTES = 4;

    /**
     * Single-bit masks into the factoryOptions word, from bit 0 (value 1) up to bit 8 (value 256).
     * Each is a distinct power of two, so checkBitFlag and setDataBitFlag touch exactly one bit
     * per call. The two logger bits and the four sensor bits mean disabled when set, which is why
     * the logger setters pass the inverse of their argument.
     */
    private static final int DLOG_DISABLE_BIT = 1;
    private static final int ELOG_DISABLE_BIT = 2;
    private static final int H2S_SENSOR_DISABLE_BIT = 4;
    private static final int CO_SENSOR_DISABLE_BIT = 8;
    private static final int O2_SENSOR_DISABLE_BIT = 16;
    private static final int LEL_SENSOR_DISABLE_BIT = 32;
    private static final int IR_STEALTH_2_LED = 64;
    /**
     * Bit 7; setBeepErrors sets it for true and clears it for false.
     */
    private static final int UNUSED_BEEP_ERRORS = 128;
    /**
     * Bit 8; getShowBamError reads it, and setShowWDTError writes this same bit.
     */
    private static final int SHOW_BAM_ERROR = 256;

    /**
     * The two bytes at the head of the page. writeObject replaces them with getStructCRC's result
     * before writing, so a value read from a stream or set here lasts only until the next write.
     */
    private byte[] structCRC = new byte[2];
    private UnsignedShort hardwareVersion = new UnsignedShort();
    /**
     * Its current length decides how many bytes readObject reads and writeObject writes.
     * It starts at FIRMWARE_VERSION_BYTES, but nothing enforces that length.
     */
    private byte[] firmwareVersion = new byte[FIRMWARE_VERSION_BYTES];
    /**
     * Always exactly SERIAL_NUMBER_BYTES long, since it starts at that size and setSerialNumber
     * always builds a fresh array of that size.
     */
    private byte[] serialNumber = new byte[SERIAL_NUMBER_BYTES];
    /**
     * Fifteen battery values in three groups of five, with the suffixes Frozen, Cold and Normal.
     * Their declaration order matches the stream order in readObject, writeObject and
     * getStructCRC.
     */
    private UnsignedShort BatteryFullFrozen = new UnsignedShort();
    private UnsignedShort BatteryHalfFrozen = new UnsignedShort();
    private UnsignedShort BatteryLowFrozen = new UnsignedShort();
    private UnsignedShort BatteryEmptyFrozen = new UnsignedShort();
    private UnsignedShort BatteryStartupFrozen = new UnsignedShort();
    private UnsignedShort BatteryFullCold = new UnsignedShort();
    private UnsignedShort BatteryHalfCold = new UnsignedShort();
    private UnsignedShort BatteryLowCold = new UnsignedShort();
    private UnsignedShort BatteryEmptyCold = new UnsignedShort();
    private UnsignedShort BatteryStartupCold = new UnsignedShort();
    private UnsignedShort BatteryFullNormal = new UnsignedShort();
    private UnsignedShort BatteryHalfNormal = new UnsignedShort();
    private UnsignedShort BatteryLowNormal = new UnsignedShort();
    private UnsignedShort BatteryEmptyNormal = new UnsignedShort();
    private UnsignedShort BatteryStartupNormal = new UnsignedShort();
    /**
     * Filler blocks hold the byte positions of the fields that follow them. Their contents are
     * read into these arrays and written back unchanged, so whatever bytes the stream carried
     * survive a round trip and are covered by the CRC.
     */
    private byte[] structFiller1 = new byte[2]; // Not used
    private UnsignedShort adcRange = new UnsignedShort();
    /**
     * Placeholder words are still read, written and checksummed in place; dropping one would shift
     * every later field by its size.
     */
    private UnsignedShort usDummy1 = new UnsignedShort();
    private UnsignedShort adcO2 = new UnsignedShort();
    private UnsignedShort usDummy2 = new UnsignedShort();
    private UnsignedShort lelMax = new UnsignedShort();
    private UnsignedShort usDummy3 = new UnsignedShort();
    private UnsignedShort kickTimeH2S = new UnsignedShort();
    private UnsignedShort kickTimeCO = new UnsignedShort();
    private UnsignedShort lelMin = new UnsignedShort();
    /**
     * Two filler blocks of 14 and 20 bytes that sit back to back in the stream.
     */
    private byte[] structFiller2 = new byte[14]; // Not used
    private byte[] structFiller3 = new byte[20]; // Not used
    private SignedShort lelEnrichmentCutoff = new SignedShort();
    private SignedShort dummy = new SignedShort();
    private UnsignedShort o2LimitForLel = new UnsignedShort();
    private SignedShort o2Recovery = new SignedShort();
    private SignedShort lelSlope = new SignedShort();
    /**
     * Package-private, unlike most fields, so other classes in this package can reach this array
     * directly.
     */
    byte[] structFiller4 = new byte[10]; // Not used
    private UnsignedLong coWeakCountsPerPPM = new UnsignedLong();
    private UnsignedLong h2sWeakCountsPerPPM = new UnsignedLong();
    private UnsignedLong o2WeakAirCounts = new UnsignedLong();
    private UnsignedLong lelWeakPowerPerPlel = new UnsignedLong();
    private UnsignedShort validZeroRange = new UnsignedShort();
    private UnsignedShort adcSlack = new UnsignedShort();
    private UnsignedShort validLelZero = new UnsignedShort();
    private UnsignedShort lelGain = new UnsignedShort();
    byte[] structFiller5 = new byte[4]; // Not used
    private UnsignedLong h2sResistor = new UnsignedLong();
    private UnsignedLong coResistor = new UnsignedLong();
    private UnsignedShort o2Gain = new UnsignedShort();
    private UnsignedShort minLelSensitivity = new UnsignedShort();
    private UnsignedShort minCOSensitivity = new UnsignedShort();
    private UnsignedShort minH2SSensitivity = new UnsignedShort();
    byte[] structFiller6 = new byte[4]; // Not used
    private SignedLong h2sCoefficient1 = new SignedLong();
    private SignedLong h2sCoefficient2 = new SignedLong();
    private SignedLong h2sCoefficient3 = new SignedLong();
    private SignedLong coCoefficient1 = new SignedLong();
    private SignedLong coCoefficient2 = new SignedLong();
    private SignedLong coCoefficient3 = new SignedLong();
    private SignedLong o2Coefficient1 = new SignedLong();
    private SignedLong o2Coefficient2 = new SignedLong();
    private SignedLong o2Coefficient3 = new SignedLong();
    private SignedLong lelCoefficient1 = new SignedLong();
    private SignedLong lelCoefficient2 = new SignedLong();
    private SignedLong lelCoefficient3 = new SignedLong();
    private SignedShort offset = new SignedShort();
    private UnsignedShort dummy2 = new UnsignedShort();
    private SignedShort h2sZero1 = new SignedShort();
    private SignedShort h2sZero2 = new SignedShort();
    private SignedShort coZero1 = new SignedShort();
    private SignedShort coZero2 = new SignedShort();
    private SignedShort lelZero1 = new SignedShort();
    private SignedShort lelZero2 = new SignedShort();
    /**
     * Bit set behind the flag accessors. setDataBitFlag replaces this object with a new
     * UnsignedShort instead of changing it, so a reference taken earlier from getFactoryOptions no
     * longer reflects the page after any flag setter runs.
     */
    private UnsignedShort factoryOptions = new UnsignedShort();
    private UnsignedShort irTimeout = new UnsignedShort();
    private UnsignedShort eventLogSize = new UnsignedShort();
    private UnsignedShort lastDFlashPage = new UnsignedShort();
    private byte[] structFiller7 = new byte[16]; // Not used

    private HexDumpEncoder hexdumper = new HexDumpEncoder();

    /**
     * Builds the page straight from a stream through readObject. On success the stream is closed,
     * and any read failure comes out of the constructor as a RuntimeException.
     */
    public FactoryOptionsPage(InputStream s) {
        readObject(s);
    }

    /**
     * Leaves every field at its declared initial value: byte arrays zero-filled at their declared
     * sizes, and each numeric wrapper from its no-argument constructor.
     */
    public FactoryOptionsPage() {
    }

    /**
     * Reads one byte at a time. If the stream ends before buf is full, an IOException is thrown
     * instead of storing the -1 end marker as data.
     */
    private void readBytes(InputStream s, byte[] buf) throws IOException {
        for (int i = 0; i < buf.length; i++) {
            // read() returns 0..255 for a byte and -1 only at end of stream, so the sign test is
            // enough to detect a short stream.
            int b = s.read();
            if (b < 0) {
                throw new IOException("Unexpected end of stream");
            }
            // The cast keeps the low eight bits, so 200 from read() is stored as -56; writing the
            // byte back restores 200.
            buf[i] = (byte) b;
        }
    }

    /**
     * Masks the options word with flag and tests for a nonzero result. For example, a word of 65
     * (64 + 1) with flag 64 gives 64, which is true, and with flag 2 gives 0, which is false. A
     * mask with several bits returns true when any one of them is set.
     */
    public boolean checkBitFlag(int flag) {
        return (factoryOptions.intValue() & flag) > 0;
    }

    /**
     * Sets or clears dataBitValue in a copy of the options word, then stores the result as a new
     * UnsignedShort. To clear a bit it XORs only when the bit is already set, because XOR on a
     * clear bit would set it. For example, with a word of 5, clearing 4 finds 5&4 = 4 and so gives
     * 5^4 = 1, while clearing 2 finds 5&2 = 0 and leaves 5. Setting uses OR, so setting an already
     * set bit changes nothing.
     */
    private void setDataBitFlag(boolean value, int dataBitValue) {
        int newFlags = factoryOptions.intValue();
        if (value) {
            newFlags |= dataBitValue;
        } else {
            if ((newFlags & dataBitValue) > 0) {
                newFlags = newFlags ^ dataBitValue;
            }
        }
        factoryOptions = new UnsignedShort(newFlags);
    }

    /**
     * Fills the page from s in the layout that writeObject and getStructCRC produce, starting with
     * the CRC bytes, which are kept as read and not recomputed here. Byte arrays are filled to
     * their current lengths, and each wrapper field reads itself with fromDeviceBytes. Fields are
     * overwritten as they are read, so a failure partway leaves the earlier fields new and the
     * later ones old. Every exception, including a short stream, is rethrown wrapped in a
     * RuntimeException.
     */
    public void readObject(InputStream s) {
        UnsignedShort usTmp = new UnsignedShort();

        try {
            // The CRC comes first in the stream but is not among the bytes that getStructCRC
            // covers.
            readBytes(s, structCRC);
            hardwareVersion.fromDeviceBytes(s);
            // Any length other than FIRMWARE_VERSION_BYTES set earlier moves every following field
            // to a different stream position.
            readBytes(s, firmwareVersion);
            readBytes(s, serialNumber);
            BatteryFullFrozen.fromDeviceBytes(s);
            BatteryHalfFrozen.fromDeviceBytes(s);
            BatteryLowFrozen.fromDeviceBytes(s);
            BatteryEmptyFrozen.fromDeviceBytes(s);
            BatteryStartupFrozen.fromDeviceBytes(s);
            BatteryFullCold.fromDeviceBytes(s);
            BatteryHalfCold.fromDeviceBytes(s);
            BatteryLowCold.fromDeviceBytes(s);
            BatteryEmptyCold.fromDeviceBytes(s);
            BatteryStartupCold.fromDeviceBytes(s);
            BatteryFullNormal.fromDeviceBytes(s);
            BatteryHalfNormal.fromDeviceBytes(s);
            BatteryLowNormal.fromDeviceBytes(s);
            BatteryEmptyNormal.fromDeviceBytes(s);
            BatteryStartupNormal.fromDeviceBytes(s);
            // Filler reads overwrite the arrays' previous contents, so the next writeObject echoes
            // these exact bytes.
            readBytes(s, structFiller1); // Not used
            adcRange.fromDeviceBytes(s);
            usDummy1.fromDeviceBytes(s);
            adcO2.fromDeviceBytes(s);
            usDummy2.fromDeviceBytes(s);
            lelMax.fromDeviceBytes(s);
            usDummy3.fromDeviceBytes(s);
            kickTimeH2S.fromDeviceBytes(s);
            kickTimeCO.fromDeviceBytes(s);
            lelMin.fromDeviceBytes(s);
            readBytes(s, structFiller2); // Not used
            readBytes(s, structFiller3); // Not used
            lelEnrichmentCutoff.fromDeviceBytes(s);
            dummy.fromDeviceBytes(s);
            o2LimitForLel.fromDeviceBytes(s);
            o2Recovery.fromDeviceBytes(s);
            lelSlope.fromDeviceBytes(s);
            readBytes(s, structFiller4); // Not used
            coWeakCountsPerPPM.fromDeviceBytes(s);
            h2sWeakCountsPerPPM.fromDeviceBytes(s);
            o2WeakAirCounts.fromDeviceBytes(s);
            lelWeakPowerPerPlel.fromDeviceBytes(s);
            validZeroRange.fromDeviceBytes(s);
            adcSlack.fromDeviceBytes(s);
            validLelZero.fromDeviceBytes(s);
            lelGain.fromDeviceBytes(s);
            readBytes(s, structFiller5); // Not used
            h2sResistor.fromDeviceBytes(s);
            coResistor.fromDeviceBytes(s);
            o2Gain.fromDeviceBytes(s);
            minLelSensitivity.fromDeviceBytes(s);
            minCOSensitivity.fromDeviceBytes(s);
            minH2SSensitivity.fromDeviceBytes(s);
            readBytes(s, structFiller6); // Not used
            h2sCoefficient1.fromDeviceBytes(s);
            h2sCoefficient2.fromDeviceBytes(s);
            h2sCoefficient3.fromDeviceBytes(s);
            coCoefficient1.fromDeviceBytes(s);
            coCoefficient2.fromDeviceBytes(s);
            coCoefficient3.fromDeviceBytes(s);
            o2Coefficient1.fromDeviceBytes(s);
            o2Coefficient2.fromDeviceBytes(s);
            o2Coefficient3.fromDeviceBytes(s);
            lelCoefficient1.fromDeviceBytes(s);
            lelCoefficient2.fromDeviceBytes(s);
            lelCoefficient3.fromDeviceBytes(s);
            offset.fromDeviceBytes(s);
            dummy2.fromDeviceBytes(s);
            h2sZero1.fromDeviceBytes(s);
            h2sZero2.fromDeviceBytes(s);
            coZero1.fromDeviceBytes(s);
            coZero2.fromDeviceBytes(s);
            lelZero1.fromDeviceBytes(s);
            lelZero2.fromDeviceBytes(s);
            // The word read here is what the flag getters test afterwards.
            factoryOptions.fromDeviceBytes(s);
            irTimeout.fromDeviceBytes(s);
            eventLogSize.fromDeviceBytes(s);
            lastDFlashPage.fromDeviceBytes(s);
            readBytes(s, structFiller7); // Not used

            // Reached only after the last field has been read. When a read throws, control skips
            // this line and the stream is not closed here.
            s.close();
        } catch (Exception e) {
            // Wrapping turns checked IOExceptions into unchecked ones, so callers of readObject
            // and of the stream constructor need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes the page to s in the order that readObject consumes it. The CRC is recomputed
     * from the current fields first and also saved into structCRC, so the checksum that leads the
     * output is computed over the same field sequence that follows it. The stream is neither
     * flushed nor closed here. Failures are rethrown as RuntimeException, and any bytes already
     * written stay in s.
     */
    public void writeObject(OutputStream s) {
        UnsignedShort usTmp = new UnsignedShort();

        try {
            // Must run before any field is written, because the CRC heads the stream.
            structCRC = getStructCRC();
            s.write(structCRC);
            hardwareVersion.toDeviceBytes(s);
            // write(int) sends only the low eight bits, so each byte goes out unchanged. The
            // result is the same as writing the whole array, which is what getStructCRC does.
            for (int i = 0; i < firmwareVersion.length; i++) {
                s.write(firmwareVersion[i]);
            }
            for (int i = 0; i < serialNumber.length; i++) {
                s.write(serialNumber[i]);
            }
            BatteryFullFrozen.toDeviceBytes(s);
            BatteryHalfFrozen.toDeviceBytes(s);
            BatteryLowFrozen.toDeviceBytes(s);
            BatteryEmptyFrozen.toDeviceBytes(s);
            BatteryStartupFrozen.toDeviceBytes(s);
            BatteryFullCold.toDeviceBytes(s);
            BatteryHalfCold.toDeviceBytes(s);
            BatteryLowCold.toDeviceBytes(s);
            BatteryEmptyCold.toDeviceBytes(s);
            BatteryStartupCold.toDeviceBytes(s);
            BatteryFullNormal.toDeviceBytes(s);
            BatteryHalfNormal.toDeviceBytes(s);
            BatteryLowNormal.toDeviceBytes(s);
            BatteryEmptyNormal.toDeviceBytes(s);
            BatteryStartupNormal.toDeviceBytes(s);
            // Filler arrays go out exactly as stored, which is whatever the last readObject placed
            // in them or zeros for a fresh page.
            s.write(structFiller1); // Not used
            adcRange.toDeviceBytes(s);
            usDummy1.toDeviceBytes(s);
            adcO2.toDeviceBytes(s);
            usDummy2.toDeviceBytes(s);
            lelMax.toDeviceBytes(s);
            usDummy3.toDeviceBytes(s);
            kickTimeH2S.toDeviceBytes(s);
            kickTimeCO.toDeviceBytes(s);
            lelMin.toDeviceBytes(s);
            s.write(structFiller2); // Not used
            s.write(structFiller3); // Not used
            lelEnrichmentCutoff.toDeviceBytes(s);
            dummy.toDeviceBytes(s);
            o2LimitForLel.toDeviceBytes(s);
            o2Recovery.toDeviceBytes(s);
            lelSlope.toDeviceBytes(s);
            s.write(structFiller4); // Not used
            coWeakCountsPerPPM.toDeviceBytes(s);
            h2sWeakCountsPerPPM.toDeviceBytes(s);
            o2WeakAirCounts.toDeviceBytes(s);
            lelWeakPowerPerPlel.toDeviceBytes(s);
            validZeroRange.toDeviceBytes(s);
            adcSlack.toDeviceBytes(s);
            validLelZero.toDeviceBytes(s);
            lelGain.toDeviceBytes(s);
            s.write(structFiller5); // Not used
            h2sResistor.toDeviceBytes(s);
            coResistor.toDeviceBytes(s);
            o2Gain.toDeviceBytes(s);
            minLelSensitivity.toDeviceBytes(s);
            minCOSensitivity.toDeviceBytes(s);
            minH2SSensitivity.toDeviceBytes(s);
            s.write(structFiller6); // Not used
            h2sCoefficient1.toDeviceBytes(s);
            h2sCoefficient2.toDeviceBytes(s);
            h2sCoefficient3.toDeviceBytes(s);
            coCoefficient1.toDeviceBytes(s);
            coCoefficient2.toDeviceBytes(s);
            coCoefficient3.toDeviceBytes(s);
            o2Coefficient1.toDeviceBytes(s);
            o2Coefficient2.toDeviceBytes(s);
            o2Coefficient3.toDeviceBytes(s);
            lelCoefficient1.toDeviceBytes(s);
            lelCoefficient2.toDeviceBytes(s);
            lelCoefficient3.toDeviceBytes(s);
            offset.toDeviceBytes(s);
            dummy2.toDeviceBytes(s);
            h2sZero1.toDeviceBytes(s);
            h2sZero2.toDeviceBytes(s);
            coZero1.toDeviceBytes(s);
            coZero2.toDeviceBytes(s);
            lelZero1.toDeviceBytes(s);
            lelZero2.toDeviceBytes(s);
            // The options word goes out with whatever bits the flag setters last stored.
            factoryOptions.toDeviceBytes(s);
            irTimeout.toDeviceBytes(s);
            eventLogSize.toDeviceBytes(s);
            lastDFlashPage.toDeviceBytes(s);
            s.write(structFiller7); // Not used
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces two lines joined by a newline: a row of field names, then a row of values, each
     * value followed by a comma. Only the battery values, the serial number and the hardware
     * version appear. The serial bytes are decoded with the platform default charset, so the
     * padding spaces added by setSerialNumber show up in the text.
     */
    @Override
    public String toString() {
        String headers = "";
        String data = "";
        headers += "BatteryFullFrozen,"; data += String.valueOf(BatteryFullFrozen) + ",";
        headers += "BatteryHalfFrozen,"; data += String.valueOf(BatteryHalfFrozen) + ",";
        headers += "BatteryLowFrozen,"; data += String.valueOf(BatteryLowFrozen) + ",";
        headers += "BatteryEmptyFrozen,"; data += String.valueOf(BatteryEmptyFrozen) + ",";
        headers += "BatteryStartupFrozen,"; data += String.valueOf(BatteryStartupFrozen) + ",";
        headers += "BatteryFullCold,"; data += String.valueOf(BatteryFullCold) + ",";
        headers += "BatteryHalfCold,"; data += String.valueOf(BatteryHalfCold) + ",";
        headers += "BatteryLowCold,"; data += String.valueOf(BatteryLowCold) + ",";
        headers += "BatteryEmptyCold,"; data += String.valueOf(BatteryEmptyCold) + ",";
        headers += "BatteryStartupCold,"; data += String.valueOf(BatteryStartupCold) + ",";
        headers += "BatteryFullNormal,"; data += String.valueOf(BatteryFullNormal) + ",";
        headers += "BatteryHalfNormal,"; data += String.valueOf(BatteryHalfNormal) + ",";
        headers += "BatteryLowNormal,"; data += String.valueOf(BatteryLowNormal) + ",";
        headers += "BatteryEmptyNormal,"; data += String.valueOf(BatteryEmptyNormal) + ",";
        headers += "BatteryStartupNormal,"; data += String.valueOf(BatteryStartupNormal) + ",";

        headers += "serialNumber,"; data += new String(serialNumber) + ",";
        headers += "hardwareVersion"; data += String.valueOf(hardwareVersion) + ",";

        return (headers + "\n" + data);
    }

    /**
     * Getters and setters like these return and store the wrapper objects themselves, not copies.
     * A caller that changes a returned object therefore changes the page and what writeObject
     * sends.
     */
    public UnsignedShort getAdcO2() {
        return adcO2;
    }

    public void setAdcO2(UnsignedShort adcO2) {
        this.adcO2 = adcO2;
    }

    public UnsignedShort getAdcRange() {
        return adcRange;
    }

    public void setAdcRange(UnsignedShort adcRange) {
        this.adcRange = adcRange;
    }


    public SignedShort getCoZero1() {
        return coZero1;
    }

    public void setCoZero1(SignedShort coZero1) {
        this.coZero1 = coZero1;
    }

    public SignedShort getCoZero2() {
        return coZero2;
    }

    public void setCoZero2(SignedShort coZero2) {
        this.coZero2 = coZero2;
    }

    public SignedShort getH2sZero1() {
        return h2sZero1;
    }

    public void setH2sZero1(SignedShort zero1) {
        h2sZero1 = zero1;
    }

    public SignedShort getH2sZero2() {
        return h2sZero2;
    }

    public void setH2sZero2(SignedShort zero2) {
        h2sZero2 = zero2;
    }

    public UnsignedShort getLastDFlashPage() {
        return lastDFlashPage;
    }

    public void setLastDFlashPage(UnsignedShort lastDFlashPage) {
        this.lastDFlashPage = lastDFlashPage;
    }

    public UnsignedShort getLelGain() {
        return lelGain;
    }

    public void setLelGain(UnsignedShort lelGain) {
        this.lelGain = lelGain;
    }

    public UnsignedShort getLelMax() {
        return lelMax;
    }

    public void setLelMax(UnsignedShort lelMax) {
        this.lelMax = lelMax;
    }

    public UnsignedShort getLelMin() {
        return lelMin;
    }

    public void setLelMin(UnsignedShort lelMin) {
        this.lelMin = lelMin;
    }

    public SignedShort getLelSlope() {
        return lelSlope;
    }

    public void setLelSlope(SignedShort lelSlope) {
        this.lelSlope = lelSlope;
    }

    public SignedShort getLelZero1() {
        return lelZero1;
    }

    public void setLelZero1(SignedShort lelZero1) {
        this.lelZero1 = lelZero1;
    }

    public SignedShort getLelZero2() {
        return lelZero2;
    }

    public void setLelZero2(SignedShort lelZero2) {
        this.lelZero2 = lelZero2;
    }

    public SignedShort getO2Recovery() {
        return o2Recovery;
    }

    public void setO2Recovery(SignedShort recovery) {
        o2Recovery = recovery;
    }

    public UnsignedShort getValidLelZero() {
        return validLelZero;
    }

    public void setValidLelZero(UnsignedShort validLelZero) {
        this.validLelZero = validLelZero;
    }

    /**
     * Stores the array as given; writeObject replaces it with a recomputed CRC before writing.
     */
    public void setStructCRC(byte[] structCRC) {
        this.structCRC = structCRC;
    }

    /**
     * The battery getters return the live field objects, so changes made through them reach
     * writeObject and the CRC.
     */
    public UnsignedShort getBatteryEmptyCold() {
        return BatteryEmptyCold;
    }

    public UnsignedShort getBatteryEmptyFrozen() {
        return BatteryEmptyFrozen;
    }

    public UnsignedShort getBatteryEmptyNormal() {
        return BatteryEmptyNormal;
    }

    public UnsignedShort getBatteryFullCold() {
        return BatteryFullCold;
    }

    public UnsignedShort getBatteryFullFrozen() {
        return BatteryFullFrozen;
    }

    public UnsignedShort getBatteryFullNormal() {
        return BatteryFullNormal;
    }

    public UnsignedShort getBatteryHalfCold() {
        return BatteryHalfCold;
    }

    public UnsignedShort getBatteryHalfFrozen() {
        return BatteryHalfFrozen;
    }

    public UnsignedShort getBatteryHalfNormal() {
        return BatteryHalfNormal;
    }

    public UnsignedShort getBatteryLowCold() {
        return BatteryLowCold;
    }

    public UnsignedShort getBatteryLowFrozen() {
        return BatteryLowFrozen;
    }

    public UnsignedShort getBatteryLowNormal() {
        return BatteryLowNormal;
    }

    public UnsignedShort getBatteryStartupCold() {
        return BatteryStartupCold;
    }

    public UnsignedShort getBatteryStartupFrozen() {
        return BatteryStartupFrozen;
    }

    public UnsignedShort getBatteryStartupNormal() {
        return BatteryStartupNormal;
    }

    /**
     * Returns the internal array itself, so writing into it changes what writeObject and
     * getStructCRC emit.
     */
    public byte[] getFirmwareVersion() {
        return firmwareVersion;
    }

    public UnsignedShort getHardwareVersion() {
        return hardwareVersion;
    }

    public UnsignedShort getAdcSlack() {
        return adcSlack;
    }

    public void setAdcSlack(UnsignedShort adcSlack) {
        this.adcSlack = adcSlack;
    }

    public UnsignedLong getCoWeakCountsPerPPM() {
        return coWeakCountsPerPPM;
    }

    public void setCoWeakCountsPerPPM(UnsignedLong coWeakCountsPerPPM) {
        this.coWeakCountsPerPPM = coWeakCountsPerPPM;
    }

    /**
     * The object returned here is replaced, not updated, by any flag setter, so fetch it again
     * after changing flags.
     */
    public UnsignedShort getFactoryOptions() {
        return factoryOptions;
    }

    /**
     * Replaces the whole word, so every flag getter at once reflects the bits of the new object.
     */
    public void setFactoryOptions(UnsignedShort factoryOptions) {
        this.factoryOptions = factoryOptions;
    }

    /**
     * Reports the raw disable bit: true means bit 0 is set, the opposite sense of the argument to
     * setDataLoggerEnabled.
     */
    public boolean getDataLoggerDisable() { return checkBitFlag(DLOG_DISABLE_BIT); }

    public boolean getIRStealth2LEDs() { return checkBitFlag(IR_STEALTH_2_LED); }

    public boolean getShowBamError() { return checkBitFlag(SHOW_BAM_ERROR); }

    public boolean getEventLoggerDisable() { return checkBitFlag(ELOG_DISABLE_BIT); }

    /**
     * Inverts its argument because the bit marks disabling. For example,
     * setDataLoggerEnabled(true) clears bit 0, and getDataLoggerDisable then returns false.
     */
    public void setDataLoggerEnabled(boolean enabled) { setDataBitFlag(!enabled, DLOG_DISABLE_BIT); }

    public void setIRStealth2LEDs(boolean enabled) { setDataBitFlag(enabled, IR_STEALTH_2_LED); }

    /**
     * Passes enabled straight through: true sets bit 7 and false clears it.
     */
    public void setBeepErrors(boolean enabled) { setDataBitFlag(enabled, UNUSED_BEEP_ERRORS); }

    /**
     * Writes bit 8, which getShowBamError reads back.
     */
    public void setShowWDTError(boolean enabled) { setDataBitFlag(enabled, SHOW_BAM_ERROR); }

    /**
     * Inverts its argument like setDataLoggerEnabled, but for bit 1, which getEventLoggerDisable
     * reads.
     */
    public void setEventLoggerEnabled(boolean enabled) { setDataBitFlag(!enabled, ELOG_DISABLE_BIT); }

    public UnsignedLong getH2sWeakCountsPerPPM() {
        return h2sWeakCountsPerPPM;
    }

    public void setH2sWeakCountsPerPPM(UnsignedLong weakCountsPerPPM) {
        h2sWeakCountsPerPPM = weakCountsPerPPM;
    }

    public UnsignedShort getIrTimeout() {
        return irTimeout;
    }

    public void setIrTimeout(UnsignedShort irTimeout) {
        this.irTimeout = irTimeout;
    }


    public UnsignedShort getKickTimeCO() {
        return kickTimeCO;
    }

    public void setKickTimeCO(UnsignedShort kickTimeCO) {
        this.kickTimeCO = kickTimeCO;
    }

    public UnsignedShort getKickTimeH2S() {
        return kickTimeH2S;
    }

    public void setKickTimeH2S(UnsignedShort kickTimeH2S) {
        this.kickTimeH2S = kickTimeH2S;
    }

    public SignedShort getLelEnrichmentCutoff() {
        return lelEnrichmentCutoff;
    }

    public void setLelEnrichmentCutoff(SignedShort lelEnrichmentCutoff) {
        this.lelEnrichmentCutoff = lelEnrichmentCutoff;
    }

    public UnsignedLong getLelWeakPowerPerPlel() {
        return lelWeakPowerPerPlel;
    }

    public void setLelWeakPowerPerPlel(UnsignedLong lelWeakPowerPerPlel) {
        this.lelWeakPowerPerPlel = lelWeakPowerPerPlel;
    }

    public UnsignedShort getO2LimitForLel() {
        return o2LimitForLel;
    }

    public void setO2LimitForLel(UnsignedShort limitForLel) {
        o2LimitForLel = limitForLel;
    }

    public UnsignedLong getO2WeakAirCounts() {
        return o2WeakAirCounts;
    }

    public void setO2WeakAirCounts(UnsignedLong weakAirCounts) {
        o2WeakAirCounts = weakAirCounts;
    }

    public SignedShort getOffset() {
        return offset;
    }

    public void setOffset(SignedShort offset) {
        this.offset = offset;
    }

    public UnsignedShort getValidZeroRange() {
        return validZeroRange;
    }

    public void setValidZeroRange(UnsignedShort validZeroRange) {
        this.validZeroRange = validZeroRange;
    }

    /**
     * The battery setters swap in the caller's object; later writes serialize that object, and
     * later reads fill it in place.
     */
    public void setBatteryEmptyCold(UnsignedShort batteryEmptyCold) {
        BatteryEmptyCold = batteryEmptyCold;
    }

    public void setBatteryEmptyFrozen(UnsignedShort batteryEmptyFrozen) {
        BatteryEmptyFrozen = batteryEmptyFrozen;
    }

    public void setBatteryEmptyNormal(UnsignedShort batteryEmptyNormal) {
        BatteryEmptyNormal = batteryEmptyNormal;
    }

    public void setBatteryFullCold(UnsignedShort batteryFullCold) {
        BatteryFullCold = batteryFullCold;
    }

    public void setBatteryFullFrozen(UnsignedShort batteryFullFrozen) {
        BatteryFullFrozen = batteryFullFrozen;
    }

    public void setBatteryFullNormal(UnsignedShort batteryFullNormal) {
        BatteryFullNormal = batteryFullNormal;
    }

    public void setBatteryHalfCold(UnsignedShort batteryHalfCold) {
        BatteryHalfCold = batteryHalfCold;
    }

    public void setBatteryHalfFrozen(UnsignedShort batteryHalfFrozen) {
        BatteryHalfFrozen = batteryHalfFrozen;
    }

    public void setBatteryHalfNormal(UnsignedShort batteryHalfNormal) {
        BatteryHalfNormal = batteryHalfNormal;
    }

    public void setBatteryLowCold(UnsignedShort batteryLowCold) {
        BatteryLowCold = batteryLowCold;
    }

    public void setBatteryLowFrozen(UnsignedShort batteryLowFrozen) {
        BatteryLowFrozen = batteryLowFrozen;
    }

    public void setBatteryLowNormal(UnsignedShort batteryLowNormal) {
        BatteryLowNormal = batteryLowNormal;
    }

    public void setBatteryStartupCold(UnsignedShort batteryStartupCold) {
        BatteryStartupCold = batteryStartupCold;
    }

    public void setBatteryStartupFrozen(UnsignedShort batteryStartupFrozen) {
        BatteryStartupFrozen = batteryStartupFrozen;
    }

    public void setBatteryStartupNormal(UnsignedShort batteryStartupNormal) {
        BatteryStartupNormal = batteryStartupNormal;
    }

    /**
     * Keeps a reference to the caller's array, so changes the caller makes to it later also change
     * the page.
     */
    public void setFirmwareVersion(byte[] firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(UnsignedShort hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Copies into a new array of exactly SERIAL_NUMBER_BYTES, cutting longer input and padding
     * shorter input with spaces, then turns every zero byte into a space. For example, {'A', 0,
     * 'B'} becomes 'A', ' ', 'B' followed by 13 spaces, and a 20-byte input keeps only its first
     * 16 bytes. A null argument throws NullPointerException at the length check. Because the array
     * is fresh, the page does not share the caller's array.
     */
    public void setSerialNumber(byte[] serialNumber) {
        byte[] newBytes = new byte[SERIAL_NUMBER_BYTES];
        for (int i = 0; i < SERIAL_NUMBER_BYTES; i++) {
            if (i < serialNumber.length) {
                newBytes[i] = serialNumber[i];
            } else {
                newBytes[i] = ' ';
            }
        }
        // Runs after padding so that zeros taken from the input are replaced too; a
        // zero-terminated input, for example, has its terminator turned into a space.
        for (int i = 0; i < SERIAL_NUMBER_BYTES; i++) {
            if (newBytes[i] == 0) {
                newBytes[i] = ' ';
            }
        }
        this.serialNumber = newBytes;
    }

    public UnsignedShort getEventLogSize() {
        return eventLogSize;
    }

    public void setEventLogSize(UnsignedShort eventLogSize) {
        this.eventLogSize = eventLogSize;
    }

    /**
     * Returns the internal array, so changes made to it reach writeObject without passing through
     * the padding in setSerialNumber.
     */
    public byte[] getSerialNumber() {
        return serialNumber;
    }

    /**
     * Serializes every field after the CRC, in writeObject's order, into an in-memory buffer and
     * returns CalcCRC16.getLittleEndianCRCBytes over those bytes, unwrapped with array(). An
     * IOException is logged rather than thrown, and the CRC is then taken over whatever was
     * buffered before the failure. Any change to field order or sizes in readObject or writeObject
     * has to be repeated here.
     */
    public byte[] getStructCRC() {
        ByteArrayOutputStream s = new ByteArrayOutputStream();

        try {
            hardwareVersion.toDeviceBytes(s);
            // Writes the whole array at its current length, which gives the same bytes as the
            // per-byte loop in writeObject.
            s.write(firmwareVersion);
            s.write(serialNumber);
            BatteryFullFrozen.toDeviceBytes(s);
            BatteryHalfFrozen.toDeviceBytes(s);
            BatteryLowFrozen.toDeviceBytes(s);
            BatteryEmptyFrozen.toDeviceBytes(s);
            BatteryStartupFrozen.toDeviceBytes(s);
            BatteryFullCold.toDeviceBytes(s);
            BatteryHalfCold.toDeviceBytes(s);
            BatteryLowCold.toDeviceBytes(s);
            BatteryEmptyCold.toDeviceBytes(s);
            BatteryStartupCold.toDeviceBytes(s);
            BatteryFullNormal.toDeviceBytes(s);
            BatteryHalfNormal.toDeviceBytes(s);
            BatteryLowNormal.toDeviceBytes(s);
            BatteryEmptyNormal.toDeviceBytes(s);
            BatteryStartupNormal.toDeviceBytes(s);
            s.write(structFiller1); // Not used
            adcRange.toDeviceBytes(s);
            usDummy1.toDeviceBytes(s);
            adcO2.toDeviceBytes(s);
            usDummy2.toDeviceBytes(s);
            lelMax.toDeviceBytes(s);
            usDummy3.toDeviceBytes(s);
            kickTimeH2S.toDeviceBytes(s);
            kickTimeCO.toDeviceBytes(s);
            lelMin.toDeviceBytes(s);
            s.write(structFiller2); // Not used
            s.write(structFiller3); // Not used
            lelEnrichmentCutoff.toDeviceBytes(s);
            dummy.toDeviceBytes(s);
            o2LimitForLel.toDeviceBytes(s);
            o2Recovery.toDeviceBytes(s);
            lelSlope.toDeviceBytes(s);
            s.write(structFiller4); // Not used
            coWeakCountsPerPPM.toDeviceBytes(s);
            h2sWeakCountsPerPPM.toDeviceBytes(s);
            o2WeakAirCounts.toDeviceBytes(s);
            lelWeakPowerPerPlel.toDeviceBytes(s);
            validZeroRange.toDeviceBytes(s);
            adcSlack.toDeviceBytes(s);
            validLelZero.toDeviceBytes(s);
            lelGain.toDeviceBytes(s);
            s.write(structFiller5); // Not used
            h2sResistor.toDeviceBytes(s);
            coResistor.toDeviceBytes(s);
            o2Gain.toDeviceBytes(s);
            minLelSensitivity.toDeviceBytes(s);
            minCOSensitivity.toDeviceBytes(s);
            minH2SSensitivity.toDeviceBytes(s);
            s.write(structFiller6); // Not used
            h2sCoefficient1.toDeviceBytes(s);
            h2sCoefficient2.toDeviceBytes(s);
            h2sCoefficient3.toDeviceBytes(s);
            coCoefficient1.toDeviceBytes(s);
            coCoefficient2.toDeviceBytes(s);
            coCoefficient3.toDeviceBytes(s);
            o2Coefficient1.toDeviceBytes(s);
            o2Coefficient2.toDeviceBytes(s);
            o2Coefficient3.toDeviceBytes(s);
            lelCoefficient1.toDeviceBytes(s);
            lelCoefficient2.toDeviceBytes(s);
            lelCoefficient3.toDeviceBytes(s);
            offset.toDeviceBytes(s);
            dummy2.toDeviceBytes(s);
            h2sZero1.toDeviceBytes(s);
            h2sZero2.toDeviceBytes(s);
            coZero1.toDeviceBytes(s);
            coZero2.toDeviceBytes(s);
            lelZero1.toDeviceBytes(s);
            lelZero2.toDeviceBytes(s);
            factoryOptions.toDeviceBytes(s);
            irTimeout.toDeviceBytes(s);
            eventLogSize.toDeviceBytes(s);
            lastDFlashPage.toDeviceBytes(s);
            s.write(structFiller7); // Not used
        } catch (IOException e) {
            log.error("Error: ", e);
        }
        // The checksum covers exactly the bytes from hardwareVersion through structFiller7, the
        // same bytes that writeObject sends after the CRC.
        return CalcCRC16.getLittleEndianCRCBytes(s.toByteArray()).array();
    }

    /**
     * The coefficient accessors share the same objects with callers; a setter's argument becomes
     * the object that is serialized.
     */
    public SignedLong getCoCoefficient1() {
        return coCoefficient1;
    }

    public void setCoCoefficient1(SignedLong coCoefficient1) {
        this.coCoefficient1 = coCoefficient1;
    }

    public SignedLong getCoCoefficient2() {
        return coCoefficient2;
    }

    public void setCoCoefficient2(SignedLong coCoefficient2) {
        this.coCoefficient2 = coCoefficient2;
    }

    public SignedLong getCoCoefficient3() {
        return coCoefficient3;
    }

    public void setCoCoefficient3(SignedLong coCoefficient3) {
        this.coCoefficient3 = coCoefficient3;
    }

    public SignedLong getH2sCoefficient1() {
        return h2sCoefficient1;
    }

    public void setH2sCoefficient1(SignedLong coefficient1) {
        h2sCoefficient1 = coefficient1;
    }

    public SignedLong getH2sCoefficient2() {
        return h2sCoefficient2;
    }

    public void setH2sCoefficient2(SignedLong coefficient2) {
        h2sCoefficient2 = coefficient2;
    }

    public SignedLong getH2sCoefficient3() {
        return h2sCoefficient3;
    }

    public void setH2sCoefficient3(SignedLong coefficient3) {
        h2sCoefficient3 = coefficient3;
    }

    public SignedLong getLelCoefficient1() {
        return lelCoefficient1;
    }

    public void setLelCoefficient1(SignedLong lelCoefficient1) {
        this.lelCoefficient1 = lelCoefficient1;
    }

    public SignedLong getLelCoefficient2() {
        return lelCoefficient2;
    }

    public void setLelCoefficient2(SignedLong lelCoefficient2) {
        this.lelCoefficient2 = lelCoefficient2;
    }

    public SignedLong getLelCoefficient3() {
        return lelCoefficient3;
    }

    public void setLelCoefficient3(SignedLong lelCoefficient3) {
        this.lelCoefficient3 = lelCoefficient3;
    }

    public SignedLong getO2Coefficient1() {
        return o2Coefficient1;
    }

    public void setO2Coefficient1(SignedLong coefficient1) {
        o2Coefficient1 = coefficient1;
    }

    public SignedLong getO2Coefficient2() {
        return o2Coefficient2;
    }

    public void setO2Coefficient2(SignedLong coefficient2) {
        o2Coefficient2 = coefficient2;
    }

    public SignedLong getO2Coefficient3() {
        return o2Coefficient3;
    }

    public void setO2Coefficient3(SignedLong coefficient3) {
        o2Coefficient3 = coefficient3;
    }

    /**
     * True when the matching disable bit is set. Unlike the logger setters, the sensor setters
     * take the disable value directly, so setH2SFactoryDisable(true) makes this return true.
     */
    public boolean getH2SFactoryDisable() {
        return checkBitFlag(H2S_SENSOR_DISABLE_BIT);
    }

    public boolean getCOFactoryDisable() {
        return checkBitFlag(CO_SENSOR_DISABLE_BIT);
    }

    public boolean getO2FactoryDisable() {
        return checkBitFlag(O2_SENSOR_DISABLE_BIT);
    }

    public boolean getLELFactoryDisable() {
        return checkBitFlag(LEL_SENSOR_DISABLE_BIT);
    }

    /**
     * Passes value straight through: true sets bit 2 and false clears it, with no inversion.
     */
    public void setH2SFactoryDisable(boolean value) {
        setDataBitFlag(value, H2S_SENSOR_DISABLE_BIT);
    }

    public void setCOFactoryDisable(boolean value) {
        setDataBitFlag(value, CO_SENSOR_DISABLE_BIT);
    }

    public void setO2FactoryDisable(boolean value) {
        setDataBitFlag(value, O2_SENSOR_DISABLE_BIT);
    }

    public void setLELFactoryDisable(boolean value) {
        setDataBitFlag(value, LEL_SENSOR_DISABLE_BIT);
    }

    /**
     * Returns the live field object; the page serializes whatever state it holds at the time of
     * the call.
     */
    public UnsignedLong getCoResistor() {
        return coResistor;
    }

    public void setCoResistor(UnsignedLong coResistor) {
        this.coResistor = coResistor;
    }

    public UnsignedLong getH2sResistor() {
        return h2sResistor;
    }

    public void setH2sResistor(UnsignedLong resistor) {
        h2sResistor = resistor;
    }

    public UnsignedShort getMinCOSensitivity() {
        return minCOSensitivity;
    }

    public void setMinCOSensitivity(UnsignedShort minCOSensitivity) {
        this.minCOSensitivity = minCOSensitivity;
    }

    public UnsignedShort getMinH2SSensitivity() {
        return minH2SSensitivity;
    }

    public void setMinH2SSensitivity(UnsignedShort minH2SSensitivity) {
        this.minH2SSensitivity = minH2SSensitivity;
    }

    public UnsignedShort getMinLelSensitivity() {
        return minLelSensitivity;
    }

    public void setMinLelSensitivity(UnsignedShort minLelSensitivity) {
        this.minLelSensitivity = minLelSensitivity;
    }

    public UnsignedShort getO2Gain() {
        return o2Gain;
    }

    /**
     * Stores the caller's object as the field, so changes the caller makes to it later are
     * serialized.
     */
    public void setO2Gain(UnsignedShort gain) {
        o2Gain = gain;
    }
}
