/*
 * Decodes one fixed-layout bump test record from the device's bump log into a column-to-value map
 * for the IXBumpLog table. The constructor fills the inherited updater settings and two lookup
 * tables: one turns the test-type code into a message key, the other turns a result code into
 * localized NotTested/Pass/Fail text. parseLog then reads the record bytes strictly in layout
 * order through one stream, so each field depends on how many bytes the fields before it consumed.
 * The raw result codes are also collected to derive a single overall TestResult, and init has
 * nothing to prepare.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IXBumplogUpdater extends AbstractIXUpdater {
	/**
	 * Maps the type code as decimal text ("0" to "7") to a message key; the key is translated only
	 * when a record is parsed.
	 */
	private HashMap<String, String> bumpTypeMap;
	/**
	 * Maps a result code to localized text; a code outside 0-2 has no entry, so its column
	 * receives a null value.
	 */
	private HashMap<String, String> testResultMap;

	public IXBumplogUpdater(Database db, String serialNumber) {
		log = Logger.getLogger("IXBumplogUpdater");
		this.db = db;
		this.serialNumber = serialNumber;
		tableName = "IXBumpLog";
		ErrorKey = "BumpLogProcessingError";
		fileName = IXDataRetrieverImpl.IXBumplogFileName;
		// Apart from the NTP date, parseLog reads 34 bytes per record: 1 session id, 1 type, 6
		// channel results, 24 for six floats, and 2 for the visual and audible results.
		recordSize = 39;
		
		
		bumpTypeMap = new HashMap<String, String>();
		bumpTypeMap.put("0", "ManualBumpTest");
		bumpTypeMap.put("1", "EnforcerBumpTest");
		bumpTypeMap.put("2", "DockBumpTest");
		bumpTypeMap.put("3", "ManualPumpModeBumpTest");
		bumpTypeMap.put("4", "InertO2MnaualBumpTest");
		bumpTypeMap.put("5", "InertO2EnforcerBumpTest");
		bumpTypeMap.put("6", "InertO2DockBumpTest");
		bumpTypeMap.put("7", "InertPumpModeBumpTest");
		
		testResultMap = new HashMap<String, String>();
		// The texts are fetched once here, so the overall verdict uses exactly the same strings as
		// the per-channel columns.
		testResultMap.put("0", databaseMessageResource.getMessage("NotTested"));
		testResultMap.put("1", databaseMessageResource.getMessage("Pass"));
		testResultMap.put("2", databaseMessageResource.getMessage("Fail"));
	}

	/* 
	 * Record layout, in read order:
	 * DeviceSessionID unsigned char
	 * DateTime in NTP bytes
	 * BumpTestType unsigned char, 0-7
	 * Channel1Result..Channel6Result unsigned char each, 0=Not Tested, 1=Passed, 2=Failed
	 * Channel1FinalReading..Channel6FinalReading float (4 bytes, little endian) each
	 * VisualTestResult unsigned char - see above
	 * AudioTestResult unsigned char - see above
	 */
	@Override
	public Map<String, String> parseLog(byte[] inputBytes) throws IOException,
			SQLException {
		Map<String, String> values = new HashMap<String, String>();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBytes);

		// read() returns 0-255, or -1 once the array is exhausted; the cast keeps the low eight
		// bits before the value is turned into text.
		String deviceSessionId = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		values.put("DeviceSessionId", deviceSessionId);
		values.put("SerialNumber", serialNumber);

		// The date reader advances this same stream, so the type byte read next is the one right
		// after the timestamp.
		IXSetDateTime setDate = new IXSetDateTime();// reuse date functions
		String testTime = setDate.getDateFromNTPBytes(inputStream);
		values.put("TestTime", testTime);

		String bumpTestType = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		String bumpTestTypeDescription = bumpTypeMap.get(bumpTestType);
		// An unknown type code, such as 9, has no map entry and is stored as an empty string
		// rather than a translated name.
		if (bumpTestTypeDescription != null) {
			bumpTestTypeDescription = databaseMessageResource
					.getMessage(bumpTestTypeDescription);
		} else {
			bumpTestTypeDescription = "";
		}

		values.put("BumpTestType", bumpTestTypeDescription);

		String testResult = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		// Collects every raw code (six channels plus visual and audible) for the overall verdict
		// at the end.
		ArrayList<String> overallTest = new ArrayList<String>();
		overallTest.add(testResult);
		values.put("Channel1Result", testResultMap.get(testResult));
		
		testResult = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		overallTest.add(testResult);
		values.put("Channel2Result", testResultMap.get(testResult));

		testResult = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		overallTest.add(testResult);
		values.put("Channel3Result", testResultMap.get(testResult));

		testResult = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		overallTest.add(testResult);
		values.put("Channel4Result", testResultMap.get(testResult));

		testResult = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		overallTest.add(testResult);
		values.put("Channel5Result", testResultMap.get(testResult));
		testResult = Util.getUnsignedIntFromByte((byte) inputStream
				.read());
		values.put("Channel6Result", testResultMap.get(testResult));
		overallTest.add(testResult);

		// One 4-byte buffer is reused for all six readings, and each is converted before the next
		// read; if fewer than 4 bytes remain, the unfilled positions keep the previous reading's
		// bytes.
		byte[] floatNumber = new byte[4];
		inputStream.read(floatNumber);
		values.put("Channel1FinalReading",
				Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel2FinalReading",
				Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel3FinalReading",
				Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel4FinalReading",
				Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel5FinalReading",
				Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel6FinalReading",
				Util.convertCFloatToStringWithLittelEndian(floatNumber));

		// visual
		testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		overallTest.add(testResult);
		values.put("VisualTestResult", testResultMap.get(testResult));
		// audible
		testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		overallTest.add(testResult);
		values.put("AudialTestResult", testResultMap.get(testResult));
		// Overall result fails if any test failed, otherwise passes.
		if (overallTest.contains("2")){ 
			values.put("TestResult", testResultMap.get("2"));
		} else {
			values.put("TestResult", testResultMap.get("1"));
		}
		return values;
	}
	/**
	 * Progress text for the import dialog, built from the inherited percentage string.
	 */
	@Override
	public String getDisplay() {
		return dialogMessageResource.getMessage(
				"ImportingBumplog", new String[] {
						getPercentageFinishedString() });
	}

	/**
	 * Bump records need no preloaded data, unlike calibration records, which need session info.
	 */
	@Override
	public void init() {
				
	}
}
