/*
 * Decodes binary event-log records read from a gas-detection device into maps of named text
 * columns, using lookup tables of event types and event codes that the constructor builds. Before
 * any record is parsed, init must load the session rows for the device's serial number, because
 * parseLog looks up the matching session row to fill in gas type, unit, alarm subtype, operator
 * and location. parseLog reads one record's fields in a fixed order and resolves the type and code
 * to message keys. It then reads the code's numeric parameter in one of five ways chosen by the
 * table entry. getDisplay reports import progress.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the event tables and the loaded session rows across calls, so one instance can parse every
 * record of one device's log, with recordSize set to 16 for that log.
 */
public class IXEventUpdater extends AbstractIXUpdater {
	/**
	 * Keyed first by event type as a decimal string, then by event code. Each entry array holds
	 * the message key at index 0 and the parameter kind at index 1. For the CodeMap kind it also
	 * holds the sub-map of parameter values at index 2.
	 */
	private HashMap<String,Map<String,Object[]>> eventCodeMap;
	/**
	 * Event type number as a decimal string, mapped to the message key for that type's name.
	 */
	private HashMap<String,String> eventTypeMap;
	/**
	 * Session rows from the session log, keyed as Util expects; null until init succeeds.
	 */
	private Map<String, List<String[]>> sessionInfo;
	
	/**
	 * The five parameter kinds stored at index 1 of each event entry; parseLog switches on them to
	 * build EventDetail. ChannelAndFloatReading treats the parameter as a zero-based channel and
	 * shows the float reading.
	 */
	private static final int ChannelAndFloatReading=0;
	/**
	 * The parameter is ignored and only the float reading is shown.
	 */
	private static final int FloatReadingOnly = 1;
	/**
	 * No detail is produced at all.
	 */
	private static final int None = 2;
	/**
	 * The parameter text is looked up in the sub-map at index 2 and its message shown.
	 */
	private static final int CodeMap = 3;
	/**
	 * The parameter is shown as a plain number.
	 */
	private static final int General = 4;
	
	
	/**
	 * Sets the inherited table, file, error-key and record-size settings for this log kind and
	 * fills every lookup table. No device or database access happens here.
	 */
	public IXEventUpdater(Database db, String serialNumber){
	    log=Logger.getLogger("IXEventUpdater");
		this.db = db;
		this.serialNumber = serialNumber;
		tableName = "IXEventLog";
		ErrorKey = "EventLogProcessingError";
		fileName = "IXEventlog.bwt";
		recordSize=16;
		
		// Keys are the type byte as text, so a type byte of 4 finds "4" and the GasAlarmEvent key.
		eventTypeMap = new HashMap<String,String>();
		eventTypeMap.put("4", "GasAlarmEvent");
		eventTypeMap.put("3", "WarningEvent");
		eventTypeMap.put("2", "FaultEvent");
		eventTypeMap.put("1", "InformationEvent");
		
		eventCodeMap = new HashMap<String,Map<String,Object[]>>();
		
		// Warning codes. Most carry no detail; codes 18, 35 and 36 decode their parameter through
		// a sub-map, and 34 shows the float reading.
		HashMap<String,Object[]> warningEventcodeMap = new HashMap<String,Object[]>();
		warningEventcodeMap.put("1", new Object[]{"BatteryLow",None});
		warningEventcodeMap.put("2", new Object[]{"AbnormalShutdown",None});
		warningEventcodeMap.put("3", new Object[]{"TemperatureExceedSpec",None});
		warningEventcodeMap.put("4", new Object[]{"HumidityExceedSpec",None});
		warningEventcodeMap.put("5", new Object[]{"PressureExceedSpec",None});
		warningEventcodeMap.put("6", new Object[]{"BatteryUnchargeable",None});
		warningEventcodeMap.put("7", new Object[]{"SensorExceedRuntime",None});
		warningEventcodeMap.put("8", new Object[]{"CalDueSoon",None});
		warningEventcodeMap.put("9", new Object[]{"PumpNotFitted",None});
		warningEventcodeMap.put("10", new Object[]{"InsufficientBatteryVoltageToOperateEnforcer",None});
		warningEventcodeMap.put("11", new Object[]{"SimulatedWarning",None});
		warningEventcodeMap.put("12", new Object[]{"IRDAError",None});
		warningEventcodeMap.put("13", new Object[]{"DateTimeNotSet",None});
		warningEventcodeMap.put("14", new Object[]{"LanguageMemoryCorrupted",None});
		warningEventcodeMap.put("15", new Object[]{"GPSSignalLow",None});
		warningEventcodeMap.put("16", new Object[]{"WirelessConnectionNotEstablished",None});
		warningEventcodeMap.put("17", new Object[]{"NegativeReading",None});
		
		// These keys are powers of two, but parseLog matches the whole parameter text. A parameter
		// of 4 gives RadioPowerRail, while 3 matches no key and leaves the detail empty.
		HashMap<String,String> voltageFailureMap = new HashMap<String,String>();
		voltageFailureMap.put("1", "SensorPart");
		voltageFailureMap.put("2", "GasMCUPart");
		voltageFailureMap.put("4", "RadioPowerRail");
		voltageFailureMap.put("8", "MonitoringMCU");
		warningEventcodeMap.put("18", new Object[]{"SuppliedVoltageWarning",CodeMap,voltageFailureMap});
		warningEventcodeMap.put("19", new Object[]{"DropOutofMeshNetwork",None});
		warningEventcodeMap.put("20", new Object[]{"RadioSignalLow",None});
		warningEventcodeMap.put("21", new Object[]{"ThermalShockOccurred",None});
		warningEventcodeMap.put("22", new Object[]{"AtmosphericPressureShockOccurred",None});
		warningEventcodeMap.put("23", new Object[]{"PumpShutdownUnderBlockedFlow",None});
		warningEventcodeMap.put("24", new Object[]{"IPConflictDetected",None});
		warningEventcodeMap.put("25", new Object[]{"CannotJoinSafelinkOrIRNetworkDuetoSecurityKey",None});
		warningEventcodeMap.put("26", new Object[]{"RemoteWarningInformed",None});
		warningEventcodeMap.put("27", new Object[]{"StabilizationTimeoutDuringWarmup",None});
		warningEventcodeMap.put("28", new Object[]{"NoResponseFrom3PartyPersonalHealthMonitor",None});
		warningEventcodeMap.put("29", new Object[]{"ResponseTimeoutOfeSOSMessage",None});
		warningEventcodeMap.put("30", new Object[]{"InsufficientO2ForCatalyticSensor",None});
		warningEventcodeMap.put("31", new Object[]{"UnknownSensorInstalled",None});
		warningEventcodeMap.put("32", new Object[]{"BumpTestOverdue",None});
		warningEventcodeMap.put("33", new Object[]{"WarningSelfClears",None});		
		warningEventcodeMap.put("34", new Object[]{"PumpOperatingTempSpecExceeded",FloatReadingOnly});
		
		HashMap<String,String> networkFailureMap = new HashMap<String,String>();
		networkFailureMap.put("1", "UserConfigFileCorrupt");
		networkFailureMap.put("2", "FactoryConfigFileCorrupt");
		networkFailureMap.put("4", "InvalidSecuritySetting");
		warningEventcodeMap.put("35", new Object[]{"NetworkConfigFailure",CodeMap,networkFailureMap});
		
		HashMap<String,String> radioModuleFailureMap = new HashMap<String,String>();
		radioModuleFailureMap.put("1", "InternalCommunicationFailureBetweenGasAndRadio");
		radioModuleFailureMap.put("2", "InternalCommunicationFailureBetweenRadioAndWiFi");
		radioModuleFailureMap.put("4", "InternalCommunicationFailureBetweenRadioAndGPS");
		radioModuleFailureMap.put("8", "RadioProgramMemoryError");
		radioModuleFailureMap.put("16", "RadioFileSystemError");
		radioModuleFailureMap.put("32", "RadioLogMemoryError");
		warningEventcodeMap.put("36", new Object[]{"RadioModuleFailureDetected",CodeMap,radioModuleFailureMap});
		
		// Fault codes. Codes 1 to 6 decode their parameter through a sub-map, and 16 shows the raw
		// parameter number.
		HashMap<String,Object[]> faultEventcodeMap = new HashMap<String,Object[]>();
		HashMap<String,String> pumpFailureMap = new HashMap<String,String>();
		pumpFailureMap.put("1", "PumpNotWorking");
		pumpFailureMap.put("2", "PumpBlocked");
		faultEventcodeMap.put("1", new Object[]{"PumpFailure",CodeMap,pumpFailureMap});
		
		HashMap<String,String> communicationFailureMap = new HashMap<String,String>();
		communicationFailureMap.put("1", "InternalCommunicationErrorBetweenGasAndSensor");
		communicationFailureMap.put("2", "InternalCommunicationErrorBetweenGasAndMonitoring");
		communicationFailureMap.put("4", "InternalCommunicationErrorBetweenGasAndTempHumidityModule");
		communicationFailureMap.put("8", "InternalCommunicationErrorBetweenGasAndPressureModule");
		faultEventcodeMap.put("2", new Object[]{"InternalCommunicationFailure",CodeMap,communicationFailureMap});
		
		HashMap<String,String> internalMemoryFailureMap = new HashMap<String,String>();
		internalMemoryFailureMap.put("1", "InstrumentInformationMemoryError");
		internalMemoryFailureMap.put("2", "IncorrectInstrumentFirmware");
		internalMemoryFailureMap.put("16", "IncorrectSensorFirmware");
		internalMemoryFailureMap.put("32", "IncorrectGasRamTestError");
		internalMemoryFailureMap.put("64", "IncorrectSensorRamTestError");
		faultEventcodeMap.put("3", new Object[]{"InternalMemoryFailure",CodeMap,internalMemoryFailureMap});
		
		HashMap<String,String> internalHardwareFailureMap = new HashMap<String,String>();
		internalHardwareFailureMap.put("1", "VoltageFailureSensorPart");
		internalHardwareFailureMap.put("2", "VoltageFailureGasMCU");
		internalHardwareFailureMap.put("4", "VoltageFailureMoniteringMCU");
		internalHardwareFailureMap.put("8", "ElectronicOverRangeOccured");
		faultEventcodeMap.put("4", new Object[]{"InternalHardwareFailure",CodeMap,internalHardwareFailureMap});
		
		HashMap<String,String> internalSoftwareFailureMap = new HashMap<String,String>();
		internalSoftwareFailureMap.put("1", "InstrumentParameterOutofRange");
		internalSoftwareFailureMap.put("2", "SensorParameterOutofRange");
		internalSoftwareFailureMap.put("4", "IncorrectGasOpcodeTestError");
		internalSoftwareFailureMap.put("8", "IncorrectSensorOpcodeTestError");
		faultEventcodeMap.put("5", new Object[]{"InternalSoftwareFailure",CodeMap,internalSoftwareFailureMap});
		
		// Unlike the power-of-two maps, these keys run 0 to 3, so parameter 0 selects GasLogs.
		HashMap<String,String> logMemoryFailureMap = new HashMap<String,String>();
		logMemoryFailureMap.put("0", "GasLogs");
		logMemoryFailureMap.put("1", "EventLogs");
		logMemoryFailureMap.put("2", "GasEventSummary");
		logMemoryFailureMap.put("3", "SessionLogs");
		faultEventcodeMap.put("6", new Object[]{"LogMemoryError",CodeMap,logMemoryFailureMap});
		
		faultEventcodeMap.put("7", new Object[]{"CH1SensorFault",None});
		faultEventcodeMap.put("8", new Object[]{"CH2SensorFault",None});
		faultEventcodeMap.put("9", new Object[]{"CH3SensorFault",None});
		faultEventcodeMap.put("10", new Object[]{"CH4SensorFault",None});
		faultEventcodeMap.put("11", new Object[]{"CH5SensorFault",None});
		faultEventcodeMap.put("12", new Object[]{"CH6SensorFault",None});
		faultEventcodeMap.put("13", new Object[]{"SensorMixIncorrect",None});
		faultEventcodeMap.put("14", new Object[]{"BatteryFailure",None});
		faultEventcodeMap.put("15", new Object[]{"SafelinkMessageTimeout",None});
		faultEventcodeMap.put("16", new Object[]{"RemoteFaultInformed",General});
		faultEventcodeMap.put("17", new Object[]{"SimulatedFault",None});
		faultEventcodeMap.put("18", new Object[]{"SensorRemovedWhileDeviceOn",None});
		faultEventcodeMap.put("19", new Object[]{"NoSensorInDevice",None});
		faultEventcodeMap.put("20", new Object[]{"FaultSelfClears",None});

		// Information codes. Most carry no detail; 11, 48, 58 and 67 decode the parameter through
		// a sub-map, and the acknowledge codes 22, 25 and 26 show it as a number.
		HashMap<String,Object[]> informationEventcodeMap = new HashMap<String,Object[]>();
		informationEventcodeMap.put("1",new Object[]{"OperatorChanged",None});
		informationEventcodeMap.put("2",new Object[]{"LocationTagChanged",None});
		informationEventcodeMap.put("3",new Object[]{"UserProfileChanged",None});
		informationEventcodeMap.put("4",new Object[]{"InstrumentPowerOn",None});
		informationEventcodeMap.put("5",new Object[]{"InstrumentUserPoweroff",None});
		informationEventcodeMap.put("6",new Object[]{"InstrumentAutoPoweroff",None});
		informationEventcodeMap.put("7",new Object[]{"ConfigChangeViaPC",None});
		informationEventcodeMap.put("8",new Object[]{"SwitchedFromPerLELToPerVolAuto",None});
		informationEventcodeMap.put("9",new Object[]{"BumpTestSuccessful",None});
		informationEventcodeMap.put("10",new Object[]{"BumpTestFailed",None});
		HashMap<String,String> modeMap = new HashMap<String,String>();
		modeMap.put("0", "NormalMode");
		modeMap.put("1", "SafeMode");
		modeMap.put("2", "StealthMode");
		informationEventcodeMap.put("11",new Object[]{"OperationModeChanged",CodeMap,modeMap});
		informationEventcodeMap.put("12",new Object[]{"ZeroCalSuccessful",None});
		informationEventcodeMap.put("13",new Object[]{"ZeroCalFailed",None});
		informationEventcodeMap.put("14",new Object[]{"InertZeroCalSuccessful",None});
		informationEventcodeMap.put("15",new Object[]{"InertZeroCalFailed",None});
		informationEventcodeMap.put("16",new Object[]{"SpanCalSuccessful",None});
		informationEventcodeMap.put("17",new Object[]{"SpanCalFailed",None});
		informationEventcodeMap.put("18",new Object[]{"InertBumpSuccessful",None});
		informationEventcodeMap.put("19",new Object[]{"InertBumpFailed",None});
		informationEventcodeMap.put("20",new Object[]{"ButtonPressCalDueIgnored",None});
		informationEventcodeMap.put("21",new Object[]{"ButtonPressBumpDueIgnored",None});
		informationEventcodeMap.put("22",new Object[]{"ButtonPressAlarmAcknowledge",General});
		informationEventcodeMap.put("23",new Object[]{"ButtonPressLatchedAlarmAcknowledge",None});
		informationEventcodeMap.put("24",new Object[]{"ButtonPressAutoZeroFailureAcknowledge",None});
		informationEventcodeMap.put("25",new Object[]{"ButtonPressWarningAcknowledge",General});
		informationEventcodeMap.put("26",new Object[]{"ButtonPressFaultAcknowledge",General});
		informationEventcodeMap.put("27",new Object[]{"SafelinkMessageReceived",None});
		informationEventcodeMap.put("28",new Object[]{"SafelinkMessageTransmitted",None});
		informationEventcodeMap.put("29",new Object[]{"MessageReceivedFromLocationManager",None});
		informationEventcodeMap.put("30",new Object[]{"MessageSentToLocationManager",None});
		informationEventcodeMap.put("31",new Object[]{"PumpStarted",None});
		informationEventcodeMap.put("32",new Object[]{"PumpStopped",None});
		informationEventcodeMap.put("33",new Object[]{"ChargingStarted",None});
		informationEventcodeMap.put("34",new Object[]{"ChargingStopped",None});
		informationEventcodeMap.put("35",new Object[]{"ChargingCompleted",None});
		informationEventcodeMap.put("36",new Object[]{"NetworkModeSwitched",None});
		informationEventcodeMap.put("37",new Object[]{"PeakReadingReset",None});
		informationEventcodeMap.put("38",new Object[]{"TargetFlammableGasChanged",None});
		informationEventcodeMap.put("39",new Object[]{"TargetVOCGasChanged",None});
		informationEventcodeMap.put("40",new Object[]{"EnforcerCalSuccessful",None});
		informationEventcodeMap.put("41",new Object[]{"EnforcerCalFailed",None});
		informationEventcodeMap.put("42",new Object[]{"EnforcerBumpSuccessful",None});
		informationEventcodeMap.put("43",new Object[]{"EnforcerBumpFailed",None});
		informationEventcodeMap.put("44",new Object[]{"WirelessFunctionEnabled",None});
		informationEventcodeMap.put("45",new Object[]{"WirelessFunctionDisabled",None});
		informationEventcodeMap.put("46",new Object[]{"GPSFunctionEnabled",None});
		informationEventcodeMap.put("47",new Object[]{"GPSFunctionDisabled",None});
		HashMap<String,String> logMap = new HashMap<String,String>();
		logMap.put("0", "AllLogs");
		logMap.put("1", "GasLog");
		logMap.put("2", "EventLog");
		logMap.put("3", "CalLogs");
		logMap.put("4", "SessionLogs");
		informationEventcodeMap.put("48",new Object[]{"LogDataCleared",CodeMap,logMap});
		informationEventcodeMap.put("49",new Object[]{"ESOSMessageSent",None});
		informationEventcodeMap.put("50",new Object[]{"SafelinkModeStarted",None});
		informationEventcodeMap.put("51",new Object[]{"JoinedSafelinkNetwork",None});
		informationEventcodeMap.put("52",new Object[]{"SafelinkModeTerminated",None});
		informationEventcodeMap.put("53",new Object[]{"MeshNetworkStarted",None});
		informationEventcodeMap.put("54",new Object[]{"JoinedMeshNetwork",None});
		informationEventcodeMap.put("55",new Object[]{"MeshNetworkTerminated",None});
		informationEventcodeMap.put("56",new Object[]{"DateTimeAdjusted",None});
		informationEventcodeMap.put("57",new Object[]{"SensorMixChanged",None});
		HashMap<String,String> safelinkRoleMap = new HashMap<String,String>();
		safelinkRoleMap.put("1", "Attendant");
		safelinkRoleMap.put("2", "Entrant");
		safelinkRoleMap.put("3", "Repeater1");
		safelinkRoleMap.put("4", "Repeater2");
		informationEventcodeMap.put("58",new Object[]{"DeviceRoleAssignedInSafelinkMode",CodeMap,safelinkRoleMap});
		informationEventcodeMap.put("59", new Object[]{"SafelinkGetoutTransmitted",None});
		informationEventcodeMap.put("60", new Object[]{"SafelinkGetoutReceived",None});
		informationEventcodeMap.put("61", new Object[]{"SafelinkHelpTransmitted",None});
		informationEventcodeMap.put("62", new Object[]{"SafelinkHelpReceived",None});
		informationEventcodeMap.put("63", new Object[]{"AccessToConfigMenu",None});
		informationEventcodeMap.put("64", new Object[]{"AccessToInformationMenu",None});
		informationEventcodeMap.put("65", new Object[]{"ExitFromConfigurationMode",None});
		informationEventcodeMap.put("66", new Object[]{"ExitFromInformationMode",None});
		HashMap<String, String> memoryFullMap = new HashMap<String,String>();
		memoryFullMap.put("0", "SessionLogs");
		memoryFullMap.put("1", "GasLog");
		memoryFullMap.put("2", "EventLogs");
		memoryFullMap.put("3", "BumpTestLogs");
		memoryFullMap.put("4", "CalLogs");
		memoryFullMap.put("5", "MessageLogs");
		memoryFullMap.put("6", "RadioLogs");
		informationEventcodeMap.put("67", new Object[]{"MemoryFull",CodeMap,memoryFullMap});
		informationEventcodeMap.put("68", new Object[]{"SensorFWUpdated",None});
		informationEventcodeMap.put("69", new Object[]{"GasFWUpdated",None});
		informationEventcodeMap.put("70", new Object[]{"DataTransferModeStarted",None});
		informationEventcodeMap.put("71", new Object[]{"DataTransferModeEnded",None});
		
		// Gas alarm codes. Real alarm starts and ends carry a channel and reading, except
		// heat-index alarms, which carry only the reading. Simulated and remote alarms carry
		// nothing.
		HashMap<String,Object[]> gasAlarmEventcodeMap = new HashMap<String,Object[]>();
		gasAlarmEventcodeMap.put("1", new Object[]{"LowAlarmStarted",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("2", new Object[]{"HighAlarmStarted",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("3", new Object[]{"STELAlarmStarted",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("4", new Object[]{"TWAAlarmStarted",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("5", new Object[]{"HeatIndexAlarmStarted",FloatReadingOnly});
		gasAlarmEventcodeMap.put("6", new Object[]{"OverLimitAlarmStarted",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("7", new Object[]{"SimulatedLowAlarm",None});
		gasAlarmEventcodeMap.put("8", new Object[]{"SimulatedHighAlarm",None});
		gasAlarmEventcodeMap.put("9", new Object[]{"SimulatedSTELAlarm",None});
		gasAlarmEventcodeMap.put("10", new Object[]{"SimulatedTWAAlarm",None});
		gasAlarmEventcodeMap.put("11", new Object[]{"SimulatedHeatIndexAlarmStarted",None});
		gasAlarmEventcodeMap.put("12", new Object[]{"RemoteLowAlarmInformed",None});
		gasAlarmEventcodeMap.put("13", new Object[]{"RemoteHighAlarmInformed",None});
		gasAlarmEventcodeMap.put("14", new Object[]{"RemoteSTELAlarmInformed",None});
		gasAlarmEventcodeMap.put("15", new Object[]{"RemoteTWAAlarmInformed",None});
		
		// Codes 16 to 30 repeat the start codes 1 to 15 offset by 15 for the matching end events.
		// Only starts 1 and 2 get an alarm subtype in parseLog.
		gasAlarmEventcodeMap.put("16", new Object[]{"LowAlarmEnded",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("17", new Object[]{"HighAlarmEnded",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("18", new Object[]{"STELAlarmEnded",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("19", new Object[]{"TWAAlarmEnded",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("20", new Object[]{"HeatIndexAlarmEnded",FloatReadingOnly});
		gasAlarmEventcodeMap.put("21", new Object[]{"OverLimitAlarmEnded",ChannelAndFloatReading});
		gasAlarmEventcodeMap.put("22", new Object[]{"SimulatedLowAlarmEnded",None});
		gasAlarmEventcodeMap.put("23", new Object[]{"SimulatedHighAlarmEnded",None});
		gasAlarmEventcodeMap.put("24", new Object[]{"SimulatedSTELAlarmEnded",None});
		gasAlarmEventcodeMap.put("25", new Object[]{"SimulatedTWAAlarmEnded",None});
		gasAlarmEventcodeMap.put("26", new Object[]{"SimulatedHeatIndexAlarmEnded",None});
		gasAlarmEventcodeMap.put("27", new Object[]{"RemoteLowAlarmEnded",None});
		gasAlarmEventcodeMap.put("28", new Object[]{"RemoteHighAlarmEnded",None});
		gasAlarmEventcodeMap.put("29", new Object[]{"RemoteSTELAlarmEnded",None});
		gasAlarmEventcodeMap.put("30", new Object[]{"RemoteTWAAlarmEnded",None});
		
		
		// The outer keys match the type keys of eventTypeMap, so a known type always has a code
		// table.
		eventCodeMap.put("4", gasAlarmEventcodeMap);
		eventCodeMap.put("3", warningEventcodeMap);
		eventCodeMap.put("2", faultEventcodeMap);
		eventCodeMap.put("1", informationEventcodeMap);
	}
	
	/**
	 * Returns the same map that init loaded, not a copy, so changes by the caller are seen by
	 * parseLog.
	 */
	public Map<String, List<String[]>> getSessionInfo(){
		return sessionInfo;
	}

	/**
	 * Decodes one record into EventType, EventDescription, EventDetail, GasType, MeasurementUnit,
	 * AlarmSubType, OperatorName and Location, plus the id, serial number and start time. The
	 * fields must be read in this order, since each read advances the stream. Requires init to
	 * have run, because the session row is indexed without a null check.
	 */
	@Override
	public Map<String, String> parseLog(byte[] input) throws IOException, SQLException {
		Map<String, String> values = new HashMap<String, String>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
        
        // The first byte is the device's session id. As text, it is also used with StartTime to
        // find the session row.
        String deviceSessionId = Util.getUnsignedIntFromByte((byte) inputStream.read());
        values.put("DeviceSessionId", deviceSessionId );
		
        values.put("SerialNumber", serialNumber );
		
		// Reads the timestamp straight from the stream, leaving it at the event type byte.
		String startTime = new IXSetDateTime().getDateFromNTPBytes(inputStream);
		values.put("StartTime", startTime );
		
		// Type and code are single unsigned bytes, kept as decimal text to match the table keys.
		String eventType = Util.getUnsignedIntFromByte((byte) inputStream.read());
		String eventCode = Util.getUnsignedIntFromByte((byte) inputStream.read());
		
		// An unknown type yields an empty EventType instead of failing the record.
		String eventTypeDescription =  eventTypeMap.get(eventType);
		if(eventTypeDescription!=null){
			eventTypeDescription=databaseMessageResource.getMessage(eventTypeDescription);
		}else{
			eventTypeDescription="";
		}
		values.put("EventType", eventTypeDescription );
		
		Object[] eventData = null;		
		// The code is only looked up within its type's table, so the same code number means
		// different events under different types.
		Map<String,Object[]> map = eventCodeMap.get(eventType);
		if(map!=null){
			eventData = map.get(eventCode);
		}
		
		if(eventData!=null){
			values.put("EventDescription", databaseMessageResource.getMessage((String)eventData[0]));
		}else{
			// Unknown codes still produce a row, with the raw code kept in the description.
			values.put("EventDescription", "unknown event code:"+eventCode);
			
		}
		// The parameter is read for every record, even when the code ignores it, so that the float
		// that follows is read from the right place.
		String unsignedLong = String.valueOf((new UnsignedLong(inputStream).intValue()));
		
		// The last field is a four-byte little-endian C float, converted to text whether or not
		// the event uses it.
		byte[] floatNumber= new byte[4];
		inputStream.read(floatNumber);
		String floatReading =Util.convertCFloatToStringWithLittelEndian(floatNumber);
		
		// These default to empty so that every output column is present even for unknown or
		// detail-free codes.
		String eventDetail="";
		String gasType="";
		String measurementUnit="";
		String alarmSubType ="";
		
		// Picks the session row for this session id and time. Its columns 15 and 16 hold operator
		// and location, and pairs of columns from 3 up hold each channel's gas and unit.
		String[] sessionRow = Util.getSessionInfoForDeviceIdAndLogtime(sessionInfo,deviceSessionId,startTime);
		
		if(eventData!=null){
			// Chooses the meaning of the parameter from the kind stored at index 1 of the entry.
			// Unknown codes skip this and keep empty details.
			switch((Integer)eventData[1]){
			case ChannelAndFloatReading:
				// The parameter is a zero-based channel. For parameter 0, channelId is 1, so gas
				// type is column 3 and unit is column 4. For parameter 2, channelId is 3, giving
				// columns 7 and 8.
				int channelId= Integer.valueOf(unsignedLong)+1;
				gasType = sessionRow[2*channelId+1];
				measurementUnit = sessionRow[2*channelId+2];
				String eventDescription = (String)eventData[0];
				
				// Only low and high alarm starts read a subtype. For channelId 1, low uses column
				// 17 and high uses column 18.
				if(eventDescription.equals("LowAlarmStarted")){
					alarmSubType = sessionRow[2*channelId+15];
				}else if(eventDescription.equals("HighAlarmStarted")){
					alarmSubType = sessionRow[2*channelId+16];
				}
				eventDetail = floatReading; 
				break;
			case FloatReadingOnly:
				eventDetail = floatReading;
				break;
			case	CodeMap:
				// Cleared first so that a parameter missing from the sub-map gives an empty detail
				// rather than a wrong one.
				eventDetail = "";
				Map<String,String> subMap = (Map<String,String>)eventData[2];
				// The match is on the exact decimal text of the parameter. For example, parameter
				// 2 under PumpFailure gives the PumpBlocked message.
				if(subMap!=null && subMap.get(unsignedLong)!=null){
					eventDetail = databaseMessageResource.getMessage(subMap.get(unsignedLong));
				}
				break;
			case 	None:
				//do nothing
				break;
			case General:
				// The number is shown as-is, with no lookup.
				eventDetail = unsignedLong;
				break;
			}
		}
		values.put("EventDetail", eventDetail);
		
		values.put("GasType", gasType);
		values.put("MeasurementUnit", measurementUnit);
		values.put("AlarmSubType", alarmSubType);
		// Operator and location come from the session row for every record, whatever its event
		// type.
		values.put("OperatorName", sessionRow[15]);
		values.put("Location", sessionRow[16]);
		return values;
	}

	
	
	/**
	 * Progress text for the import, built by filling the completion percentage into the
	 * ImportingEventlog dialog message.
	 */
	@Override
	public String getDisplay() {
		return dialogMessageResource.getMessage("ImportingEventlog", new String[]{getPercentageFinishedString()});
	}

	/**
	 * Loads all session rows for this serial number with no time bounds, using a fresh session-log
	 * updater on the shared database instance. It must run before parseLog.
	 */
	@Override
	public void init() {
		try {
			sessionInfo = new IXSessionLogUpdater(Database.getInstance(), serialNumber).getSessionInfoForSN(serialNumber,null,null);
		} catch (Exception e) {
			// A failure is only logged, leaving sessionInfo as it was, so parsing can still be
			// attempted afterwards.
			log.error("Error: ", e);
		}
		
	}

}
