/*
 * Models one device configuration page: it reads the page's fields from a byte stream in a fixed
 * order, lets callers change them, and writes them back in the same order with a freshly computed
 * CRC in front. The layout is a 2-byte CRC, a filler short, an 80-byte startup string, 114 filler
 * bytes, scroll speed and repeat bytes, two 25-byte scroll messages, five unsigned shorts and a
 * final unsigned long of option flags. readObject, getStructCRC and writeObject each walk this
 * order, so a layout change must be made in all three. Boolean options are single bits in
 * unitOptionsFlags, while the language is a separate short.
 */
package com.raldavo.fm.device.communication.bwir.data;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class UnitDataPage implements Serializable {

	/**
	 * Byte position within unitOptionsFlags that holds the confidence beep interval; UnsignedLong
	 * decides how the position maps to bits.
	 */
	private static final int CONFIDENCEBEEPINTVLPOSITION = 1;

	private static final long serialVersionUID = 1L;
	Logger log = Logger.getLogger("UnitDataPage");
	private static final int STARTUP_STRING_LEN = 80;
	private static final int FILLER_BYTES_LEN = 114;
	public static final int USER_MESSAGE_LEN = 25;
	/**
	 * Bit masks that the is methods test against the low 32 bits of unitOptionsFlags, and that
	 * setDataBitFlag sets or clears.
	 */
	public static final int CONFIDENCE = 0x0001;
	public static final int FORCE_CAL = 0x0002;
	public static final int FORCE_BUMP = 0x0004;
	public static final int CAL_LOCK = 0x0008;
	public static final int LOW_ALARM_ACK = 0x0010;
	public static final int LATCH_ALARMS = 0x0020;
	public static final int SAFE = 0x0040;
	public static final int STEALTH = 0x0080;
	public static final int IR_STEALTH = 0x0100;
	public static final int INTELLIFLASH = 0x0200;

	/**
	 * Values accepted by setLang; any other number falls back to LANG_EN.
	 */
	public static final int LANG_EN = 0;
	public static final int LANG_FR = 1;
	public static final int LANG_GR = 2;
	public static final int LANG_ES = 3;
	public static final int LANG_PR = 4;

	private static final long DOCK_UPDATE_DEFAULT = 0;

	/* ICD Code */
	/*
	 * Conti.bwir9n::DATA_PAGE_COMPOSITE { LITTLE_ENDIAN 1 unsigned short CRC 1
	 * unsigned short dummy BYTE startup_string[80] // User String @ Startup BYTE
	 * dummy_bytes[114] UNSIGNED_CHAR UserScrollMsgSpeed UNSIGNED_CHAR
	 * UserScrollMsgRepeat BYTE UserScrollMessageTOP[25] BYTE
	 * UserScrollMessageBOTTOM[25] UNSIGNED_SHORT LELByVolConversion
	 * UNSIGNED_SHORT DockFlags UNSIGNED_SHORT DockUpdate UNSIGNED_SHORT UI_Lang
	 * UNSIGNED_SHORT DatalogInterval UNSIGNED_LONG BW_Options }
	 */

	private byte[] structCRC = new byte[2];
	private UnsignedShort dummy; /* 1 unsigned short dummy */
	private byte[] startupString = new byte[STARTUP_STRING_LEN]; // User String @ Startup
	private byte[] dummy2 = new byte[FILLER_BYTES_LEN];
	private byte userScrollSpeed; /* UNSIGNED_CHAR UserScrollMsgSpeed */
	private byte userScrollRepeat; /* UNSIGNED_CHAR UserScrollMsgRepeat */
	private byte[] userScrollMessageTop = new byte[USER_MESSAGE_LEN]; /* BYTE UserScrollMessageTOP[25] */
	private byte[] userScrollMessageBottom = new byte[USER_MESSAGE_LEN]; /* BYTE UserScrollMessageBOTTOM[25] */
	private UnsignedShort lelByVolConversion;
	private UnsignedShort dockFlags;
	private UnsignedShort dockUpdate;
	private UnsignedShort language;
	private UnsignedShort datalogInterval;
	private UnsignedLong unitOptionsFlags;

	public void writeByteArray(OutputStream os, byte[] arr) throws IOException {
		for (int i = 0; i < arr.length; i++) {
			os.write(arr[i]);
		}
	}

	/**
	 * Writes every field after the CRC into memory, in the same order as writeObject, and returns
	 * CalcCRC16's little-endian CRC of those bytes. It ignores the stored structCRC, and every
	 * field must be loaded before it is called.
	 */
	public ByteBuffer getStructCRC() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			dummy.toDeviceBytes(os);
			writeByteArray(os, startupString);
			writeByteArray(os, dummy2);
			os.write(userScrollSpeed);
			os.write(userScrollRepeat);
			writeByteArray(os, userScrollMessageTop);
			writeByteArray(os, userScrollMessageBottom);
			lelByVolConversion.toDeviceBytes(os);
			dockFlags.toDeviceBytes(os);
			dockUpdate.toDeviceBytes(os);
			language.toDeviceBytes(os);
			datalogInterval.toDeviceBytes(os);
			unitOptionsFlags.toDeviceBytes(os);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return CalcCRC16.getLittleEndianCRCBytes(os.toByteArray());

	}

	public UnsignedShort getDatalogInterval() {
		return this.datalogInterval;
	}

	public void setDatalogInterval(UnsignedShort datalogInterval) {
		this.datalogInterval = datalogInterval;
	}

	/**
	 * A null stream skips reading, which leaves the UnsignedShort and UnsignedLong fields null.
	 * The flag accessors, getStructCRC and writeObject therefore need readObject to run first.
	 */
	public UnitDataPage(InputStream s) {
		if (s != null) {
			readObject(s);
		}

	}

	public UnitDataPage () {
		this(null);
	}

	/**
	 * Setting ORs the mask in, and clearing XORs it out only when the bit is set, so clearing
	 * twice does no harm. For example, flags 0x0048 cleared of CAL_LOCK become 0x0040, and a
	 * second clear leaves 0x0040. The result replaces unitOptionsFlags with a new object.
	 */
	private void setDataBitFlag(boolean value, int dataBitValue) {
		long newFlags = this.unitOptionsFlags.longValue();
		if (value) {
			newFlags = newFlags | dataBitValue;
		} else {
			if ((this.unitOptionsFlags.intValue() & dataBitValue) > 0) {
				newFlags ^= dataBitValue;
			}
		}
		this.unitOptionsFlags = new UnsignedLong(newFlags);
	}

	/**
	 * Goes through UnsignedLong's byte accessor at CONFIDENCEBEEPINTVLPOSITION instead of
	 * setDataBitFlag. getConfidenceBeepInterval reads the same position back.
	 */
	public void setConfidenceBeepInterval(int value) {
		this.unitOptionsFlags.putByteAtPosition(CONFIDENCEBEEPINTVLPOSITION, value);
	}

	public int getConfidenceBeepInterval() {
		return this.unitOptionsFlags.getValueAtPosition(CONFIDENCEBEEPINTVLPOSITION);
	}

	public boolean isCal_lock() {
		return (this.unitOptionsFlags.intValue() & CAL_LOCK) > 0;
	}

	public void setCal_lock(boolean cal_lock) {
		setDataBitFlag(cal_lock, CAL_LOCK);
	}

	public boolean isConfidence() {
		return (this.unitOptionsFlags.intValue() & CONFIDENCE) > 0;
	}

	public boolean isIntelliFlash() {
		return (this.unitOptionsFlags.intValue() & INTELLIFLASH) > 0;
	}

	public void setConfidence(boolean confidence) {
		setDataBitFlag(confidence, CONFIDENCE);
	}

	public void setIntelliFlash(boolean enabled) {
		setDataBitFlag(enabled, INTELLIFLASH);
	}

	public boolean isForce_cal() {
		return (this.unitOptionsFlags.intValue() & FORCE_CAL) > 0;
	}

	public void setForce_cal(boolean force_cal) {
		setDataBitFlag(force_cal, FORCE_CAL);
	}

	public boolean isForce_bump() {
		return (this.unitOptionsFlags.intValue() & FORCE_BUMP) > 0;
	}

	public void setForce_bump(boolean force_bump) {

		setDataBitFlag(force_bump, FORCE_BUMP);
	}

	public boolean isLow_alarm_ack() {
		return (this.unitOptionsFlags.intValue() & LOW_ALARM_ACK) > 0;
	}

	public void setLow_alarm_ack(boolean Low_alarm_ack) {
		setDataBitFlag(Low_alarm_ack, LOW_ALARM_ACK);
	}

	public boolean isIr_stealth() {
		return (this.unitOptionsFlags.intValue() & IR_STEALTH) > 0;
	}

	public void setIr_stealth(boolean ir_stealth) {
		setDataBitFlag(ir_stealth, IR_STEALTH);
	}

	/**
	 * For example, setLang(3) stores LANG_ES, while setLang(7) or setLang(-1) stores LANG_EN.
	 */
	public void setLang(int guiLanguage) {
		switch (guiLanguage) {
		case LANG_EN:
			this.language = new UnsignedShort(LANG_EN);
			break;
		case LANG_FR:
			this.language = new UnsignedShort(LANG_FR);
			break;

		case LANG_GR:
			this.language = new UnsignedShort(LANG_GR);
			break;

		case LANG_ES:
			this.language = new UnsignedShort(LANG_ES);
			break;

		case LANG_PR:
			this.language = new UnsignedShort(LANG_PR);
			break;

		default:
			this.language = new UnsignedShort(LANG_EN);
			break;
		}
	}

	public boolean isLang_en() {
		return this.language.intValue() == LANG_EN;
	}

	public int getLanguage() {
		return this.language.intValue();
	}

	public boolean isLang_fr() {
		return this.language.intValue() == LANG_FR;
	}

	public boolean isLang_es() {
		return this.language.intValue() == LANG_ES;
	}

	public boolean isLang_gr() {
		return this.language.intValue() == LANG_GR;
	}

	public boolean isLang_pr() {
		return this.language.intValue() == LANG_PR;
	}

	public boolean isLatch_alarms() {
		return (this.unitOptionsFlags.intValue() & LATCH_ALARMS) > 0;
	}

	public void setLatch_alarms(boolean latch_alarms) {
		setDataBitFlag(latch_alarms, LATCH_ALARMS);
	}

	public boolean isSafe() {
		return (this.unitOptionsFlags.intValue() & SAFE) > 0;
	}

	public void setSafe(boolean safe) {
		setDataBitFlag(safe, SAFE);
	}

	public boolean isStealth() {
		return (this.unitOptionsFlags.intValue() & STEALTH) > 0;
	}

	public void setStealth(boolean stealth) {
		setDataBitFlag(stealth, STEALTH);
	}

	public UnsignedShort getDockFlags() {
		return dockFlags;
	}

	public void setDockFlags(UnsignedShort dockFlags) {
		this.dockFlags = dockFlags;
	}

	public UnsignedShort getDockUpdate() {
		return dockUpdate;
	}

	public void setDockUpdate(UnsignedShort dockUpdate) {
		this.dockUpdate = dockUpdate;
	}

	/**
	 * Despite their names, readObject and writeObject take plain streams rather than the private
	 * ObjectInputStream/ObjectOutputStream hooks, so Java serialization does not call them. Fields
	 * are read in wire order. DataInputStream adds no buffering, so the fresh wrappers skip no
	 * bytes between reads.
	 */
	public void readObject(InputStream s) {
		{

			try {
				// The CRC bytes are stored as read, and writeObject replaces them with a
				// recomputed value before writing.
				new DataInputStream(s).readFully(structCRC);
				dummy = new UnsignedShort(s);
				new DataInputStream(s).readFully(startupString);
				new DataInputStream(s).readFully(dummy2);
				userScrollSpeed = new DataInputStream(s).readByte();
				userScrollRepeat = new DataInputStream(s).readByte();
				new DataInputStream(s).readFully(userScrollMessageTop);
				new DataInputStream(s).readFully(userScrollMessageBottom);
				lelByVolConversion = new UnsignedShort(s);
				dockFlags = new UnsignedShort(s);
				dockUpdate = new UnsignedShort(s);
				// The stream value is read to keep later fields aligned and is then replaced by
				// zero. writeObject therefore sends zero unless setDockUpdate is called after
				// reading.
				dockUpdate = new UnsignedShort(0);
				language = new UnsignedShort(s);
				datalogInterval = new UnsignedShort(s);
				unitOptionsFlags = new UnsignedLong(s);
			} catch (IOException e) {
				log.error("Error: ", e);
				throw new RuntimeException(e);
			}
		}

	}

	public void writeObject(OutputStream s) {
		{

			try {
				// Recomputing first keeps the CRC that is sent matched to the field values written
				// after it.
				structCRC = getStructCRC().array();
				writeByteArray(s, structCRC);
				dummy.toDeviceBytes(s);
				writeByteArray(s, startupString);
				writeByteArray(s, dummy2);
				s.write(userScrollSpeed);
				s.write(userScrollRepeat);
				writeByteArray(s, userScrollMessageTop);
				writeByteArray(s, userScrollMessageBottom);
				lelByVolConversion.toDeviceBytes(s);
				dockFlags.toDeviceBytes(s);
				dockUpdate.toDeviceBytes(s);
				language.toDeviceBytes(s);
				datalogInterval.toDeviceBytes(s);
				unitOptionsFlags.toDeviceBytes(s);
			} catch (IOException e) {
				log.error("Error: ", e);
				throw new RuntimeException(e);
			}
		}
	}

	public UnsignedShort getLelByVolConversion() {
		return lelByVolConversion;
	}

	public void setLelByVolConversion(UnsignedShort lelByVolConversion) {
		this.lelByVolConversion = lelByVolConversion;
	}

	public byte[] getUserScrollMessageBottom() {
		return userScrollMessageBottom;
	}

	/**
	 * Keeps the caller's array rather than a copy and changes it in place: every byte after the
	 * first 0xFF becomes 0xFF. For example, H, I, 0xFF, X becomes H, I, 0xFF, 0xFF. The array must
	 * have at least USER_MESSAGE_LEN bytes.
	 */
	public void setUserScrollMessageBottom(byte[] userScrollMessageBottom) {
		boolean indexFound = false;
		this.userScrollMessageBottom = userScrollMessageBottom;
		// everything after the first 0xFF terminator is padded with 0xFF
		for (int i=0; i < USER_MESSAGE_LEN; i++) {
			if (userScrollMessageBottom[i] == -1 && indexFound == false) {
				indexFound = true;
			} else if (indexFound == true) {
				userScrollMessageBottom[i] = ((byte) '\u00FF');
			}
		}
	}

	/**
	 * Encodes the message with the platform default charset, copies at most 25 bytes into the
	 * current array and pads the rest with 0xFF. For example, HELLO gives five bytes followed by
	 * twenty 0xFF bytes, while a message of 25 bytes or more is cut to 25 with no 0xFF at all.
	 * Because it writes into the existing array, it also changes any array a caller passed in
	 * earlier.
	 */
	public void setUserScrollMessageBottom(String message) {
		int i = 0;
		byte[] bytes = message.getBytes();
		while (i < bytes.length && i < USER_MESSAGE_LEN){
			this.userScrollMessageBottom[i] = bytes[i];
			i++;
		}
		if (bytes.length < USER_MESSAGE_LEN) {
			for (i = bytes.length; i < USER_MESSAGE_LEN; i++ ) {
				this.userScrollMessageBottom[i] = -1;
			}
		}
	}


	public byte[] getUserScrollMessageTop() {
		return userScrollMessageTop;
	}

	/**
	 * Applies the same in-place 0xFF padding as the byte-array setter for the bottom message.
	 */
	public void setUserScrollMessageTop(byte[] userScrollMessageTop) {
		boolean indexFound = false;
		this.userScrollMessageTop = userScrollMessageTop;
		// everything after the first 0xFF terminator is padded with 0xFF
		for (int i=0; i < USER_MESSAGE_LEN; i++) {
			if (userScrollMessageTop[i] == -1 && indexFound == false) {
				indexFound = true;
			} else if (indexFound == true) {
				userScrollMessageTop[i] = ((byte) '\u00FF');
			}
		}

	}

	/**
	 * Applies the same copying, truncation and 0xFF padding as the String setter for the bottom
	 * message.
	 */
	public void setUserScrollMessageTop(String message) {
		int i = 0;
		byte[] bytes = message.getBytes();
		while (i < bytes.length && i < USER_MESSAGE_LEN){
			this.userScrollMessageTop[i] = bytes[i];
			i++;
		}
		if (bytes.length < USER_MESSAGE_LEN) {
			for (i = bytes.length; i < USER_MESSAGE_LEN; i++ ) {
				this.userScrollMessageTop[i] = -1;
			}
		}
	}

	public byte getUserScrollRepeat() {
		return userScrollRepeat;
	}

	public void setUserScrollRepeat(byte userScrollRepeat) {
		this.userScrollRepeat = userScrollRepeat;
	}

	public byte getUserScrollSpeed() {
		return userScrollSpeed;
	}

	public void setUserScrollSpeed(byte userScrollSpeed) {
		this.userScrollSpeed = userScrollSpeed;
	}



}
