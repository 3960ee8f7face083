/*
 * Builds the status command for one gas type and reads flag bits from a status response. The
 * command is code 16, the gas type byte and two 0xff bytes, and six response bytes are expected.
 * Static checks test bootloader flags in response byte 2 and fault flags in response byte 0, each
 * through testFlag.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class Status extends AGasSpecificCommand {


	/**
	 * Bootloader result bits, tested against byte 2 of the response.
	 */
	public final static int BOOTLOADER_WORKING = 0x20;
	public final static int BOOTLOADER_CHECK_PASSED  = 0x10;
	public final static int BOOTLOADER_FAILURE_INVALID_HARDWARE = 0x08;
	public final static int BOOTLOADER_FAILURE_INVALID_CRC = 0x4;
	public final static int BOOTLOADER_FAILURE_INVALID_FILE_TYPE = 0x2;
	public final static int BOOTLOADER_FAILURE_LOW_BATTERY = 0x1;	

	/**
	 * Fault bits, tested against byte 0 of the response.
	 */
	public final static int BUMP_FAIL = 0x02; 
	public final static int SELF_TEST_FAIL = 0x04;
	public final static int ZERO_FAULT = 0x08;
	public final static int CAL_FAIL = 0x010;
	
	/**
	 * The byte is widened with its sign, but each flag is positive and at most 0x20, so the masked
	 * value is never negative. The buffer must be longer than byteNum, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static boolean testFlag(byte[] buffer, int byteNum, int flag) {
		return (buffer[byteNum] & flag) > 0; 
	}
	
	public static boolean CheckStatus_BootloaderWorking (byte[] statusResponse) {
		return testFlag(statusResponse, 2, BOOTLOADER_WORKING) ;
	}
	public static boolean CheckStatus_BootloaderCheckPassed (byte[] statusResponse) {
		return testFlag(statusResponse, 2, BOOTLOADER_CHECK_PASSED) ;
		
	}
	
	public static boolean CheckStatus_BootloaderFailedInvalidHW (byte[] statusResponse) {
		return testFlag(statusResponse, 2, BOOTLOADER_FAILURE_INVALID_HARDWARE) ;
		
	}
	public static boolean CheckStatus_BootloaderFailedLowBattery (byte[] statusResponse) {
		return testFlag(statusResponse, 2, BOOTLOADER_FAILURE_LOW_BATTERY) ;		
	}
	public static boolean CheckStatus_BootloaderFailedInvalidFiletype (byte[] statusResponse) {
		return testFlag(statusResponse, 2, BOOTLOADER_FAILURE_INVALID_FILE_TYPE) ;	
	}
	public static boolean CheckStatus_BootloaderFailedInvalidCRC(byte[] statusResponse) {
		return testFlag(statusResponse, 2, BOOTLOADER_FAILURE_INVALID_CRC) ;
		
	}
	public static boolean CheckStatus_BumpFail(byte[] statusResponse) {
		return testFlag(statusResponse, 0, BUMP_FAIL) ;
	}
	
	public static boolean CheckStatus_SelfTestFail(byte[] statusResponse) {
		return testFlag(statusResponse, 0, SELF_TEST_FAIL) ;
		
	}
	public static boolean CheckStatus_ZeroFault(byte[] statusResponse) {
		return testFlag(statusResponse, 0, ZERO_FAULT) ;
		
	}
	public static boolean CheckStatus_CalFail(byte[] statusResponse) {
		return testFlag(statusResponse, 0, CAL_FAIL) ;		
	}
	
	public Status(int gasType) {
		super();
		// gasType is inherited; its low eight bits become byte 1 of the command.
		this.gasType = gasType;
	}

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] {
				(byte) 16,
				(byte) gasType,
				(byte) 0xff,
				(byte) 0xff
			};
	}
	@Override
	public String toString() {
		return "Status";
	}

	@Override
	public int getExpectedResponseSize() {
		return 2 + 4;
	}

}
