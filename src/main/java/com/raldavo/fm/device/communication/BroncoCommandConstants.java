/*
 * Holds the fixed code tables for an instrument with gas sensors in five slots: command and
 * configuration codes as short hexadecimal-style strings, lookup maps that turn codes read from
 * the instrument into gas names, slot names and localized event text, and fixed key and column
 * names. All members are static, and the maps are single shared HashMaps filled by static blocks
 * when the class is first initialized. Java runs static field initializers and static blocks in
 * the order they are written, so each map is created before the block that fills it, and
 * msgResource is created before the event table is built. The non-final configuration-code fields
 * stay null until the last static block assigns them. Building the event table calls the database
 * message resource twice per entry, so the localized text is fixed at class load, and an exception
 * there stops the class from initializing.
 */
package com.raldavo.fm.device.communication;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is never instantiated for its data; callers reach members through the class name.
 * Reading a map or a non-final field triggers class initialization, which runs every static block
 * below, including the message lookups. Reading a final String constant that has a literal value
 * does not, because the compiler copies that value into the caller.
 */
public class BroncoCommandConstants {
	
	/**
	 * Filled in the same static block as sensorClassIDs, with the same five keys "10" to "14", so
	 * one class ID can be looked up in both maps. For example, "13" gives "Slot4" here and "LEL"
	 * in sensorClassIDs.
	 */
	public static Map<String, String> slotClassIDs = new HashMap<String, String>();
	/**
	 * Only five keys exist in this map, and get returns null for any other ID, as HashMap does for
	 * a missing key. Callers must check for null before using the result.
	 */
	public static Map<String, String> sensorClassIDs = new HashMap<String, String>();
	/**
	 * Keys are four-character codes with uppercase hexadecimal letters. String keys compare
	 * case-sensitively, so a lookup with "461a" does not find "461A" and returns null.
	 */
	public static Map<String, EventRecordInfo> eventIDs = new HashMap<String, EventRecordInfo>();
	/**
	 * This map uses its own numbering. The same gas has a different key here than in
	 * iDoxConfigGasIdMap and the GasId_ constants. For example, CO is "01" here, "02" in
	 * iDoxConfigGasIdMap and "2" in GasId_CO, so a code from one table can't be used to look up
	 * another.
	 */
	public static Map<String,String> sensorMake=new HashMap<String,String>();
	/**
	 * Maps a gas name to an integer. The keys are exactly the fifteen gas names returned by
	 * sensorMake and iDoxConfigGasIdDecimalMap, so a name from either map can be passed in
	 * directly. get returns a boxed Integer, and null for any other string such as "4R", which
	 * throws NullPointerException if unboxed into an int.
	 */
	public static Map<String,Integer> presionsMap=new HashMap<String,Integer>();
	/**
	 * Keys are a gas name joined to "_BumpThreshold", and values are two-digit uppercase
	 * hexadecimal text, for example "NH3_BumpThreshold" gives "0A".
	 */
	public static Map<String,String> iDoxConfigGasIdMap=new HashMap<String,String>();
	/**
	 * Holds the reverse of iDoxConfigGasIdMap: its hexadecimal codes written in decimal, mapped
	 * back to the bare gas name. For example, "0A" is 10, and "10" here gives "NH3". Keys have no
	 * leading zero, so a lookup with "01" returns null while "1" gives "H2S".
	 */
	public static Map<String,String> iDoxConfigGasIdDecimalMap=new HashMap<String,String>();
	
	/**
	 * Gives a third numbering of the same fifteen gases, as decimal strings starting at "0". H2S
	 * is "0" here, "02" in sensorMake and "01" in iDoxConfigGasIdMap.
	 */
	public static final String GasId_CO = "2";
	public static final String GasId_H2S = "0";
	public static final String GasId_O2 = "1";
	public static final String GasId_LEL = "6";
	public static final String GasId_H2 = "13";
	public static final String GasId_SO2 = "3";
	public static final String GasId_CO2 = "12";
	public static final String GasId_IRLEL = "15";
	public static final String GasId_NH3 = "9";
	public static final String GasId_VOC = "7";
	public static final String GasId_CL2 = "8";
	public static final String GasId_NO2 = "14";
	public static final String GasId_HCN = "11";
	public static final String GasId_NO = "10";
	public static final String GasId_COH = "16";
	static{
		// The codes jump from "0E" (14) to "10" (16), so no gas has "0F" here and
		// iDoxConfigGasIdDecimalMap has no key "15".
		iDoxConfigGasIdMap.put("H2S_BumpThreshold", "01");
		iDoxConfigGasIdMap.put("CO_BumpThreshold", "02");
		iDoxConfigGasIdMap.put("O2_BumpThreshold", "03");
		iDoxConfigGasIdMap.put("NH3_BumpThreshold", "0A");
		iDoxConfigGasIdMap.put("CO2_BumpThreshold", "0B");
		iDoxConfigGasIdMap.put("SO2_BumpThreshold", "0C");
		iDoxConfigGasIdMap.put("HCN_BumpThreshold", "0D");
		iDoxConfigGasIdMap.put("CL2_BumpThreshold", "0E");
		iDoxConfigGasIdMap.put("NO2_BumpThreshold", "10");
		iDoxConfigGasIdMap.put("LEL_BumpThreshold", "11");
		iDoxConfigGasIdMap.put("VOC_BumpThreshold", "12");
		iDoxConfigGasIdMap.put("NO_BumpThreshold", "16");
		iDoxConfigGasIdMap.put("H2_BumpThreshold", "17");
		iDoxConfigGasIdMap.put("IRLEL_BumpThreshold", "18");
		iDoxConfigGasIdMap.put("COH_BumpThreshold", "19");
		
	}
	
	static {
		// Has fifteen entries, one for each entry of iDoxConfigGasIdMap, and each key is the
		// decimal value of that map's hexadecimal code.
		iDoxConfigGasIdDecimalMap.put("1", "H2S");
		iDoxConfigGasIdDecimalMap.put("2", "CO");
		iDoxConfigGasIdDecimalMap.put("3", "O2");
		iDoxConfigGasIdDecimalMap.put("10", "NH3");
		iDoxConfigGasIdDecimalMap.put("11", "CO2");
		iDoxConfigGasIdDecimalMap.put("12", "SO2");
		iDoxConfigGasIdDecimalMap.put("13", "HCN");
		iDoxConfigGasIdDecimalMap.put("14", "CL2");
		iDoxConfigGasIdDecimalMap.put("16", "NO2");
		iDoxConfigGasIdDecimalMap.put("17", "LEL");
		iDoxConfigGasIdDecimalMap.put("18", "VOC");
		iDoxConfigGasIdDecimalMap.put("22", "NO");
		iDoxConfigGasIdDecimalMap.put("23", "H2");
		iDoxConfigGasIdDecimalMap.put("24", "IRLEL");
		iDoxConfigGasIdDecimalMap.put("25", "COH");
	}
	
	/**
	 * This field must stay above the event-table block. If it were moved below, that block would
	 * call getMessage on null, and class initialization would fail with
	 * ExceptionInInitializerError. It is package-private, so other classes in this package can
	 * read it.
	 */
	static ResourceLocator msgResource = MessageResourceFactory
			.getDatabaseMessageResource();
	
	static {
		// IRLEL is the only gas given 2; every other gas gets 0 or 1.
		presionsMap.put("H2S", 1);
		presionsMap.put("CO", 0);
		presionsMap.put("O2", 1);
		presionsMap.put("LEL", 0);
		presionsMap.put("IRLEL", 2);
		presionsMap.put("H2", 0);
		presionsMap.put("SO2", 1);
		presionsMap.put("CO2", 0);
		presionsMap.put("NH3", 0);
		presionsMap.put("VOC", 0);
		presionsMap.put("CL2", 1);
		presionsMap.put("NO2", 1);
		presionsMap.put("HCN", 1);
		presionsMap.put("NO", 0);
		presionsMap.put("COH", 0);
	}
	//SensorMake gas types 
	static{
		// Keys run from "01" to "0F" with no gaps, written as two uppercase hexadecimal digits. A
		// numeric code must be formatted with a leading zero and uppercase letters to match: 10
		// becomes "0A", while "A" or "0a" returns null.
		sensorMake.put("01", "CO");
		sensorMake.put("02", "H2S");
		sensorMake.put("03","O2");
		sensorMake.put("04","LEL");
		sensorMake.put("05","H2");
		sensorMake.put("06","SO2");
		sensorMake.put("07","CO2");
		sensorMake.put("08","IRLEL");
		sensorMake.put("09","NH3");
		sensorMake.put("0A","VOC");
		sensorMake.put("0B","CL2");
		sensorMake.put("0C","NO2");
		sensorMake.put("0D","HCN");
		sensorMake.put("0E","NO");
		sensorMake.put("0F","COH");
	}
	
	static {
		sensorClassIDs.put("12", "H2S");
		sensorClassIDs.put("11", "CO");
		sensorClassIDs.put("10", "O2");
		sensorClassIDs.put("13", "LEL");
		// The fifth class ID maps to "4R", not to one of the gas names used by the other maps. A
		// name taken from here can therefore be absent from presionsMap.
		sensorClassIDs.put("14", "4R");
		slotClassIDs.put("10", "Slot1");
		slotClassIDs.put("11", "Slot2");
		slotClassIDs.put("12", "Slot3");
		slotClassIDs.put("13", "Slot4");
		slotClassIDs.put("14", "Slot5");
	}
	
	//event ids mapped to event category and localized description
	static {
		// The first two characters of the key group the categories: "46" keys are UserEvent, "45"
		// keys SensorEvent, "22" keys EventFromDock, "44" keys UnitEvent and "40" keys
		// FleetManagerEvent. The final entry "4245" is a SensorEvent, so read the category from
		// the EventRecordInfo rather than from the key prefix.
		eventIDs.put("4600", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("PowerUp")));
		eventIDs.put("4601", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("ShutDown")));
		eventIDs.put("4602", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("BumpStart")));
		eventIDs.put("4603", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("CalibrationStart")));
		eventIDs.put("4604", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("SelfTestFailIgnored")));
		eventIDs.put("4605", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("LowAlarmAck")));
		eventIDs.put("4606", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("BumpDueIgnored")));
		eventIDs.put("4607", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("CalDueIgnored")));
		eventIDs.put("4608", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("AutoZeroFailIgnored")));
		eventIDs.put("4609", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("BumpFailIgnored")));
		eventIDs.put("4610", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("CalFailIgnored")));
		// Codes that are not listed, such as "4611", return null from get, so callers that decode
		// an event log must handle an unknown event ID.
		eventIDs.put("461A", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("OverLimitIgnored")));
		eventIDs.put("461B", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("LatchedAlarmIgnored")));
		eventIDs.put("461C", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("WatchdogResetIgnored")));
		eventIDs.put("461D", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("BeepFailIgnored")));
		eventIDs.put("461E", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("LEDFailIgnored")));
		eventIDs.put("4625", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("AVBeepTest")));
		eventIDs.put("4626", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("AVLEDTest")));
		eventIDs.put("461F", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("ClearSTELTWA")));
		eventIDs.put("4622", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("NFCConfigUpdated")));
		eventIDs.put("4623", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("NFCCalibrationStarted")));
		eventIDs.put("4624", new EventRecordInfo(msgResource.getMessage("UserEvent"), msgResource.getMessage("NFCBumpStarted")));
		// The per-slot entries come in runs of five in slot order: "4500" to "4504" for alarm
		// start, "4525" to "4529" for baseline, and "452A" to "452E" for sensitivity. Slot n's
		// code is the first code of its run plus n−1 in hexadecimal, so slot 4's sensitivity code
		// is "452A" + 3 = "452D".
		eventIDs.put("4500", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot1AlarmStart")));
		eventIDs.put("4501", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot2AlarmStart")));
		eventIDs.put("4502", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot3AlarmStart")));
		eventIDs.put("4503", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot4AlarmStart")));
		eventIDs.put("4504", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot5AlarmStart")));
		eventIDs.put("4505", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("OverLimitAlarmEnded")));
		eventIDs.put("4506", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("NegativeoverLimitAlarmEnded")));
		eventIDs.put("4507", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("AlarmEnded")));
		eventIDs.put("4525", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot1Baseline")));
		eventIDs.put("4526", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot2Baseline")));
		eventIDs.put("4527", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot3Baseline")));
		eventIDs.put("4528", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot4Baseline")));
		eventIDs.put("4529", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot5Baseline")));
		eventIDs.put("452A", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot1Senstivity")));
		eventIDs.put("452B", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot2Senstivity")));
		eventIDs.put("452C", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot3Senstivity")));
		eventIDs.put("452D", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot4Senstivity")));
		eventIDs.put("452E", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("Slot5Senstivity")));
		// The dock entries are not inserted in numeric order. HashMap iteration order does not
		// follow insertion order in any case, so code that lists events must sort them or look up
		// the keys it needs.
		eventIDs.put("2220", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("BRDockModeStarted")));
		eventIDs.put("2200", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockModeEnded")));
		eventIDs.put("2201", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockShutDown")));
		eventIDs.put("2221", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockChargeStarted")));
		eventIDs.put("2222", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockChargeEnded")));
		eventIDs.put("2202", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockBumpStarted")));
		eventIDs.put("2203", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockCalibrationStarted")));
		eventIDs.put("2223", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockDatalogUploadStarted")));
		eventIDs.put("2224", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockDatalogUploadEnded")));
		eventIDs.put("2225", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockEventUpload")));
		eventIDs.put("2226", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockConfigUpdate")));
		eventIDs.put("2227", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockDatetimeChanged")));
		eventIDs.put("2247", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockAVBeepTest")));
		eventIDs.put("2248", new EventRecordInfo(msgResource.getMessage("EventFromDock"), msgResource.getMessage("DockAVLEDTest")));
		eventIDs.put("4403", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("SelfTestStarted")));
		eventIDs.put("4404", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("SelfTestEnded")));
		eventIDs.put("4405", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("InstrumentError")));
		eventIDs.put("4414", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("AutoShutdown")));
		eventIDs.put("4415", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("BatteryLowStarted")));
		eventIDs.put("4416", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("BatteryNormalStarted")));
		eventIDs.put("4417", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("BatteryCriticalStarted")));
		eventIDs.put("4406", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("WatchdogReset")));
		eventIDs.put("4407", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("BumpTestCompleted")));
		eventIDs.put("4408", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("CalibrationZeroStarted")));
		eventIDs.put("4409", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("CalibrationZeroEnded")));
		eventIDs.put("440A", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("CalibrationSpanStarted")));
		eventIDs.put("440B", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("CalibrationSpanCompleted")));
		eventIDs.put("440C", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("EventLogfileReset")));
		eventIDs.put("440D", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("BumpLogfileReset")));
		eventIDs.put("440E", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("IRLockIgnored")));
		eventIDs.put("440F", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("AutoZeroStarted")));
		eventIDs.put("4410", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("AutoZeroCompleted")));
		eventIDs.put("4411", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("CalibrationCompleted")));
		eventIDs.put("4428", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("PeriodicLoggingInterval")));
		eventIDs.put("4429", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("PumpBlockTestStarted")));
		eventIDs.put("442A", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("PumpBlockTestEnded")));
		eventIDs.put("442B", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("PumpUnblockTestStarted")));
		eventIDs.put("442C", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("PumpUnblockTestEnded")));
		eventIDs.put("442D", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("SensorWarmgUpStarted")));
		eventIDs.put("442E", new EventRecordInfo(msgResource.getMessage("UnitEvent"), msgResource.getMessage("SensorWarmUpEnd")));
		eventIDs.put("4026", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMConfigurationUpdated")));
		eventIDs.put("4050", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMFWUploaded")));
		eventIDs.put("4003", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMCalibrationStarted")));
		eventIDs.put("4027", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMDatetimeChanged")));
		eventIDs.put("4023", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMDatalogUploadStarted")));
		eventIDs.put("4024", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMDatalogUploadCompleted")));
		eventIDs.put("4025", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMEventUpload")));
		eventIDs.put("4051", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMResetLogs")));
		eventIDs.put("4052", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMResetAll")));
		eventIDs.put("4053", new EventRecordInfo(msgResource.getMessage("FleetManagerEvent"), msgResource.getMessage("FMSetSerialNo")));
		// Every key in this block is distinct, so each put adds a new entry. A later put with an
		// existing key would silently replace the earlier event.
		eventIDs.put("4245", new EventRecordInfo(msgResource.getMessage("SensorEvent"), msgResource.getMessage("LELOverLimitProtect")));
	}
	//configuration ids
	public static String EventTypeColumnName;
	/**
	 * These fields are neither final nor initialized where declared, and they stay null until the
	 * last static block assigns them. Nothing in the earlier blocks reads them, so callers always
	 * see the assigned values. Any code may reassign one, though, which changes it for every user.
	 * Being non-final, they are read at run time instead of being copied into callers. The
	 * ColumnName fields hold plain words, while the rest hold codes.
	 */
	public static String SerialNumberColumnName;
	public static String LogTimeColumnName;
	public static String LogTypeColumnName;
	public static String RecordTypeColumnName;
	public static String BatteryPackSNColumnName;
	public static String BatteryPackHardwareRevisionColumnName;
	public static String Slot1SensorTypeColumnName;
	public static String Slot2SensorTypeColumnName;
	public static String Slot3SensorTypeColumnName;
	public static String Slot4SensorTypeColumnName;
	public static String Slot5SensorTypeColumnName;
	public static String Slot1SensorType;
	public static String Slot2SensorType;
	public static String Slot3SensorType;
	public static String Slot4SensorType;
	public static String Slot5SensorType;
	/**
	 * The fields from here to AtexPerformanceCompliance, except Slot5SensorMake, get two-character
	 * codes in the last static block. Most other configuration fields get four-character codes.
	 */
	public static String LowAlarmSetPoint;
	public static String HighAlarmSetPoint;
	public static String SensorEnable;
	public static String CalRemindTime;
	public static String CalibrationInterval;
	public static String BumpRemindTime;
	public static String LastCalibrationDate;
	public static String BumpTestInterval;
	public static String LastBumpDate;
	public static String TWAPeriod;
	public static String TWAMethod;
	public static String BumpTestThreshold;
	public static String CalSpanGas;
	public static String TWAAlarmSestPoint;
	public static String STELPeriod;
	public static String STELAlarmSetPoint;
	public static String GasReading;
	public static String StelReading;
	public static String TWAReading;
	public static String LowAlarmACKEnable;
	public static String AutoZeroEnable;
	/**
	 * DisplayUnits and SensorUnits are both assigned "1C", so that code alone can't tell which
	 * field it came from.
	 */
	public static String DisplayUnits;
	public static String ExtraResolution;
	/**
	 * SensorMake is "33", and Slot5SensorMake is "1433", which is slot 5's slotClassIDs key "14"
	 * followed by "33". Slot5SensorMake also equals BRONCO_SLOT5_SENSOR_MAKE.
	 */
	public static String SensorMake;
	public static String Slot5SensorMake;
	public static String SensorUnits;
	public static String AtexPerformanceCompliance;
	/**
	 * Several pairs below share a code: CorrectionFactor and LELCorrrectionFactor ("1521"),
	 * Enable208Reading and O2208Enable ("1522"), Slot5_CorrectionFactoVOC and VOCCorrectionFacotor
	 * ("1520"), PercentageOfCH4 and PercentageForCH4 ("151E"), ConfiguredLanguage and
	 * DeviceLanguage ("4102"), EnableLatchingAlarm and LatchingAlarms ("1515"), DatalogInterval
	 * and DatalogIntervalForLog ("4103"), Slot4_LELGasType and LELGasType ("1538"), and
	 * Slot5_VOCGasType and VOCGasType ("1539"). A reverse map from code to field name would
	 * therefore collide on these.
	 */
	public static String CorrectionFactor;
	public static String Slot5CalSpanGas;
	/**
	 * These codes are "4508", "4509", "4510", "451A" and "451B". After "4509" comes "4510" rather
	 * than the hexadecimal "450A", so a later slot's code can't be computed from slot 1's; use
	 * each field.
	 */
	public static String SensorOptionFlagForSlot1;
	public static String SensorOptionFlagForSlot2;
	public static String SensorOptionFlagForSlot3;
	public static String SensorOptionFlagForSlot4;
	public static String SensorOptionFlagForSlot5;
	/**
	 * Unlike the option flags, these codes are consecutive in hexadecimal: "451C" to "451F", then
	 * "4520" for slot 5.
	 */
	public static String SensorStatusSlot1;
	public static String SensorStatusSlot2;
	public static String SensorStatusSlot3;
	public static String SensorStatusSlot4;
	public static String SensorStatusSlot5;
	public static String ConfiguredLanguage;
	public static String InstrumentOpts;
	public static String Enable208Reading;
	public static String Temperature;
	public static String BatteryVoltage;
	public static String InstrumentStatus;
	public static String PercentageOfCH4;
	public static String OperatorID;
	public static String BLEPairing;
	public static String LocationID;
	public static String Slot4_LELGasType;
	public static String Slot5_CorrectionFactoVOC;
	public static String Slot5_VOCGasType;
	public static String BatteryPackSN;
	public static String BatteryPackHardwareRevision;
	public static String PeriodicLoggingInterval;
	public static String ZeroRecordsRepeast;
	public static String StealthMode;
	public static String EnableLatchingAlarm;
	public static String EnableDLS;
	public static String EnablePeaktimeDisplay;
	public static String LELOverSpan;
	public static String O2208Enable;
	public static String ConfidenceBeep;
	public static String LELCorrrectionFactor;
	public static String extraRes;
	public static String VOCCorrectionFacotor;
	public static String PercentageForCH4;
	public static String OperationMode;
	public static String IntelliflashMode;
	public static String IntelliflashOptions;
	public static String IntelliflashInterval;
	public static String DatalogInterval;
	public static String DatalogIntervalForLog;
	public static String DeviceLanguage;
	public static String ClearPeak;
	public static String FlipDisplay;
	public static String CalIRLock;
	public static String HoleWatchMode;
	public static String StelTwaBackUp;
	public static String PowerOffButtonDisable;
	public static String BLEEnable;
	public static String NFCEnable;
	public static String StartupText;
	/**
	 * SerialNumber, HWVersion and FWVersion get the same codes as BRONCO_SERIAL_NUMBER,
	 * BRONCO_HARDWARE_VERSION and BRONCO_FIRMWARE_VERSION. Those constants are copied into callers
	 * at compile time, while these fields are read when used.
	 */
	public static String SerialNumber;
	public static String FWVersion;
	public static String HWVersion;
	public static String LatchingAlarms;
	public static String LockoutOnSelfTestError;
	public static String ForceBump;
	public static String ForceCal;
	public static String ConfidenceeBeepInterval;
	public static String UTCOffsetMin;
	/**
	 * Unlike the fields around it, this one is final with a literal value, so it can't be
	 * reassigned and its value is fixed at compile time. Its name differs from the dock code
	 * Timezone ("233D") further down only in letter case, and Java names are case-sensitive.
	 */
	public static final String TimeZone = "153A";
	public static final String TimeZoneDST = "1512";
	public static String LELGasType;
	public static String VOCGasType;
	public static String VOC3PointCalibration;
	public static String SpanHighGasConcentration;
	public static String LogDownloadSinceLast;
	public static String InertModeLowAlarm;
	public static String InertModeHighAlarm;
	public static String RAESensorInstalled;
	public static String EnabledTimeDisplay;
	
	/**
	 * These are compile-time constants. Each class that reads one gets the value copied in, so
	 * changing a value here takes effect only after those classes are recompiled.
	 */
	public static final String BRONCO_USER_CONFIG_BULK = "4200";
	public static final String BRONCO_DATALOG_FILE = "4204";
	public static final String BRONCO_EVENTLOG_FILE = "4202";
	public static final String BRONCO_DEVICE_LOG_FILE = "4201";
	/**
	 * BRONCO_BOOTLOAD_FILE, DETECTOR_FIRMWARE_ALL_INVOKE and DETECTOR_FIRMWARE_MAIN_FILE all hold
	 * "4203". They can't be told apart by value, and a switch can list "4203" only once.
	 */
	public static final String BRONCO_BOOTLOAD_FILE = "4203";
	public static final String BRONCO_USER_CONFIG_MFG = "4205";
	public static final String BRONCO_ASP_DATALOG_FILE = "1612";
	public static final String BRONCO_ASP_DEVICELOG_FILE = "1614";
	/**
	 * Unlike the bare codes around it, this value already has "=1" after its four-character code.
	 */
	public static final String ASP_BUILD_BULK_CONFIG = "174E=1";
	public static final String READ_BULK_CONFIG_FROM_ASP_TO_ICM = "4126";
	public static final String BRONCO_SERIAL_NUMBER = "4301";
	public static final String BRONCO_HARDWARE_VERSION = "4302";
	public static final String BRONCO_FIRMWARE_VERSION = "4303";
	public static final String BRONCO_RESTORE_FACTORY_DEFAULTS = "";
	public static final String BRONCO_SLOT5_SENSOR_MAKE = "1433";
	public static final String RESET = "4304";
	public static final String DONGLE_FIRMWARE_VERSION = "3001";
	public static final String DONGLE_FIRMWARE_FILE = "3000";
	public static final String WRITE_TEST_NFC_CARD = "4709";
	public static final String WRITE_CAL_NFC_CARD = "413D";
	public static final String WRITE_BUMP_NFC_CARD = "413C";
	public static final String SET_INSTRUMENT_DATETIME = "1510";
	public static final String DETECTOR_FIRMWARE_ALL_INVOKE = "4203";
	public static final String DETECTOR_FIRMWARE_MAIN_FILE = "4203";
	public static final String BRONCO_CLEAR_EVENT_LOG = "4104";
	public static final String BRONCO_CLEAR_DATA_LOG = "4105";
	public static final String BRONCO_ENTER_FILE_MODE = "1769";
	public static final String BRONCO_EXIT_FILE_MODE = "176A";
	/**
	 * Unlike the per-slot sensor type codes, whose first two characters change per slot ("1034",
	 * "1134"), these five all start with "10", and only the last digit changes: slot 3 is "1092".
	 */
	public static final String BRONCO_START_CAL = "4141";
	public static final String BRONCO_SELECT_CAL_SLOT = "4146";
	public static final String BRONCO_SET_SPAN_SLOT1 = "1090";
	public static final String BRONCO_SET_SPAN_SLOT2 = "1091";
	public static final String BRONCO_SET_SPAN_SLOT3 = "1092";
	public static final String BRONCO_SET_SPAN_SLOT4 = "1093";
	public static final String BRONCO_SET_SPAN_SLOT5 = "1094";
	public static final String BRONCO_COMPENSATION_FACTORS = "153D";
	public static final String BRONCO_BUMP_EVENTLOG_FILE = "4206";
	public static final String BRONCO_VERIFIER_FILE = "9007";
	public static final String FACTORY_CONFIG_FINISHED = "A0EF";
	public static final String CONTRAST_RATE = "A011";
	public static final String BRONCO_BLANK_SN = "QA100-000001";
	/**
	 * These two and ENGINEERING_MODE (0) further down are int mode values. They are unlike
	 * OPERATION_MODE just below, which is a code string, and unlike the OperationMode field, which
	 * is "151F".
	 */
	public static final int MANUFACTURE_MODE = 2;
	public static final int USER_MODE = 3;
	public static final String OPERATION_MODE = "A040";
	public static final String DETECTOR_FIRMWARE_SENSOR_FILE = "9010";
	public static final String DETECTOR_FIRMWARE_MAIN_INVOKE = "24D5";
	public static final int DETECTOR_FIRMWARE_ALL_INVOKE_TIMEOUT = 10000;
	public static final int SMALLEST_WARNING_NUMBER = 128;
	public static final String DETECTOR_FIRMWARE_SENSOR_INVOKE = "A0D1";

	/**
	 * The port names are fixed. One port is for configuration and four are for verification, so a
	 * different port layout means changing these constants and recompiling the classes that read
	 * them.
	 */
	public static final String DEVICE_CONFIG_PORT = "COM5";
	public static final String DEVICE_VERIFY_1 = "COM6";
	public static final String DEVICE_VERIFY_2 = "COM7";
	public static final String DEVICE_VERIFY_3 = "COM8";
	public static final String DEVICE_VERIFY_4 = "COM9";
	public static final String BRONCO_CLEAR_LOG="A0C2";
	public static final String POWEROFF = "A0E4";
	/**
	 * These are strings "0", "1" and "2", not ints, so they must be compared with equals.
	 * "1".equals(1) is false.
	 */
	public static final String LABVIEWOPEN = "0";
	public static final String LABVIEWCLOSE = "1";
	public static final String LABVIEWCLOSEANDPURGE = "2";
	public static final String BRONCO_RESET_FACTORY_DEFAULT="A0C3";
	  /**
	   * The destination values are bytes. 2 and 1 are stored as written.
	   */
	  public static final byte DESTINATION_DONGLE = 2;
	  
	  
	  /**
	   * As a byte, -128 has the bit pattern 0x80. When compared with an int, a byte is widened
	   * with its sign, so b == 0x80 is false for this value. Compare with DESTINATION_DETECTOR
	   * itself, or mask first, as in (b & 0xFF) == 0x80.
	   */
	  public static final byte DESTINATION_DETECTOR = -128;
	  
	  public static final byte DESTINATION_FLEETMANAGER = 1;
	  
	  /**
	   * The byte -1 has the bit pattern 0xFF, and masking gives (b & 0xFF) == 255. The same sign
	   * rule as DESTINATION_DETECTOR applies when comparing it with an int.
	   */
	  public static final byte EMPTY_EVENT = -1;
	  
	  /**
	   * These header texts are fixed. Matching them with String.equals needs the exact text,
	   * letter case included.
	   */
	  public static final String BRONCO_DATALOG_HEADER = "BW Ultra datalog file";
	  
	  public static final String BRONCO_EVENTLOG_HEADER = "BW Ultra event log file";
	  
	  static {
	      EventTypeColumnName = "UnitStatus";
	      SerialNumberColumnName = "SerialNumber";
	      LogTimeColumnName = "LogTime";
	      LogTypeColumnName = "LogType";
	      RecordTypeColumnName = "RecordType";
	      BatteryPackSNColumnName = "BatteryPackSN";
	      BatteryPackHardwareRevisionColumnName = "BatteryPackHardwareRevision";
	      Slot1SensorTypeColumnName = "Slot1_SensorType";
	      Slot2SensorTypeColumnName = "Slot2_SensorType";
	      Slot3SensorTypeColumnName = "Slot3_SensorType";
	      Slot4SensorTypeColumnName = "Slot4_SensorType";
	      Slot5SensorTypeColumnName = "Slot5_SensorType";
	      // Each slot's code is its slotClassIDs key followed by "34". For example, "12" (Slot3)
	      // gives "1234".
	      Slot1SensorType = "1034";
	      Slot2SensorType = "1134";
	      Slot3SensorType = "1234";
	      Slot4SensorType = "1334";
	      Slot5SensorType = "1434";
	      LowAlarmSetPoint = "21";
	      HighAlarmSetPoint = "22";
	      SensorEnable = "24";
	      CalRemindTime = "13";
	      CalibrationInterval = "14";
	      BumpRemindTime = "15";
	      LastCalibrationDate = "45";
	      BumpTestInterval = "16";
	      LastBumpDate = "44";
	      TWAPeriod = "17";
	      TWAMethod = "18";
	      BumpTestThreshold = "1D";
	      CalSpanGas = "1E";
	      TWAAlarmSestPoint = "1F";
	      STELPeriod = "19";
	      STELAlarmSetPoint = "20";
	      GasReading = "38";
	      StelReading = "35";
	      TWAReading = "36";
	      LowAlarmACKEnable = "25";
	      AutoZeroEnable = "29";
	      DisplayUnits = "1C";
	      ExtraResolution = "27";
	      SensorMake = "33";
	      Slot5SensorMake = "1433";
	      SensorUnits = "1C";
	      AtexPerformanceCompliance = "3D";
	      CorrectionFactor = "1521";
	      Slot5CalSpanGas = "1532";
	      SensorOptionFlagForSlot1 = "4508";
	      SensorOptionFlagForSlot2 = "4509";
	      SensorOptionFlagForSlot3 = "4510";
	      SensorOptionFlagForSlot4 = "451A";
	      SensorOptionFlagForSlot5 = "451B";
	      SensorStatusSlot1 = "451C";
	      SensorStatusSlot2 = "451D";
	      SensorStatusSlot3 = "451E";
	      SensorStatusSlot4 = "451F";
	      SensorStatusSlot5 = "4520";
	      ConfiguredLanguage = "4102";
	      InstrumentOpts = "4122";
	      Enable208Reading = "1522";
	      Temperature = "4521";
	      BatteryVoltage = "4306";
	      InstrumentStatus = "4123";
	      PercentageOfCH4 = "151E";
	      OperatorID = "4132";
	      BLEPairing = "4147";
	      LocationID = "4133";
	      Slot4_LELGasType = "1538";
	      Slot5_CorrectionFactoVOC = "1520";
	      Slot5_VOCGasType = "1539";
	      BatteryPackSN = "175C";
	      BatteryPackHardwareRevision = "175D";
	      PeriodicLoggingInterval = "4419";
	      ZeroRecordsRepeast = "4420";
	      StealthMode = "1516";
	      EnableLatchingAlarm = "1515";
	      EnableDLS = "1513";
	      EnablePeaktimeDisplay = "1514";
	      LELOverSpan = "1523";
	      O2208Enable = "1522";
	      ConfidenceBeep = "151D";
	      LELCorrrectionFactor = "1521";
	      extraRes = "1544";
	      VOCCorrectionFacotor = "1520";
	      PercentageForCH4 = "151E";
	      OperationMode = "151F";
	      IntelliflashMode = "151C";
	      IntelliflashOptions = "1517";
	      IntelliflashInterval = "151B";
	      DatalogInterval = "4103";
	      DatalogIntervalForLog = "4103";
	      DeviceLanguage = "4102";
	      ClearPeak = "413E";
	      FlipDisplay = "4100";
	      CalIRLock = "410E";
	      HoleWatchMode = "410F";
	      StelTwaBackUp = "1519";
	      PowerOffButtonDisable = "4120";
	      BLEEnable = "4127";
	      NFCEnable = "4128";
	      StartupText = "4129";
	      SerialNumber = "4301";
	      FWVersion = "4303";
	      HWVersion = "4302";
	      LatchingAlarms = "1515";
	      LockoutOnSelfTestError = "4134";
	      ForceBump = "4135";
	      ForceCal = "4136";
	      ConfidenceeBeepInterval = "152F";
	      UTCOffsetMin = "1511";
	      LELGasType = "1538";
	      VOCGasType = "1539";
	      VOC3PointCalibration = "1528";
	      SpanHighGasConcentration = "1529";
	      LogDownloadSinceLast = "413F";
	      InertModeLowAlarm = "153E";
	      InertModeHighAlarm = "153F";
	      RAESensorInstalled = "1540";
	      EnabledTimeDisplay = "413A";
	  }
	  
	  /**
	   * From here on, most String constants hold their own field name as text. The ones whose
	   * value differs from the name, such as LEL, Inst, STEL, TWA, Low, High and the threshold
	   * keys, must be used through the constant rather than retyped from the name.
	   */
	  public static final String OperationOnTime = "OperationOnTime";
	  
	  public static final String LELSetpointLow = "LELSetpointLow";
	  
	  public static final String O2SetpointLow = "O2SetpointLow";
	  
	  public static final String O2SetpointHigh = "O2SetpointHigh";
	  
	  public static final String COSetpointLow = "COSetpointLow";
	  
	  public static final String LELbyVolumeEnable = "LELbyVolumeEnable";
	  
	  public static final String COSetpointSTEL = "COSetpointSTEL";
	  
	  public static final String COSetpointTWA = "COSetpointTWA";
	  
	  public static final String H2SSetpointLow = "H2SSetpointLow";
	  
	  public static final String H2SSetpointSTEL = "H2SSetpointSTEL";
	  
	  public static final String H2SSetpointTWA = "H2SSetpointTWA";
	  
	  public static final String CalInterval = "CalInterval";
	  
	  public static final String DaysSinceLastCal = "DaysSinceLastCal";
	  
	  public static final String FirstAlarmTime = "FirstAlarmTime";
	  
	  public static final String GasType = "GasType";
	  
	  public static final String CO = "CO";
	  public static final String COH = "COH";
	  
	  public static final String AlarmType = "AlarmType";
	  
	  public static final String Inst = "I";
	  
	  public static final String STEL = "S";
	  
	  /**
	   * TWA and Low both hold "L", so a stored "L" on its own can't say which was meant; the field
	   * it is read from must decide.
	   */
	  public static final String TWA = "L";
	  
	  public static final String H2S = "H2S";
	  
	  public static final String O2 = "O2";
	  
	  public static final String Low = "L";
	  
	  public static final String High = "H";
	  
	  /**
	   * The value is "Flam", not "LEL", so comparing a gas name from sensorMake with this constant
	   * fails: "LEL".equals(LEL) is false.
	   */
	  public static final String LEL = "Flam";
	  
	  public static final String LELPeakReading = "LELPeakReading";
	  
	  public static final String O2PeakReadingLow = "O2PeakReadingLow";
	  
	  public static final String O2PeakReadingHigh = "O2PeakReadingHigh";
	  
	  public static final String COPeakReading = "COPeakReading";
	  
	  public static final String COSTELPeakReading = "COSTELPeakReading";
	  
	  public static final String COTWAPeakReading = "COTWAPeakReading";
	  
	  public static final String H2SPeakReading = "H2SPeakReading";
	  
	  public static final String H2SSTELPeakReading = "H2SSTELPeakReading";
	  
	  public static final String H2STWAPeakReading = "H2STWAPeakReading";
	  
	  public static final String OperationOffTime = "OperationOffTime";
	  
	  /**
	   * These values use "Flammable_" where the field name says LEL, and "LTEL" where it says TWA.
	   * For example, COTWABlankingThreshold is "CO_LTEL_Blanking_Threshold", so a key built from a
	   * field name would not match.
	   */
	  public static final String LELValidReadingThreshold = "Flammable_ValidReading_Threshold";
	  
	  public static final String COValidReadingThreshold = "CO_ValidReading_Threshold";
	  
	  public static final String H2SValidReadingThreshold = "H2S_ValidReading_Threshold";
	  
	  public static final String LELBlankingThreshold = "Flammable_Blanking_Threshold";
	  
	  public static final String COBlankingThreshold = "CO_Blanking_Threshold";
	  
	  public static final String COSTELBlankingThreshold = "CO_STEL_Blanking_Threshold";
	  
	  public static final String COTWABlankingThreshold = "CO_LTEL_Blanking_Threshold";
	  
	  public static final String H2SBlankingThreshold = "H2S_Blanking_Threshold";
	  
	  public static final String H2SSTELBlankingThreshold = "H2S_STEL_Blanking_Threshold";
	  
	  public static final String H2STWABlankingThreshold = "H2S_LTEL_Blanking_Threshold";
	  
	  public static final String SettingTime = "SettingTime";
	  
	  /**
	   * This int joins MANUFACTURE_MODE (2) and USER_MODE (3); none of the three mode constants
	   * holds 1.
	   */
	  public static final int ENGINEERING_MODE = 0;
	  
	  public static final int Quattro_Default_Blanking = 14;
	  
	  public static final String MESSAGE1=null;
	  	
	  public static final String BRONCO_MESSAGE=null;
	  
	  public static final String MESSAGE2=null;
	  
	  public static final String H2S_TWA_PERIOD=null;
	  
	  public static final String H2S_STEL_PERIOD=null;
	  
	  public static final String CO_TWA_PERIOD=null;
	  
	  public static final String CO_STEL_PERIOD=null;
	  
	  public static final int StartupMessageLenLimit = 50;
	  
	  /**
	   * These dock codes start with "23" or "24", while the dock events in eventIDs start with
	   * "22", so the two sets of codes don't overlap.
	   */
	  public static final String DockAutoOptions="2320";
	  
	  public static final String DockOperations="2324";
	  
	  public static final String PasscodeProtectedOptions="2322";
	  
	  public static final String Passcode="2325";
	  
	  public static final String DockBumpLimitPerGas="2337";
	  
	  public static final String OrificeCalibrationValue="232C";
	  
	  public static final String PumpVoltage="232F";
	  
	  public static final String UTC_OFFSET_IN_MINS="233A";
	  
	  public static final String UTCDST="243B";
	  
	  public static final String LocalDST="233C";
	  
	  /**
	   * Timezone ("233D") and TimeZone ("153A") differ only in letter case. Picking the wrong one
	   * sends a different code without any compile error.
	   */
	  public static final String Timezone="233D";
	  
	  public static final String Language="2326";
	  
	  public static final String PerformExtendedBumpTest="2338";
	  
}
