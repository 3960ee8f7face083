package com.raldavo.fm.device;

import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static registry of device ids and the names, table names and interval property names tied to
 * each. The private instance built at class load fills every static map and array below.
 */
public class Devices {
	static Logger log = Logger.getLogger("Devices");
	
	/**
	 * These ids are keys in every map below, so changing a value means changing every map that
	 * uses it.
	 */
	public final static int MI = 0; 	// GasAlertMicro
	public final static int AC = 1; 	// GasAlert Clip Extreme
	public final static int AX = 2; 	// GasAlert Extreme
	public final static int M5 = 3; 	// GasAlert Micro 5-Gas
	public final static int MC = 4; 	// GasAlertMicroClip
	/**
	 * MC2 is numbered 8, out of order. Events for MicroClip2 units may carry this value.
	 */
	public final static int MC2 = 8; 	// GasAlertMicroClip2
	public final static int MX = 5; 	// GasAlertMaxXT
	public final static int AQ = 6; 	// GasAlertQuattro
	public final static int IX = 7; 	// Impact Extreme
	public final static int C1 = 9;		// Connex1
	public final static int ID = 10; 	// IntellidoX dock
	public final static int BC = 11; 	// BW Clip
	public final static int WR = 12;	// BW Clip4
	public final static int BR = 13;	// BW Ultra
	/**
	 * DONGLE and NFC are negative so they never clash with a device id. Only id2shortText knows
	 * them.
	 */
	public static final int DONGLE = -1;
	public static final int NFC = -2;
	
	/** the name of the MicroClip product */
	public static final String GASALERT_MICROCLIP = "GasAlertMicroClip";
	public static final String GASALERT_MICROCLIP_XT = "GasAlertMicroClip XT";
	public static final String GASALERT_MAXXT = "GasAlertMax XT";
	public static final String CONNEX1 = "ConneX1";
	public static final String INTELLIDOX = "Intellidox";
	public static final String BWCLIP = "BW Clip";	
	public static final String WOLVERINE = "BW Clip4";
	public static final String BRONCO = "BW Ultra";
	
	/*
	 * All active accessories - used for accessory scan
	 */
	public static int[] getAllDevicesWithIX() {
		return allDevicesWithIX;
	}

	public static final int[] getAllDevicesNoConnex() {
		return allDevicesNoConnex;
	}

	public static int[] getAllDevices() {
		return allDevices;
	}

	/**
	 * Set only by the constructor. Whether it holds C1 depends on SecurityModel.CONNEX1_ENABLED at
	 * class load.
	 */
	private static int[] allDevices;
	/**
	 * The getters return these arrays themselves, so writing into one changes it for every caller.
	 * This array holds C1 whatever the Connex1 setting.
	 */
	public final static int[] allDevicesWithIX = {C1, IX, AQ, MI, AC, AX, M5, MC, MX, BC, WR, BR};
	public final static int[] allDevicesNoConnex = {AQ, MI, AC, AX, M5, MC, MX, BC, WR, BR};
	public final static int[] allDevicesOnMicorDock = {AQ, MI, AC, AX, M5, MC, MX, BC};
	/*
	 * Devices that can be used with IntellidoX
	 */
	public static int[] getAllIntellidoXDevices(){ return allIntellidoXDevices; }
	public static int[] allIntellidoXDevices;
	
	static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	private static Set<Integer> enabled;
	
	private static Map<Integer, String> id2text;
	private static Map<Integer, String> id2shortText;
	private static Map<String, Integer> text2id;
	private static Map<String, String> shortText2text;
	private static Map<Integer, String> id2EventTblName;
	private static Map<Integer, String> id2DLogTblName;
	private static Map<String, Integer> tblName2id;
	private static Map<Integer, String> id2BumpIntervalProp;
	private static Map<Integer, String> id2CalIntervalProp;
	private static Map<String, Integer> fm1DeviceNameToId;
	
	/**
	 * Must stay below dialogMessageResource. Static fields initialise in text order, and the
	 * constructor calls getText, which needs that resource.
	 */
	private static Devices instance = new Devices();
	
	/**
	 * Order matters. getText(int) goes through id2shortText, so initID2shortText must run before
	 * initShortTexttoText and initText2ID. The C1 additions must come last, after every map
	 * exists.
	 */
	private Devices() {
		addC1toAllDevicesListIfConnex1Enabled();
		initID2text();
		initID2shortText();
		initShortTexttoText();
		initText2ID();
		initId2EventTblName();
		initId2DLogTblName();
		initTblNam2Id();
		initId2BumpInterval();
		initId2CalInterval();
		initFm1DeviceNameToId();
		// Insertion order is kept, so the lists handed out follow the order devices were added.
		enabled = new LinkedHashSet<Integer>();
		addC1ToAllMapsIfCnx1Enabled();
	}
	
	private void addC1toAllDevicesListIfConnex1Enabled() {
		if (SecurityModel.CONNEX1_ENABLED) {
			allDevices = new int[]{C1, AQ, MI, AC, AX, M5, MC, MX, BC, WR, BR};
			allIntellidoXDevices = new int[]{C1, BC, MC, WR, BR, MX};
		} else {
			allDevices = new int[]{AQ, MI, AC, AX, M5, MC, MX, BC, WR, BR};
			allIntellidoXDevices = new int[]{BC, MC, WR, BR, MX};
		}
	}
	
	/*
	 * Add C1 values to maps
	 */
	private void addC1ToAllMapsIfCnx1Enabled() {
		if(SecurityModel.CONNEX1_ENABLED){
			id2text.put(C1, "Connex1");
			id2EventTblName.put(C1, "Connex1Events");
			id2DLogTblName.put(C1, "Connex1DataLog");
			tblName2id.put("Connex1Events", C1);
			id2BumpIntervalProp.put(C1, "C1_BUMP_INTERVAL");
			id2CalIntervalProp.put(C1, "C1_CAL_INTERVAL");
			fm1DeviceNameToId.put("Connex1", C1);
		}
	}
	
	private void initFm1DeviceNameToId() {
		fm1DeviceNameToId = new HashMap<String, Integer>();
		fm1DeviceNameToId.put("GasAlert Micro", MI);
		fm1DeviceNameToId.put("GasAlert Clip Extreme", AC);
		fm1DeviceNameToId.put(Devices.BWCLIP, BC);
		fm1DeviceNameToId.put("GasAlert Extreme", AX);
		fm1DeviceNameToId.put("GasAlert Micro 5-Gas", M5);
		fm1DeviceNameToId.put("GasAlert MicroClip", MC);
	}
	
	/**
	 * Access to accessible devices without Impact X and IntellidoX
	 * @return List of all enabled devices except for Impact X and IntellidoX
	 *
	 */
	public static List<Integer> getEnabledDevicesWithoutIX() {
		// IX and ID are removed from a copy, so the shared set and isEnabled stay as they are.
		Set<Integer> devices = new LinkedHashSet<Integer>(enabled);
		devices.remove(IX);
		devices.remove(ID);
		
		return new ArrayList<Integer>(devices);
	}
	
	/**
	 * Access to the enabled devices without IX, ID and, if configured, C1
	 * @return list of enabled devices without IX, ID and C1
	 */
	public static List<Integer> getEnabledMicrodock2Devices() {
		Set<Integer> devices = new LinkedHashSet<Integer>(enabled);
		devices.remove(IX);
		devices.remove(ID);
		// C1 only gets into the set when Connex1 is enabled, so there is nothing to remove
		// otherwise.
		if(SecurityModel.CONNEX1_ENABLED) {
			devices.remove(C1);
		}

		return new ArrayList<Integer>(devices);
	}
	
	/**
	 * Access the accessible devices
	 * @return list of enabled devices
	 */
	public static List<Integer> getEnabledDevices() {

		// This only adds to the set and never removes. Devices enabled by earlier calls stay
		// enabled. If any lookup throws, the error is logged and the devices added so far are
		// returned.
		try{
			SystemDao systemDao = new SystemDao(Database.getInstance());
			if(systemDao.isDeviceEnabled("IXSessionLog")){
				enabled.add(IX);
			}
			if(systemDao.isDeviceEnabled("ACEvents")){
				enabled.add(AC);
			}
			if(systemDao.isDeviceEnabled("AQEvents")){
				enabled.add(AQ);
			}
			if(systemDao.isDeviceEnabled("AXEvents")){
				enabled.add(AX);
			}
			if(systemDao.isDeviceEnabled("BCEvents")){
				enabled.add(BC);
			}
			if(systemDao.isDeviceEnabled("MCEvents")){
				enabled.add(MC);
			}
			if(systemDao.isDeviceEnabled("MXEvents")){
				enabled.add(MX);
			}
			if(systemDao.isDeviceEnabled("WREvents")){
				enabled.add(WR);
			}
			if(systemDao.isDeviceEnabled("BroncoEvents")){
				enabled.add(BR);
			}
			if(SecurityModel.CONNEX1_ENABLED && (systemDao.isDeviceEnabled("Connex1Events"))){
				enabled.add(C1);
			}
			if(systemDao.isDockEnabledForDockType(Devices.getText(ID)) || systemDao.isDeviceEnabled("IntellidoXDataLog")){
				enabled.add(ID);
			}
			// Each DeviceType value is matched against text2id. Those keys are the names from the
			// message resources, so only values that equal those strings enable a device. Unknown
			// values are skipped.
			String[] allDevices = systemDao.getDistinctValuesForColumnAndTable("DeviceType", "IntellidoXTestResults");
			if(allDevices != null) {
				for(String dev: allDevices) {
					if(text2id.containsKey(dev)) {
						int id = text2id.get(dev);
						if(id == C1) {
							if(SecurityModel.CONNEX1_ENABLED) {
								enabled.add(C1);
							}
						} else {						
							enabled.add(id);
						}
					}

				}
			}
		}catch(Exception e) {
			log.error("Error: ", e);
		}
		
		return new ArrayList<Integer>(enabled);
	}

	/**
	 * Determine if an individual device is enabled
	 * @param deviceID - id of device in question
	 * @return true if enabled, otherwise false
	 */
	public static boolean isEnabled(int deviceID){
		if(enabled.contains(deviceID))
			return true;
		else
			return false;
	}

	/**
	 * force device to be enabled. 
	 * @param deviceID - id of device to enable
	 */
	public static void enableDevice(int deviceID){
		// C1 is silently ignored while Connex1 is disabled.
		if(deviceID == C1 && !SecurityModel.CONNEX1_ENABLED)
			return;
		
		// MicroClip2 (MC2) is enabled as MC because
		// deviceType in MCEvents may be 8 for MicroClip2 devices
		if(deviceID == MC || deviceID == MC2) {
			enabled.add(MC);
		}else{
			enabled.add(deviceID);
		}
	}

	/**
	 * force device to be disabled. 
	 * @param deviceID - id of device to disable
	 */
	public static void disableDevice(int deviceID){
		// There is no MC2-to-MC mapping here, unlike in enableDevice.
		enabled.remove(deviceID);
	}

	/**
	 * Disable all devices.
	 */
	public static void disableAllDevices() {
		// The new set is a HashSet, so lists built after this no longer follow insertion order.
		enabled = new HashSet<Integer>();
	}
	
	/**
	 * Get the long text name of a device based on its device ID
	 * @param deviceType - id of device in question
	 * @return the long text name
	 */
	public static String getText(int deviceType) {
		// The resource key is the short name, a dot, then the brand property. For MC and a brand
		// value of X, the key is "MC.X". An id with no short name gives a key starting with
		// "null.".
		String brand = Util.getApplicationProperties("product.brand");
		return dialogMessageResource.getMessage(Devices.getShortText(deviceType)+"."+brand); 
	}
	
	/**
	 * Get the long text name of a device based on its short name
	 * @param shortText - short name (e.g. M5)
	 * @return the long text name
	 */
	public static String getText(String shortText) {
		// Keys are short names.
		return shortText2text.get(shortText);
	}
	
	/**
	 * Get short name of device
	 * @param deviceType - the device ID
	 * @return the short name
	 */
	public static String getShortText(int deviceType) {
		return id2shortText.get(deviceType);
	}
	
	/**
	 * Get the id of a device based on its long name
	 * @param deviceText - long name of the device
	 * @return the id
	 */
	public static int getID(String deviceText){
		// An unknown name makes get return null, and unboxing it throws NullPointerException.
		return text2id.get(deviceText);
	}
	
	/**
	 * Get the ID of a device based on its table name
	 * @param tableName - datalog or event log table name
	 * @return the device ID
	 */
	public static int getIDforTbl(String tableName){
		Integer tableId = tblName2id.get(tableName);
		// An unknown table gives 0, which is also the id of MI.
		return tableId != null ? tableId : 0;
	}

	/**
	 * Get name of the event log table 
	 * @param deviceType - the device ID
	 * @return table name
	 */
	public static String getEventTableName(int deviceType) {
		return id2EventTblName.get(deviceType);
	}

	/**
	 * Get name of the data log table 
	 * @param deviceType - the device ID
	 * @return table name
	 */
	public static String getDLogTableName(int deviceType) {
		return id2DLogTblName.get(deviceType);
	}

	/**
	 * See if the device has an event log table in the database
	 * @param deviceType - the device ID
	 * @return true if it has a log table, otherwise false
	 */
	public static boolean hasEventTable(int deviceType) {
		String eventTable = id2EventTblName.get(deviceType);
		// Both a missing entry and an empty name count as no table. IX and ID have no entry, so
		// they return false.
		if (eventTable == null || "".equals(eventTable))
			return false;
		else
			return true;
	}

	/**
	 * See if the device has an data log table in the database
	 * @param deviceType - the device ID
	 * @return true if it has a log table, otherwise false
	 */
	public static boolean hasDLogTable(int deviceType) {
		// Only an explicit empty name returns false. An id with no entry returns true.
		if ("".equals(id2DLogTblName.get(deviceType)))
			return false;
		else
			return true;
	}

	/**
	 * Get the name of the bump interval property
	 * @param deviceType - the device ID
	 * @return the name of the bump interval property
	 */
	public static String getBumpIntervalProp(int deviceType) {
		return id2BumpIntervalProp.get(deviceType);
	}
	
	/**
	 * Get the name of the calibration interval property
	 * @param deviceType - the device ID
	 * @return the name of the calibration interval property
	 */
	public static String getCalIntervalProp(int deviceType) {
		return id2CalIntervalProp.get(deviceType);
	}

	private void initID2text() {
		id2text = new HashMap<Integer, String>();
		id2text.put(MI, "GasAlertMicro");
		id2text.put(AC, "GasAlertClip Extreme");
		id2text.put(BC, BWCLIP);
		id2text.put(AX, "GasAlert Extreme");
		id2text.put(M5, "GasAlertMicro 5");
		id2text.put(MC, GASALERT_MICROCLIP);
		id2text.put(MX, GASALERT_MAXXT);
		id2text.put(AQ, "GasAlertQuattro");
		id2text.put(IX, "Impact Extreme");
		id2text.put(WR, "Wolverine");
		id2text.put(BR, "Bronco");
	}

	/**
	 * This is a live view of the map's values, in no fixed order.
	 */
	public static Collection<String> getDeviceNames(){
		return shortText2text.values();
	}
	/**
	 * This must be filled before any getText(int) call. It covers every id, including DONGLE and
	 * NFC.
	 */
	private void initID2shortText() {
		id2shortText = new HashMap<Integer, String>();
		id2shortText.put(MI, "MI");
		id2shortText.put(AC, "AC");
		id2shortText.put(BC, "BC");
		id2shortText.put(AX, "AX");
		id2shortText.put(M5, "M5");
		id2shortText.put(MC, "MC");
		id2shortText.put(MC2, "MC2");
		id2shortText.put(MX, "MX");
		id2shortText.put(AQ, "AQ");
		id2shortText.put(IX, "IX");
		id2shortText.put(C1, "C1");
		id2shortText.put(ID, "ID");
		id2shortText.put(WR, "WR");
		id2shortText.put(DONGLE, "DG");
		id2shortText.put(NFC, "NFC");
		id2shortText.put(BR, "BR");
	}

	/**
	 * If two ids resolve to the same text, the later put wins; for example, MC2 would replace MC.
	 * C1 is registered whatever the Connex1 setting.
	 */
	private void initText2ID() {
		text2id = new HashMap<String, Integer>();
		text2id.put(getText(MI), MI);
		text2id.put(getText(AC), AC);
		text2id.put(getText(BC), BC);
		text2id.put(getText(AX), AX);
		text2id.put(getText(M5), M5);
		text2id.put(getText(MC), MC);
		text2id.put(getText(MC2), MC2);
		text2id.put(getText(MX), MX);
		text2id.put(getText(AQ), AQ);
		text2id.put(getText(IX), IX);
		text2id.put(getText(C1), C1);
		text2id.put(getText(WR), WR);
		text2id.put(getText(BR), BR);
	}

	private void initShortTexttoText() {
		shortText2text = new HashMap<String, String>();
		shortText2text.put("MI", getText(MI));
		shortText2text.put("AC", getText(AC));
		shortText2text.put("BC", getText(BC));
		shortText2text.put("AX", getText(AX));
		shortText2text.put("M5", getText(M5));
		shortText2text.put("MC", getText(MC));
		shortText2text.put("MC2", getText(MC2));
		shortText2text.put("MX", getText(MX));
		shortText2text.put("AQ", getText(AQ));
		shortText2text.put("IX", getText(IX));
		shortText2text.put("C1", getText(C1));
		shortText2text.put("WR", getText(WR));
		shortText2text.put("BR", getText(BR));
	}

	private void initId2EventTblName() {
		id2EventTblName = new HashMap<Integer, String>();
		// An empty name means the device has no event table. Ids with no entry, such as IX and ID,
		// have none either.
		id2EventTblName.put(MI, "");
		id2EventTblName.put(AC, "ACEvents");
		id2EventTblName.put(BC, "BCEvents");
		id2EventTblName.put(AX, "AXEvents");
		id2EventTblName.put(M5, "");
		id2EventTblName.put(MC, "MCEvents");
		// MC2 shares the MicroClip tables with MC.
		id2EventTblName.put(MC2, "MCEvents");
		id2EventTblName.put(MX, "MXEvents");
		id2EventTblName.put(AQ, "AQEvents");
		id2EventTblName.put(WR, "WREvents");
		id2EventTblName.put(BR, "BroncoEvents");
	}

	private void initId2DLogTblName() {
		id2DLogTblName = new HashMap<Integer, String>();
		id2DLogTblName.put(MI, "MIDataLog");
		// An empty name means the device has no data log table.
		id2DLogTblName.put(AC, "");
		id2DLogTblName.put(BC, "");
		id2DLogTblName.put(AX, "AXDataLog");
		id2DLogTblName.put(M5, "M5DataLog");
		id2DLogTblName.put(MC, "MCDataLog");
		id2DLogTblName.put(MC2, "MCDataLog");
		id2DLogTblName.put(MX, "MXDataLog");
		id2DLogTblName.put(AQ, "AQDataLog");
		id2DLogTblName.put(IX, "IXGasReadingLog");
		id2DLogTblName.put(ID, "IntellidoXDataLog");
		id2DLogTblName.put(WR, "");
		id2DLogTblName.put(BR, "BroncoDataLog");
	}

	/**
	 * Reverse lookup of the table names. MC2 is absent, so MCEvents and MCDataLog resolve to MC.
	 * Both Bronco tables resolve to BR.
	 */
	private void initTblNam2Id() {
		tblName2id = new HashMap<String, Integer>();
		tblName2id.put("MIDataLog", MI);
		tblName2id.put("AXDataLog", AX);
		tblName2id.put("M5DataLog", M5);
		tblName2id.put("MCDataLog", MC);
		tblName2id.put("MXDataLog", MX);
		tblName2id.put("AQDataLog", AQ);
		tblName2id.put("ACEvents", AC);
		tblName2id.put("BCEvents", BC);
		tblName2id.put("AXEvents", AX);
		tblName2id.put("MCEvents", MC);
		tblName2id.put("MXEvents", MX);
		tblName2id.put("AQEvents", AQ);
		tblName2id.put("WREvents", WR);
		tblName2id.put("BroncoDataLog", BR);
		tblName2id.put("BroncoEvents", BR);
	}
	
	/**
	 * IX, ID and, unless Connex1 is enabled, C1 have no entry, so their lookups return null.
	 */
	private void initId2BumpInterval() {
		id2BumpIntervalProp = new HashMap<Integer, String>();
		id2BumpIntervalProp.put(MI, "MI_BUMP_INTERVAL");
		id2BumpIntervalProp.put(AC, "AC_BUMP_INTERVAL");
		id2BumpIntervalProp.put(AX, "AX_BUMP_INTERVAL");
		id2BumpIntervalProp.put(M5, "M5_BUMP_INTERVAL");
		id2BumpIntervalProp.put(MC, "MC_BUMP_INTERVAL");
		id2BumpIntervalProp.put(MC2, "MC2_BUMP_INTERVAL");
		id2BumpIntervalProp.put(MX, "MX_BUMP_INTERVAL");
		id2BumpIntervalProp.put(AQ, "AQ_BUMP_INTERVAL");
		id2BumpIntervalProp.put(BC, "BC_BUMP_INTERVAL");
		id2BumpIntervalProp.put(WR, "WR_BUMP_INTERVAL");
		id2BumpIntervalProp.put(BR, "BR_BUMP_INTERVAL");
	}
	
	private void initId2CalInterval() {
		id2CalIntervalProp = new HashMap<Integer, String>();
		id2CalIntervalProp.put(MI, "MI_CAL_INTERVAL");
		id2CalIntervalProp.put(AC, "AC_CAL_INTERVAL");
		id2CalIntervalProp.put(AX, "AX_CAL_INTERVAL");
		id2CalIntervalProp.put(M5, "M5_CAL_INTERVAL");
		id2CalIntervalProp.put(MC, "MC_CAL_INTERVAL");
		id2CalIntervalProp.put(MC2, "MC2_CAL_INTERVAL");
		id2CalIntervalProp.put(MX, "MX_CAL_INTERVAL");
		id2CalIntervalProp.put(AQ, "AQ_CAL_INTERVAL");
		id2CalIntervalProp.put(BC, "BC_CAL_INTERVAL");
		id2CalIntervalProp.put(WR, "WR_CAL_INTERVAL");
		id2CalIntervalProp.put(BR, "BR_CAL_INTERVAL");
	}

	/**
	 * Returns an Integer, so an unknown name gives null rather than throwing. The names here are
	 * spelled differently from the other maps.
	 */
	public static Integer getDeviceID(String fm1DeviceName) {
		return fm1DeviceNameToId.get(fm1DeviceName);
	}
}
