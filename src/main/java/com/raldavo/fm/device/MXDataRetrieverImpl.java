/*
 * Reads, writes and tests an MX device through a GAMECommunicationLogic, where every command has
 * to be acknowledged by the device. A read selects address 10, gathers the configuration pages
 * into a single buffer and has ConfigFileManager turn them into a key/value map. The verifier read
 * takes that map and adds gas readings, auxiliary readings, per-sensor status flags and the device
 * clock. A write streams a configuration file page by page and then asks the device to refresh its
 * gas and unit settings. The only shared state is the communication logic, and it must be set
 * before any device method is called.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.communication.bwir.CommandResponse;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.AGasSpecificCommand;
import com.raldavo.fm.device.communication.bwir.commands.CalibrateGas;
import com.raldavo.fm.device.communication.bwir.commands.FactoryMode;
import com.raldavo.fm.device.communication.bwir.commands.FactoryReset;
import com.raldavo.fm.device.communication.bwir.commands.GetDate;
import com.raldavo.fm.device.communication.bwir.commands.GetReadingsCommand;
import com.raldavo.fm.device.communication.bwir.commands.GetTime;
import com.raldavo.fm.device.communication.bwir.commands.ReceiveData;
import com.raldavo.fm.device.communication.bwir.commands.RefreshGasSettings;
import com.raldavo.fm.device.communication.bwir.commands.RefreshUnitSettings;
import com.raldavo.fm.device.communication.bwir.commands.ResetLogs;
import com.raldavo.fm.device.communication.bwir.commands.SendData;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetDate;
import com.raldavo.fm.device.communication.bwir.commands.SetTime;
import com.raldavo.fm.device.communication.bwir.commands.Shutdown;
import com.raldavo.fm.device.communication.bwir.commands.Status;
import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.interfaces.CommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.MXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.FMConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class MXDataRetrieverImpl implements MXDataRetriever {
	private GAMECommunicationLogic communicationLogic;
	Logger log = Logger.getLogger("MXDataRetriever");
	/**
	 * Used as milliseconds by Thread.sleep: the pause after each page and after each refresh
	 * command in a write.
	 */
	private static final int SLEEP_TIME = 60;
	/**
	 * Number of SendData pages that retrieveDataFromDevice reads, taken from FMConstants.
	 */
	private static final int numberOfPages = FMConstants.MXCONFIGPAGENUMBER;

	public MXDataRetrieverImpl(GAMECommunicationLogic communicationLogic) {
		this.communicationLogic = communicationLogic;
	}

	/**
	 * This constructor leaves communicationLogic null, so setCommunicationLogic must be called
	 * before any device method or the first send throws NullPointerException.
	 */
	public MXDataRetrieverImpl() {
	}

	public Map<String, String> retrieveDataFromDevice()
			throws FMApplicationException {
		// The same address is selected before the pages are written in sendDataToMXDevice.
		communicationLogic.sendAndAssureAcked(new SetAddress(10, 0));
		// Holds at most 1320 bytes, and put throws BufferOverflowException past that. With
		// 264-byte pages, for example, 266-byte responses give 264 bytes each, and five pages fill
		// the buffer exactly.
		ByteBuffer buf = ByteBuffer.allocate(1320);
		for (int i = 0; i < numberOfPages; i++) {
			CommandResponse response1 = communicationLogic
					.sendAndAssureAcked(new SendData(true, false));
			byte[] responseBuffer = response1.getReadBuffer();
			// The last two bytes of each response are left out, and the rest is appended in page
			// order.
			buf.put(responseBuffer, 0, responseBuffer.length - 2);

		}

		// array() returns the whole backing array, so if fewer than 1320 bytes were put, the tail
		// stays zero.
		return new ConfigFileManager().getDeviceValues(buf.array(),
				Devices.MX);
	}

	public CommunicationLogic getCommunicationLogic() {

		return communicationLogic;
	}

	/**
	 * Gas channels are the AGasSpecificCommand.GASTYPE_* codes that the switch in putGasReadings
	 * maps. The GASTYPE_*_READING codes are read into the battery, temperature, pressure and pump
	 * keys.
	 */
	public Map<String, String> getVerifierDataFromDevice()
			throws FMApplicationException, IOException {
		// The verifier keys are added to the configuration map, so any configuration key with the
		// same name is overwritten.
		Map<String, String> deviceDataMap = retrieveDataFromDevice();

		putGasReadings(deviceDataMap, AGasSpecificCommand.GASTYPE_H2S);
		putGasReadings(deviceDataMap, AGasSpecificCommand.GASTYPE_CO);
		putGasReadings(deviceDataMap, AGasSpecificCommand.GASTYPE_O2);
		putGasReadings(deviceDataMap, AGasSpecificCommand.GASTYPE_LEL);

		// Each auxiliary reading is its own acknowledged GetReadingsCommand, decoded as a signed
		// 16-bit value and stored as a decimal string.
		int gasReading = getGasReading(GetReadingsCommand.GASTYPE_BATTERY_READING);
		deviceDataMap.put("batt_reading", String.valueOf(gasReading));

		gasReading = getGasReading(GetReadingsCommand.GASTYPE_TEMPERATURE_READING);
		deviceDataMap.put("temprature_reading", String.valueOf(gasReading));

		gasReading = getGasReading(GetReadingsCommand.GASTYPE_PRESSURE_READING);
		deviceDataMap.put("pressure_reading", String.valueOf(gasReading));

		gasReading = getGasReading(GetReadingsCommand.GASTYPE_PUMP_READING);
		deviceDataMap.put("pump_reading", String.valueOf(gasReading));

		getSensorStatus(AGasSpecificCommand.GASTYPE_CO, "CO", deviceDataMap);
		getSensorStatus(AGasSpecificCommand.GASTYPE_H2S, "H2S", deviceDataMap);
		getSensorStatus(AGasSpecificCommand.GASTYPE_O2, "O2", deviceDataMap);
		getSensorStatus(AGasSpecificCommand.GASTYPE_LEL, "LEL", deviceDataMap);

		// device_date holds milliseconds since the epoch, from the device's date and time read in
		// the host's default time zone.
		Date deviceDateAndTime = getDeviceDateAndTime();
		if (deviceDateAndTime != null)
			deviceDataMap.put("device_date",
					String.valueOf(deviceDateAndTime.getTime()));

		return deviceDataMap;
	}

	private void putGasReadings(Map<String, String> deviceDataMap, int gasType)
			throws FMApplicationException, IOException {
		// One GetReadingsCommand per gas; its response is decoded as a signed 16-bit value, so a
		// negative reading is stored with a minus sign.
		byte[] getGasReadingBuffer = getGasReadingBuffer(gasType);
		SignedShort reading = GetReadingsCommand
				.getReading(getGasReadingBuffer);
		int gasReading = reading.intValue();
		String gasString = null;
		// Any other code leaves gasString null, so the key becomes
		// "null_sensor_reading".
		switch (gasType) {
		case AGasSpecificCommand.GASTYPE_H2S:
			gasString = "H2S";
			break;
		case AGasSpecificCommand.GASTYPE_CO:
			gasString = "CO";
			break;
		case AGasSpecificCommand.GASTYPE_O2:
			gasString = "O2";
			break;
		case AGasSpecificCommand.GASTYPE_LEL:
			gasString = "LEL";
			break;
		}
		// For example, GASTYPE_CO produces the key "CO_sensor_reading".
		deviceDataMap.put(gasString + "_" + "sensor_reading",
				String.valueOf(gasReading));
	}

	/**
	 * Sends a single Status command for the gas and decodes four flags from the same response
	 * buffer, storing "true" or "false" under keys such as "CO_status_cal_fail".
	 */
	private void getSensorStatus(int gasType, String gasTypeString,
			Map<String, String> deviceDataMap) throws FMApplicationException,
			IOException {
		CommandResponse statusCommandResponse = getStatus(gasType);
		byte[] readBuffer = statusCommandResponse.getReadBuffer();
		boolean status = Status.CheckStatus_BumpFail(readBuffer);
		deviceDataMap.put(gasTypeString + "_" + "status_bump_fail",
				String.valueOf(status));
		status = Status.CheckStatus_SelfTestFail(readBuffer);
		deviceDataMap.put(gasTypeString + "_" + "status_self_test_fail",
				String.valueOf(status));

		status = Status.CheckStatus_ZeroFault(readBuffer);
		deviceDataMap.put(gasTypeString + "_" + "status_zero_fault",
				String.valueOf(status));

		status = Status.CheckStatus_CalFail(readBuffer);
		deviceDataMap.put(gasTypeString + "_" + "status_cal_fail",
				String.valueOf(status));
	}

	public void setCommunicationLogic(GAMECommunicationLogic communicationLogic) {
		this.communicationLogic = communicationLogic;
	}

	/**
	 * The file is sent in 264-byte pages. Each page is announced with ReceiveData, then sent, then
	 * followed by a 60 ms pause. Interruption errors are logged and not rethrown, so the caller
	 * returns normally. File and parameter errors are logged and raised as
	 * FMApplicationException, as are errors from the device.
	 */
	public void sendDataToMXDevice(String tmpCFGfile, boolean setSNOnly)
			throws FMApplicationException {
		// A single page-sized buffer is reused for every read from the file.
		byte[] fileBuffer = new byte[FMConstants.MXPAGESIZE];
		FileInputStream inputStream = null;

		try {
			// FactoryMode goes first when the system configuration setting is 1 or 2, or when only
			// the serial number is being written, as resetMXSN does.
			if (SecurityModel.getSystemConfigSetting() == 1
					|| SecurityModel.getSystemConfigSetting() == 2 || setSNOnly)
				communicationLogic.sendAndAssureAcked(new FactoryMode());

			communicationLogic.sendAndAssureAcked(new SetAddress(10, 0));
			inputStream = new FileInputStream(tmpCFGfile);
			// Each pass reads up to a page, announces it with ReceiveData and then passes the
			// buffer; the loop ends when read returns -1 at end of file.
			while (inputStream.read(fileBuffer) >= 0) {
				communicationLogic.sendAndAssureAcked(new ReceiveData(true,
						false));
				communicationLogic.sendMXDataAndAssureAcked(fileBuffer);
				Thread.sleep(SLEEP_TIME);
			}

			// Once every page is sent, gas settings are refreshed with the argument values 2, 1, 8
			// and 4 in that order, then unit settings, with the same pause after each.
			communicationLogic.sendAndAssureAcked(new RefreshGasSettings(
					2));
			Thread.sleep(SLEEP_TIME);
			communicationLogic.sendAndAssureAcked(new RefreshGasSettings(
					1));
			Thread.sleep(SLEEP_TIME);
			communicationLogic.sendAndAssureAcked(new RefreshGasSettings(
					8));
			Thread.sleep(SLEEP_TIME);
			communicationLogic.sendAndAssureAcked(new RefreshGasSettings(
					4));
			Thread.sleep(SLEEP_TIME);
			communicationLogic.sendAndAssureAcked(new RefreshUnitSettings());
			Thread.sleep(SLEEP_TIME);

		} catch (FileNotFoundException e1) {
			log.error("unable to access the file: " + tmpCFGfile);
			throw new FMApplicationException("FileTransferError");
		} catch (IOException e1) {
			log.error("unable to access the file:" + tmpCFGfile);
			throw new FMApplicationException("FileTransferError");
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		} catch (ACommand.CommandParameterException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} finally {
			// The stream is closed whether the transfer succeeded or not; a failure to close is
			// only logged.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
				log.error("Error: ", e1);
			}
		}
	}

	/**
	 * Sends the same command as getGasReadingBuffer but returns the decoded value rather than the
	 * raw response.
	 */
	private int getGasReading(int gasType) throws FMApplicationException,
			IOException {
		CommandResponse sendAndAssureAcked = communicationLogic
				.sendAndAssureAcked(new GetReadingsCommand(gasType));
		SignedShort reading = GetReadingsCommand.getReading(sendAndAssureAcked
				.getReadBuffer());
		return reading.intValue();
	}

	private byte[] getGasReadingBuffer(int gasType)
			throws FMApplicationException, IOException {
		CommandResponse sendAndAssureAcked = communicationLogic
				.sendAndAssureAcked(new GetReadingsCommand(gasType));
		return sendAndAssureAcked.getReadBuffer();
	}

	private CommandResponse getStatus(int gasType)
			throws FMApplicationException, IOException {
		return communicationLogic.sendAndAssureAcked(new Status(gasType));
	}

	/**
	 * Date and time come from two separate acknowledged commands, and SetDate and SetTime parse
	 * their response buffers. The device month is 1-based while Calendar's is 0-based, so month 3
	 * becomes Calendar.MARCH (2).
	 */
	public Date getDeviceDateAndTime() throws FMApplicationException {

		CommandResponse sendAndAssureAcked = communicationLogic
				.sendAndAssureAcked(new GetDate());
		SetDate date = new SetDate(sendAndAssureAcked.getReadBuffer());
		sendAndAssureAcked = communicationLogic
				.sendAndAssureAcked(new GetTime());
		SetTime time = new SetTime(sendAndAssureAcked.getReadBuffer());

		Calendar calendar = Calendar.getInstance();
		calendar.set(date.getYear(), date.getMonth() - 1, date.getDay(),
				time.getHour(), time.getMinutes(), time.getSeconds());

		return calendar.getTime();
	}

	/**
	 * Date is sent before time. The Calendar month is 0-based, so +1 turns MARCH (2) into 3, and
	 * HOUR_OF_DAY gives the 24-hour hour.
	 */
	public void setDeviceDateAndTime(Calendar calendar)
			throws FMApplicationException {
		communicationLogic.sendAndAssureAcked(new SetDate(calendar
				.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar
				.get(Calendar.DAY_OF_MONTH)));

		communicationLogic.sendAndAssureAcked(new SetTime(calendar
				.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)));
	}

	public void sendDataToMXDeviceAndSetDeviceDateAndTime(String tmpCFGfile,
			boolean setSNOnly) throws FMApplicationException {
		// The clock is set from the host's local time after the configuration write. If
		// sendDataToMXDevice throws, the clock is not set.
		sendDataToMXDevice(tmpCFGfile, setSNOnly);
		setDeviceDateAndTime(Calendar.getInstance());
	}

	/**
	 * Shutdown is sent only if FactoryReset was acknowledged, because a failure throws before it.
	 */
	public void resetAll() throws FMApplicationException {
		communicationLogic.sendAndAssureAcked(new FactoryReset());
		communicationLogic.sendAndAssureAcked(new Shutdown());
	}

	/**
	 * As with resetAll, Shutdown follows only an acknowledged ResetLogs.
	 */
	public void resetLogs() throws FMApplicationException {
		communicationLogic.sendAndAssureAcked(new ResetLogs());
		communicationLogic.sendAndAssureAcked(new Shutdown());
	}

	/**
	 * Commands are sent in list order, the first failure stops the rest, and an empty list sends
	 * nothing.
	 */
	public void calibrateGas(ArrayList<CalibrateGas> gases)
			throws FMApplicationException {
		for (CalibrateGas gas : gases) {
			communicationLogic.sendAndAssureAcked(gas);
		}
	}

	/**
	 * Reads the current configuration and proceeds only if its memory_version equals
	 * memoryVersion, which must be non-null. The serial is replaced when overwriting is allowed or
	 * the stored serial equals the blank value "MA107-000000". The map is written to the temporary
	 * file and sent with setSNOnly true, so FactoryMode is sent first. When overwriteExisting is
	 * false, a missing serial_number key throws NullPointerException.
	 */
	public void resetMXSN(String sn, boolean overwriteExisting,
			String memoryVersion) throws FMApplicationException {
		Map<String, String> retrieveDataFromDevice = retrieveDataFromDevice();
		if (!memoryVersion.equals(retrieveDataFromDevice
				.get("memory_version")))
			throw new FMApplicationException("WrongMemoryVersion");

		if (overwriteExisting
				|| retrieveDataFromDevice.get("serial_number").equals(
						"MA107-000000")) {
			retrieveDataFromDevice.put("serial_number", sn);

			ConfigFileManager fileManager = new ConfigFileManager();
			fileManager.putDirectValues(ConfigFileManager.tmpCFGfile, "NV2MXCD",
					retrieveDataFromDevice);
			this.sendDataToMXDevice(ConfigFileManager.tmpCFGfile, true);

		} else
			throw new FMApplicationException("OverwriteNoneBlankSN");
	}

}
