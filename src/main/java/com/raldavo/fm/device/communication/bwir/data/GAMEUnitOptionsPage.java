/*
 * Holds a unit options page read from a device stream in a fixed binary layout, and writes a few
 * of its fields back. The constructor parses at once: readObject reads every field in layout
 * order, skips reserved gaps and closes the stream, so a page can only be built from a stream used
 * for nothing else. writeObject emits the CRC from getStructCRC, then hardware version, firmware
 * version bytes and serial number, in an order unlike the read layout. Setters replace stored
 * fields, and setSerialNumber normalises its input to exactly sixteen bytes.
 */
package com.raldavo.fm.device.communication.bwir.data;

import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sun.security.util.HexDumpEncoder;

public class GAMEUnitOptionsPage
{
	public static final int SERIAL_NUMBER_BYTES = 16;
	public static final int USER_SCREEN_LINE_BYTES = 25;
	public static final int FIRMWARE_VERSION_BYTES = 6;
	/**
	 * Filled from the first two bytes of the page; writeObject replaces it with whatever
	 * getStructCRC returns.
	 */
	private byte[] structCRC = new byte[2];
	private HexDumpEncoder hexdumper = new HexDumpEncoder();
	
	private byte[] userScreenTopLine = new byte[USER_SCREEN_LINE_BYTES]; 
    private byte[] userScreenBottomLine = new byte[USER_SCREEN_LINE_BYTES]; 
    private UnsignedShort language = new UnsignedShort();
    private UnsignedShort loggingInterval = new UnsignedShort();
    private UnsignedShort confidenceInterval = new UnsignedShort();
    private UnsignedShort unitOptions = new UnsignedShort();
    private UnsignedShort factoryOptions = new UnsignedShort();
    private UnsignedShort hardwareVersion = new UnsignedShort();
    private byte[] serialNumber = new byte[SERIAL_NUMBER_BYTES];
    private UnsignedShort irTimeoutTime = new UnsignedShort();
    private SignedShort temp0 = new SignedShort();
    private SignedShort temp1 = new SignedShort();
    private SignedShort temp2 = new SignedShort();
    private SignedShort temp3 = new SignedShort();
	private UnsignedShort batteryLimitBar3_Temp0 = new UnsignedShort();
    private UnsignedShort batteryLimitBar2_Temp0 = new UnsignedShort();
    private UnsignedShort batteryLimitBar1_Temp0 = new UnsignedShort();
    private UnsignedShort batteryLimitBar0_Temp0 = new UnsignedShort();
    private UnsignedShort batteryLimitBar3_Temp1 = new UnsignedShort();
    private UnsignedShort batteryLimitBar2_Temp1 = new UnsignedShort();
    private UnsignedShort batteryLimitBar1_Temp1 = new UnsignedShort();
    private UnsignedShort batteryLimitBar0_Temp1 = new UnsignedShort();
    private UnsignedShort batteryLimitBar3_Temp2 = new UnsignedShort();
    private UnsignedShort batteryLimitBar2_Temp2 = new UnsignedShort();
    private UnsignedShort batteryLimitBar1_Temp2 = new UnsignedShort();
    private UnsignedShort batteryLimitBar0_Temp2 = new UnsignedShort();
    private UnsignedShort batteryLimitBar3_Temp3 = new UnsignedShort();
    private UnsignedShort batteryLimitBar2_Temp3 = new UnsignedShort();
    private UnsignedShort batteryLimitBar1_Temp3 = new UnsignedShort();
    private UnsignedShort batteryLimitBar0_Temp3 = new UnsignedShort();
    private UnsignedShort killDate = new UnsignedShort();
    private UnsignedShort logSafetySync = new UnsignedShort();
    private UnsignedShort pumpDuty = new UnsignedShort();
	private UnsignedLong virginStatus = new UnsignedLong();
	private UnsignedLong factoryIrStatus = new UnsignedLong();
	private byte[] firmwareVersion = new byte[FIRMWARE_VERSION_BYTES];
    private UnsignedShort avTestFlags = new UnsignedShort();
	private byte[] logPointers = new byte[16];
    private UnsignedShort lastLocation = new UnsignedShort();
    private UnsignedShort internalFlags = new UnsignedShort();

    public GAMEUnitOptionsPage(InputStream s)
    {
      readObject(s);
    }
    
    /**
     * Reads exactly buf.length single bytes; at end of stream read returns -1, which is stored as
     * 0xFF, so a short stream fills the rest with 0xFF instead of throwing.
     */
    private void readBytes(InputStream s, byte[] buf) throws IOException
    {
        for (int i = 0; i < buf.length; i++)
          buf[i] = (byte)s.read();
    }
    
    /**
     * True when any bit of flag is also set in factoryOptions, e.g. factoryOptions 0x0006 with
     * flag 0x0004 masks to 4, true; with flag 0x0001 it masks to 0, false.
     */
    public boolean checkBitFlag(int flag)
    {
      return (factoryOptions.intValue() & flag) > 0;
    }

	/**
	 * Each call consumes bytes in order, so moving or resizing one read shifts every field after
	 * it. The byte arrays before language cover 2 CRC, 4 skipped and 25 plus 25 screen bytes, 56
	 * in all. Any failure, including from close, is rethrown as an unchecked RuntimeException.
	 */
	public void readObject(InputStream s) {
        UnsignedShort us = new UnsignedShort();

        try {
    		readBytes(s, structCRC);
            readBytes(s, new byte[4]);

            readBytes(s, userScreenTopLine);
            readBytes(s, userScreenBottomLine);

            language.fromDeviceBytes(s);
            loggingInterval.fromDeviceBytes(s);
            confidenceInterval.fromDeviceBytes(s);
            unitOptions.fromDeviceBytes(s);
            
            // Reserved gap of 32 bytes between unit options and factory options.
            readBytes(s, new byte[32]);
            factoryOptions.fromDeviceBytes(s);
            hardwareVersion.fromDeviceBytes(s);
            readBytes(s,serialNumber);
            
            irTimeoutTime.fromDeviceBytes(s);

            temp0.fromDeviceBytes(s);
            temp1.fromDeviceBytes(s);
            temp2.fromDeviceBytes(s);
            temp3.fromDeviceBytes(s);

            batteryLimitBar3_Temp0.fromDeviceBytes(s);
            batteryLimitBar2_Temp0.fromDeviceBytes(s);
            batteryLimitBar1_Temp0.fromDeviceBytes(s);
            batteryLimitBar0_Temp0.fromDeviceBytes(s);

            batteryLimitBar3_Temp1.fromDeviceBytes(s);
            batteryLimitBar2_Temp1.fromDeviceBytes(s);
            batteryLimitBar1_Temp1.fromDeviceBytes(s);
            batteryLimitBar0_Temp1.fromDeviceBytes(s);

            batteryLimitBar3_Temp2.fromDeviceBytes(s);
            batteryLimitBar2_Temp2.fromDeviceBytes(s);
            batteryLimitBar1_Temp2.fromDeviceBytes(s);
            batteryLimitBar0_Temp2.fromDeviceBytes(s);

            batteryLimitBar3_Temp3.fromDeviceBytes(s);
            batteryLimitBar2_Temp3.fromDeviceBytes(s);
            batteryLimitBar1_Temp3.fromDeviceBytes(s);
            batteryLimitBar0_Temp3.fromDeviceBytes(s);

            killDate.fromDeviceBytes(s);
            logSafetySync.fromDeviceBytes(s);
            pumpDuty.fromDeviceBytes(s);
            // Reserved gap of 48 bytes before the two status longs.
            readBytes(s, new byte[48]);
            
            virginStatus.fromDeviceBytes(s);
            factoryIrStatus.fromDeviceBytes(s);
            readBytes(s, firmwareVersion);
            avTestFlags.fromDeviceBytes(s);
            readBytes(s, logPointers);
            lastLocation.fromDeviceBytes(s);
            internalFlags.fromDeviceBytes(s);
            // Unlike readBytes, this single read may return fewer than 16 bytes, and its count is
            // not checked.
            s.read( new byte[16] ); 

            // Closes the caller's stream, so it cannot be read further after the constructor
            // returns.
            s.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	public void writeObject(OutputStream s) {
        UnsignedShort us = new UnsignedShort();

        try {
        	// getStructCRC returns an empty array, so no CRC bytes are written and any value from
        	// readObject or setStructCRC is replaced.
        	structCRC = getStructCRC();
        	s.write(structCRC);
        	
            hardwareVersion.toDeviceBytes(s);
            
            // Writes firmwareVersion.length bytes: six when read from a device, but any length
            // after setFirmwareVersion.
            for (int i = 0; i < firmwareVersion.length; i++) {
            	s.write(firmwareVersion[i]);
            }
            
            for (int i = 0; i < serialNumber.length; i++) {
            	s.write(serialNumber[i]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	public String toString() {
		String retval = "";
		return retval;
	}

    /**
     * Takes effect only until the next writeObject, which overwrites this field.
     */
    public void setStructCRC(byte[] structCRC) {
        this.structCRC = structCRC;
    }

	/**
	 * Returns the stored array itself, so changes made by the caller alter what writeObject
	 * writes.
	 */
	public byte[] getFirmwareVersion() {
		return firmwareVersion;
	}

	public UnsignedShort getHardwareVersion() {
		return hardwareVersion;
	}

	public UnsignedShort getFactoryOptions() {
		return factoryOptions;
	}

	public void setFactoryOptions(UnsignedShort factoryOptions) {
		this.factoryOptions = factoryOptions;
	}

	public void setFirmwareVersion(byte[] firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setHardwareVersion(UnsignedShort hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * Always builds a 16-byte array: input bytes are copied up to 16, longer input is cut off and
	 * shorter input padded with spaces (0x20). For example, a 3-byte input gives those 3 bytes
	 * followed by 13 spaces, and a zero byte anywhere also becomes a space.
	 */
	public void setSerialNumber(byte[] serialNumber) {
        byte[] newBytes = new byte[SERIAL_NUMBER_BYTES];
        for (int i = 0; i < SERIAL_NUMBER_BYTES; i++)
          if (i < serialNumber.length)
            newBytes[i] = serialNumber[i];
          else
            newBytes[i] = 0x20;
        
//  Replace NUL bytes with spaces so the text is not truncated.

        for (int i = 0; i < SERIAL_NUMBER_BYTES; i++)
          if (newBytes[i] == 0)
        	  newBytes[i] = 0x20;

        // Stores the new copy, so the caller's array is never shared with this page.
        this.serialNumber = newBytes;
	}

	public byte[] getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Returns a new empty array on every call.
	 */
	public byte[] getStructCRC() {
		return new byte[0];
	}
}
