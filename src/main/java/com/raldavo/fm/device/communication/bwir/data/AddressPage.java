/*
 * Holds a table of twenty unsigned 16-bit page addresses, read in order from a device stream, and
 * exposes named slots for the unit configuration, per-gas, factory-options and log boundary pages.
 * The INDEX constants pick slots in that table: master and temp slots alternate in pairs from 0 to
 * 11, and the error, event and data logs take start/end pairs from 14 to 19. The DEFAULT constants
 * are page address values, not slot numbers. The constructor reads the whole table at once, and
 * each getter returns the object stored in its slot.
 */
package com.raldavo.fm.device.communication.bwir.data;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AddressPage {
	
	/**
	 * These are slot numbers into pageAddresses, and each getter reads the slot of its constant.
	 * Changing one changes which stream position that getter reports.
	 */
	public final static int UNIT_CONFIG_MASTER_INDEX = 0;
	public final static int UNIT_CONFIG_TEMP_INDEX = 1;
	
	public final static int H2S_GAS_MASTER_INDEX = 2;
	public final static int H2S_GAS_TEMP_INDEX = 3;
	public final static int CO_GAS_MASTER_INDEX = 4;
	public final static int CO_GAS_TEMP_INDEX = 5;
	public final static int LEL_GAS_MASTER_INDEX = 6;
	public final static int LEL_GAS_TEMP_INDEX = 7;
	public final static int O2_GAS_MASTER_INDEX = 8;
	public final static int O2_GAS_TEMP_INDEX = 9;
	
	public final static int FACTORY_OPTIONS_MASTER_INDEX = 10;
	public final static int FACTORY_OPTIONS_TEMP_INDEX = 11;

	/**
	 * Slots 12 and 13 have no named constant, but readObject still reads them, which keeps slots
	 * 14 to 19 at their stream positions.
	 */
	public final static int ERROR_LOG_START_INDEX = 14;
	public final static int ERROR_LOG_END_INDEX = 15;
	public final static int EVENT_LOG_START_INDEX = 16;
	public final static int EVENT_LOG_END_INDEX = 17;
	public final static int DATA_LOG_START_INDEX = 18;
	public final static int DATA_LOG_END_INDEX = 19;

	// Default factory page addresses
	public static final int DEFAULT_FACTORY_OPTIONS_MASTER_PAGE_ADDRESS = 20;
	/**
	 * These are address values, not slot numbers. For example, the factory options master default
	 * is page 20, while its entry in the table sits in slot 10.
	 */
	public static final int DEFAULT_FACTORY_OPTIONS_TEMP_PAGE_ADDRESS = 36;

	// Default gas page addresses
	public static final int DEFAULT_H2S_MASTER_PAGE_ADDRESS = 21;
	public static final int DEFAULT_CO_MASTER_PAGE_ADDRESS = 22;
	public static final int DEFAULT_LEL_MASTER_PAGE_ADDRESS = 23;
	public static final int DEFAULT_O2_MASTER_PAGE_ADDRESS = 24;
	// Default unit config page address
	public static final int DEFAULT_UNIT_CONFIG_MASTER_PAGE_ADDRESS = 25;

	// Default Temp gas page addresses
	public static final int DEFAULT_H2S_TEMP_PAGE_ADDRESS = 30;
	public static final int DEFAULT_CO_TEMP_PAGE_ADDRESS = 31;
	public static final int DEFAULT_LEL_TEMP_PAGE_ADDRESS = 32;
	public static final int DEFAULT_O2_TEMP_PAGE_ADDRESS = 33;
	// Default Temp unit config page address
	public static final int DEFAULT_UNIT_CONFIG_TEMP_PAGE_ADDRESS = 34;
	
	/**
	 * Filled by position: the nth value read from the stream lands in slot n. The array length
	 * therefore fixes how many values the constructor consumes from the stream.
	 */
	private UnsignedShort[] pageAddresses = new UnsignedShort[20];

	public AddressPage(InputStream s){
		readObject(s);
	};

	/**
	 * Reads all twenty values in sequence, overwriting any earlier contents. An IOException, such
	 * as one from a stream that ends early, escapes as a RuntimeException. The slots after the
	 * failure keep what they held before, which is null on the first read.
	 */
	public void readObject(InputStream s) {
		int i = 0;
		while (i < pageAddresses.length){
			try {
				pageAddresses[i] = new UnsignedShort(s);
				i++;
			} catch (IOException e){
				throw new RuntimeException(e);
			} 
		}		
	}

	public void writeObject(OutputStream s) {
	}

	/**
	 * Each getter returns the object in its slot, or null if readObject failed before reaching
	 * that slot.
	 */
	public UnsignedShort getUnitConfigMasterPage() {
		return pageAddresses[UNIT_CONFIG_MASTER_INDEX];
	}

	public UnsignedShort getUnitConfigTempPage() {
		return pageAddresses[UNIT_CONFIG_TEMP_INDEX];
	}

	public UnsignedShort getH2SGasMasterPage() {
		return pageAddresses[H2S_GAS_MASTER_INDEX];
	}

	public UnsignedShort getH2SGasTempPage() {
		return pageAddresses[H2S_GAS_TEMP_INDEX];
	}

	public UnsignedShort getCOGasMasterPage() {
		return pageAddresses[CO_GAS_MASTER_INDEX];
	}

	public UnsignedShort getCOGasTempPage() {
		return pageAddresses[CO_GAS_TEMP_INDEX];
	}

	public UnsignedShort getLELGasMasterPage() {
		return pageAddresses[LEL_GAS_MASTER_INDEX];
	}

	public UnsignedShort getLELGasTempPage() {
		return pageAddresses[LEL_GAS_TEMP_INDEX];
	}

	public UnsignedShort get02GasMasterPage() {
		return pageAddresses[O2_GAS_MASTER_INDEX];
	}

	public UnsignedShort get02GasTempPage() {
		return pageAddresses[O2_GAS_TEMP_INDEX];
	}

	public UnsignedShort getFactoryOptionsMasterPage() {
		return pageAddresses[FACTORY_OPTIONS_MASTER_INDEX];
	}

	public UnsignedShort getFactoryOptionsTempPage() {
		return pageAddresses[FACTORY_OPTIONS_TEMP_INDEX];
	}

	public UnsignedShort getErrorLogStartPage() {
		return pageAddresses[ERROR_LOG_START_INDEX];
	}

	public UnsignedShort getErrorLogEndPage() {
		return pageAddresses[ERROR_LOG_END_INDEX];
	}

	public UnsignedShort getEventLogStartPage() {
		return pageAddresses[EVENT_LOG_START_INDEX];
	}

	public UnsignedShort getEventLogEndPage() {
		return pageAddresses[EVENT_LOG_END_INDEX];
	}

	public UnsignedShort getDataLogStartPage() {
		return pageAddresses[DATA_LOG_START_INDEX];
	}

	public UnsignedShort getDataLogEndPage() {
		return pageAddresses[DATA_LOG_END_INDEX];
	}

	@Override
	public String toString() {
		// String concatenation prints null for any slot that was never filled, and slots 12 and 13
		// are not listed.
		return "Unit config master: " + this.pageAddresses[UNIT_CONFIG_MASTER_INDEX] + "\n"
				+ "Unit config temp: " + this.pageAddresses[UNIT_CONFIG_TEMP_INDEX] + "\n" + 
				"H2S Gas master: " + this.pageAddresses[H2S_GAS_MASTER_INDEX] + "\n" + 
				"H2S Gas temp: " + this.pageAddresses[H2S_GAS_TEMP_INDEX] + "\n" + 
				"CO Gas master: " + this.pageAddresses[CO_GAS_MASTER_INDEX] + "\n" + 
				"CO Gas temp: " + this.pageAddresses[CO_GAS_TEMP_INDEX] + "\n" + 
				"LEL Gas master: " + this.pageAddresses[LEL_GAS_MASTER_INDEX] + "\n" + 
				"LEL Gas temp: " + this.pageAddresses[LEL_GAS_TEMP_INDEX] + "\n" + 
				"O2 Gas master: " + this.pageAddresses[O2_GAS_MASTER_INDEX] + "\n" + 
				"O2 Gas temp: " + this.pageAddresses[O2_GAS_TEMP_INDEX] + "\n" +
				"Factory Options master: " + this.pageAddresses[FACTORY_OPTIONS_MASTER_INDEX] + "\n" +
				"Factory Options temp: " + this.pageAddresses[FACTORY_OPTIONS_TEMP_INDEX] + "\n" +
				"Error Log begin: " + this.pageAddresses[ERROR_LOG_START_INDEX] + "\n" +
				"Error Log end: " + this.pageAddresses[ERROR_LOG_END_INDEX] + "\n" +
				"Event Log begin: " + this.pageAddresses[EVENT_LOG_START_INDEX] + "\n" +
				"Event Log end: " + this.pageAddresses[EVENT_LOG_END_INDEX] + "\n" +
				"Data Log begin: " + this.pageAddresses[DATA_LOG_START_INDEX] + "\n" +
				"Data Log end: " + this.pageAddresses[DATA_LOG_END_INDEX] + "\n";
	}
	
}
