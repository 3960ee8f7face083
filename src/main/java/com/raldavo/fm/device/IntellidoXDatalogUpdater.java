/*
 * Reads a dock's binary log stream, splits it into checksummed records and turns each record into
 * a map of named, human-readable values. findNext finds the next record and returns its payload.
 * parseLog then decodes the payload as a 4-byte timestamp followed by tagged entries, and getICAP
 * decodes each entry using the tag table built in the constructor. The two calls share logType:
 * findNext sets it from the record header, and parseLog reads it, so each parseLog must follow the
 * findNext that produced its payload. A config record's values are held in configValues and merged
 * into the next event record's map.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IntellidoXCommandConstants;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class IntellidoXDatalogUpdater extends AbstractIntellidoXUpdater {
    
    /**
     * Record kinds: "C!" sets CONFIG and "E!" sets EVENT in findNext, and parseLog reads the kind
     * back.
     */
    static final int CONFIG=0;
    static final int EVENT=1;
    /**
     * Written by findNext and read by parseLog, so it always describes the most recently found
     * record.
     */
    private int logType=EVENT;
    /**
     * Keyed by the 2-byte tag as four uppercase hex characters. Each value is {name, decode type,
     * byte count}, and event tags add a fourth element, a message key.
     */
    private HashMap<String, Object[]> hashMap;
    private HashMap<String, String> testResultMap;
    private HashMap<String, String> errorCodeMap;
    private HashMap<String, String> moduleSetupMap;
    /**
     * Values from the last config record. They are merged into the next event record and then
     * cleared.
     */
    private Map<String, String> configValues;
    private HashMap<String, String> configUpdateSourceMap;
    private HashMap<String, String> usbConnextionStatusMap;
    private HashMap<String, String> networkConnextionStatusMap;


    
    /**
     * Decode types used in the getICAP switches. Their numeric values only need to be distinct,
     * since they are never written out.
     */
    private final static int STRING = 0;
    private final static int AUTOSETTING = 12;
    private final static int LANGUAGE = 13;
    private final static int BOOLEAN = 14;
    private final static int DOCKOPTIONS = 15;
    private final static int PASSCODEPROTECTEDOPTIONS = 16;
    private final static int IPMODE = 17;
    private final static int IPADDRESS = 18;
    private final static int DOCKERROR = 19;
    private final static int FIRMWAREUPLOAD = 20;
    private static final int CONFIGUPDATE = 24;
    private final static int GASMODULEINSERTED = 21;
    private final static int GANGCHANGED = 22;
    private final static int MACADDRESS = 23;
    private final static int FMWEBLOGIN = 25;
    private final static int USBCONNECTION = 26;
    private final static int NETWORKCONNECTION = 27;
    private final static int FMWEBLOGOUT = 28;
    private final static int WATCHDOGRESET = 29;
    private final static int NETWORKPASSCODE = 30;
    private static final int PLACEHOLDER = 31;

    
    public IntellidoXDatalogUpdater(String dockSerialNumber) {
        super();
        log = Logger.getLogger("IntelliDoXDatalogUpdater");
        this.serialNumber = dockSerialNumber;
        this.tableName = "IntellidoXDataLog";
        this.ErrorKey = "DataLogProcessingError";
        // For serial "X1" the file name is "X1.xdal".
        this.fileName =  dockSerialNumber + "." + "xdal";
        recordSize=200;
        hashMap=new HashMap<>();
        // A size of 0 means getICAP reads no fixed bytes for the tag; STRING entries then read a
        // NUL-terminated string from the stream instead.
        hashMap.put("2320",new Object[]{"DockAutoOptions",AUTOSETTING, 2});
        hashMap.put("2326",new Object[]{"Language", LANGUAGE, 1});
        hashMap.put("2338",new Object[]{"CSABumpCheck", BOOLEAN, 1});
        hashMap.put("2324",new Object[]{"DockOperations", DOCKOPTIONS, 2});
        hashMap.put("2322",new Object[]{"PasscodeProtectedOptions", PASSCODEPROTECTEDOPTIONS, 2});
        hashMap.put("2300",new Object[]{"IpMode", IPMODE, 1});
        hashMap.put("2301",new Object[]{"IPAddress", IPADDRESS, 4});
        hashMap.put("2302",new Object[]{"SubnetMask", IPADDRESS, 4});
        hashMap.put("2303",new Object[]{"Gateway", IPADDRESS, 4});
        hashMap.put("2306",new Object[]{"MacAddress", MACADDRESS, 13});
        hashMap.put("2307",new Object[]{"HostName", STRING, 0});
        hashMap.put("2308",new Object[]{"ServiceType", STRING, 0});
        hashMap.put("2309",new Object[]{"AllowUSB", BOOLEAN, 1});
        hashMap.put("2392",new Object[]{"DockFirmwareVersion", STRING, 0});
        
        // Every event entry has the name "Event", so each decoded event uses the same map key. If
        // one record holds several events, a later one replaces an earlier one in parseLog's
        // result.
        hashMap.put("2B01",new Object[]{"Event",PLACEHOLDER, 1, "PowerUp"});
        hashMap.put("2B09",new Object[]{"Event",FMWEBLOGIN, 5, "Login"});
        hashMap.put("2B0A",new Object[]{"Event",FMWEBLOGOUT, 5, "Logout"});
        hashMap.put("2B0B",new Object[]{"Event",USBCONNECTION, 1, "USB"});
        hashMap.put("2B0C",new Object[]{"Event",NETWORKCONNECTION, 1, "Network"});
        hashMap.put("2B02",new Object[]{"Event",CONFIGUPDATE, 1, "ConfigurationUpdated"});
        hashMap.put("2B03",new Object[]{"Event",PLACEHOLDER,0, "DateTimeChange"});
        hashMap.put("2B04",new Object[]{"Event",DOCKERROR, 2, "PressureVal"});
        hashMap.put("2B05",new Object[]{"Event",FIRMWAREUPLOAD, 1, "FirmwareUploaded"});
        hashMap.put("2B06",new Object[]{"Event",GASMODULEINSERTED, 1, "GasModuleInserted"});
        hashMap.put("2B07",new Object[]{"Event",PLACEHOLDER,0, "GasModuleRemoved"});
        hashMap.put("2B08",new Object[]{"Event",GANGCHANGED, 1, "GangChanged"});
        hashMap.put("2B0D",new Object[]{"Event",WATCHDOGRESET,1, ""});
        hashMap.put("2B0E",new Object[]{"Event",NETWORKPASSCODE,0, ""});
        
        testResultMap=new HashMap<>();
        testResultMap.put("2", "NotTested");
        testResultMap.put("1", "Pass");
        testResultMap.put("0", "Fail");
        
        moduleSetupMap=new HashMap<>();
        moduleSetupMap.put("1", "Expansion");
        moduleSetupMap.put("0", "ByPass");
        
        usbConnextionStatusMap=new HashMap<>();
        usbConnextionStatusMap.put("1", "USBRemoved");
        usbConnextionStatusMap.put("0", "USBConnected");
        
        networkConnextionStatusMap=new HashMap<>();
        networkConnextionStatusMap.put("1", "NetworkConnected");
        networkConnextionStatusMap.put("0", "NetworkDisconnected");
        
        configUpdateSourceMap=new HashMap<>();
        configUpdateSourceMap.put("0", "ByFleetManager");
        configUpdateSourceMap.put("1", "ByUSB");
        configUpdateSourceMap.put("2", "ByWeb");
        configUpdateSourceMap.put("3", "ByDock");
        configUpdateSourceMap.put("4", "ByGangBroadcast");
        configUpdateSourceMap.put("5", "ByRestoredDefault");
        configUpdateSourceMap.put("6", "ByRestoredBackupFile");
        
        errorCodeMap=new HashMap<>();
        errorCodeMap.put("0100", "GeneralIRCommunicationError");
        errorCodeMap.put("0300", "DatatransferIRCommunicationError");
        errorCodeMap.put("0301", "DatatransferUnitRemoved");
        errorCodeMap.put("0302", "DatatransferDatalogTransferError");
        errorCodeMap.put("0303", "DatatransferEventlogTransferError");
        errorCodeMap.put("0304", "DatatransferDatalogAbort");
        errorCodeMap.put("0305", "DatatransferEventlogAbort");
        errorCodeMap.put("0400", "ChargeFailure");
        errorCodeMap.put("0500", "BumpCalIRCommunicationError");
        errorCodeMap.put("0501", "BumpCalUnitRemoved");
        errorCodeMap.put("0502", "BumpCalModuleRemoved");
        errorCodeMap.put("0503", "BumpCalNoGas");
        errorCodeMap.put("0504", "BumpCalCalAbort");
        errorCodeMap.put("0505", "BumpCalBumpAbort");
        errorCodeMap.put("0600", "UnitInsertIRCommunicationError");
        errorCodeMap.put("0601", "UnitInsertUnitRemoved");
        errorCodeMap.put("0700", "PumpTracking");
        errorCodeMap.put("0201", "BonjourTextNameError");
        errorCodeMap.put("0202", "BonjourMDNSInitError");
        errorCodeMap.put("0203", "BonjourRegisterServiceError");
        errorCodeMap.put("0204", "HTTPUserAlreadyConnected");
        errorCodeMap.put("0900", "USBConfigSettingInvalid");
        errorCodeMap.put("0901", "USBFileSystemError");
}
    
    /**
     * Goes through the main constructor with an empty serial, so serialNumber is "" and fileName
     * is ".xdal".
     */
    public IntellidoXDatalogUpdater(ArrayList<String> filesToBeImported) {
        this("");
        this.fileList=filesToBeImported;
    }

    /**
     * Record layout is header, size byte, payload, then checksum byte. The checksum is checked
     * against header + size + payload, and only the payload is returned.
     */
    @Override
    public byte[] findNext(InputStream input) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
        byte[] headerBytes=new byte[2];
        input.mark(1000);
        input.read(headerBytes);
        
        String header=new String(headerBytes, "US-ASCII");
        // Any other header ends the scan for this call and returns null, rewound to one byte past
        // its start.
        if(header.equals("E!"))
            logType=EVENT;
        else if(header.equals("C!"))
            logType=CONFIG;
        else {
            input.reset();
            input.read();
            return null;
        }
        
        // The mark is set before the header, so reset() rewinds to the header and the next call
        // reads from one byte past it. A limit of 1000 covers the longest record: 2 header bytes +
        // 1 size byte + 255 payload bytes + 1 checksum byte = 259.
        // One unsigned byte, so a payload is 0 to 255 bytes. A return of -1 at end of stream would
        // make a negative array size.
        int size=input.read();
        byte[] payload=new byte[size];
        input.read(payload);

        byteArrayOutputStream.write(headerBytes);
        byteArrayOutputStream.write(size);
        byteArrayOutputStream.write(payload);
        
        // The byte right after the payload is taken as the checksum.
        boolean found=isValidChecksum((byte)input.read(), byteArrayOutputStream.toByteArray());


        if (found) {
            return payload;
        }
        // After a checksum failure, the position moves back to one byte past the header's start.
        input.reset();
        input.read();
        return null;
    }

    @Override
    public String getDisplay() {
        // Once an error has been flagged, the stored error message is shown in place of the
        // progress text.
        if (isWrong) {
            return message;
        }
        return dialogMessageResource.getMessage("ImportingIntellidoxDatalogs", new String[]{serialNumber, getPercentageFinishedString()});
    }
    
    @Override
    public Map<String, String> parseLog(byte[] input) throws IOException, SQLException{
        Map<String, String> values=new HashMap<>();
        ByteArrayInputStream inputStream=new ByteArrayInputStream(input);
        // The first 4 payload bytes are an unsigned big-endian timestamp, formatted by
        // QuattroSetDateTime.
        byte[] dateTime=new byte[4];
        inputStream.read(dateTime);
        QuattroSetDateTime quattroSetDateTime=new QuattroSetDateTime(Util.getUnsignedIntFromBigendianBytes(dateTime));
        String timeAsString=quattroSetDateTime.getTimeAsString();
        
        // Each pass consumes at least the 2 tag bytes, so the loop ends when the payload runs out.
        // An unknown tag adds nothing, and decoding carries on from the next two bytes.
        while(inputStream.available()>0){
            Map<String, String> nameAndValue=getICAP(inputStream);
            if(!nameAndValue.isEmpty())
                values.putAll(nameAndValue);
        }
        // These two keys are written after the entries are decoded, so they override any entry
        // that uses the same name.
        values.put("LogTime", timeAsString);
        values.put("SerialNumber", serialNumber);
        
        // Config records are kept and merged into the next event record
        if(logType==CONFIG){
            configValues=values;
            return null;
        }
        
        // putAll lets config values overwrite the event's own keys, including LogTime and
        // SerialNumber, which then carry the config record's values.
        if(configValues!=null)
            values.putAll(configValues);
        
        // Cleared so a config record is merged into only the one event record that follows it.
        configValues=null;
        return values;
    }

    /**
     * Decodes one tagged entry and returns a map with at most one name/value pair. For an unknown
     * tag, or when the value bytes cannot be read, it returns an empty map with only the tag (and
     * any bytes read) consumed.
     */
    private Map<String, String> getICAP(ByteArrayInputStream inputStream) throws IOException {
        HashMap<String, String> nameValue=new HashMap<>();
        byte[] icap=new byte[2];
        inputStream.read(icap);
        // Tag bytes 0x2B and 0x04 become the key "2B04".
        String string=new String(Hex.encodeHex(icap)).toUpperCase();
        Object[] nameTypeAndSize = hashMap.get(string);
        if(nameTypeAndSize!=null){
            Integer size=(Integer) nameTypeAndSize[2];
            byte[] value=new byte[size];
            if(size>0){
                int read=inputStream.read(value);
                if(read<0)
                    return nameValue;
            }

            // Event tags are decoded through the first switch with their message key, and config
            // tags through the second switch.
            if(((String)nameTypeAndSize[0]).equals("Event")){
                String event = databaseMessageResource.getMessage((String)nameTypeAndSize[3]);
                switch((Integer)nameTypeAndSize[1]){
                    case DOCKERROR:
                        // Hex.encode gives two lowercase characters per byte, so bytes 0x03 0x01
                        // become "0301". That code is appended after the event message.
                        String errorCode = new String(new Hex().encode(value), "US-ASCII");
                        if(errorCode.equalsIgnoreCase("0x816"))
                            nameValue.put((String)nameTypeAndSize[0], "Pump Alarm: " + errorCode);
                        else
                            nameValue.put((String)nameTypeAndSize[0], event + ": " + errorCode);
                        break;
                    case PLACEHOLDER:
                        nameValue.put((String)nameTypeAndSize[0], event);
                        break;
                    case FIRMWAREUPLOAD:
                        nameValue.put((String)nameTypeAndSize[0], getResultByMap(value,event,testResultMap));
                        break;
                    case CONFIGUPDATE:
                        nameValue.put((String)nameTypeAndSize[0], getResultByMap(value,event,configUpdateSourceMap));
                        break;
                    case GASMODULEINSERTED:
                        nameValue.put((String)nameTypeAndSize[0], getResultByMap(value,event,moduleSetupMap));
                        break;
                    case GANGCHANGED:
                        // The gang number comes from the first value byte. With gang 3 the value
                        // is "<message>[3]".
                        String gangNumber = Util.getUnsignedIntFromByte(value[0]);
                        nameValue.put((String)nameTypeAndSize[0], event+"["+ gangNumber +"]");
                        break;
                    case FMWEBLOGIN:
                        nameValue.put((String)nameTypeAndSize[0], getFMWebLoginoutEvent(value, "Login"));
                        break;
                    case USBCONNECTION:
                        nameValue.put((String)nameTypeAndSize[0], getResultByMap(value,null,usbConnextionStatusMap));
                        break;
                    case NETWORKCONNECTION:
                        nameValue.put((String)nameTypeAndSize[0], getResultByMap(value,null,networkConnextionStatusMap));
                        break;    
                    case FMWEBLOGOUT:
                        nameValue.put((String)nameTypeAndSize[0], getFMWebLoginoutEvent(value, "Logout"));
                        break;   
                    case WATCHDOGRESET:
                        nameValue.put((String)nameTypeAndSize[0], databaseMessageResource.getMessage("WatchdogReset"));
                        break;
                    case NETWORKPASSCODE:
                        nameValue.put((String)nameTypeAndSize[0], databaseMessageResource.getMessage("NetworkPasscodeChange"));
                        break;
                }}else{
                switch((Integer)nameTypeAndSize[1]){
                    case LANGUAGE:
                        Integer language = Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
                        // The first value byte, read unsigned, is used directly as an index into
                        // the language names.
                        nameValue.put((String)nameTypeAndSize[0], IntellidoXCommandConstants.DockLanguage[language]);
                        break;
                    case IPMODE:
                        Integer ipOption = Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
                        String ipString = "";
                        // Any non-zero mode byte counts as DHCP, and only 0 counts as static.
                        if (ipOption > 0)
                            ipString = databaseMessageResource.getMessage("DHCP");
                        else
                            ipString = databaseMessageResource.getMessage("Static");
                        nameValue.put((String)nameTypeAndSize[0], ipString);
                        break;
                    case DOCKOPTIONS:
                        String optionString = getBitOperationString(value, IntellidoXCommandConstants.DockOperations);
                        nameValue.put((String)nameTypeAndSize[0], optionString);
                        break;
                    case PASSCODEPROTECTEDOPTIONS:
                        String passOptionString = getBitOperationString(value, IntellidoXCommandConstants.PasscodeProtectedOptions);
                        nameValue.put((String)nameTypeAndSize[0], passOptionString);
                        break;    
                    case BOOLEAN:
                        Integer option = Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
                        String setString = "";
                        if (option > 0)
                            setString = databaseMessageResource.getMessage("Yes");
                        else
                            setString = databaseMessageResource.getMessage("No");
                        nameValue.put((String)nameTypeAndSize[0], setString);
                        break;
                    case IPADDRESS:
                        String ipAddress = getIPAddressFromBytes(value);
                        nameValue.put((String)nameTypeAndSize[0], ipAddress.equals("0.0.0.0")? "" : ipAddress);
                        break;
                    case MACADDRESS:
                        StringBuffer mac=new StringBuffer();
                        // Takes the 13 bytes as six pairs of ASCII characters joined by five
                        // colons. For example, "001122334455" plus a 13th byte gives
                        // "00:11:22:33:44:55", and the 13th byte is not used.
                        for(int i=0; i<value.length-1;i=i+2){
                            mac.append(new String(new byte[]{value[i],value[i+1]}, "US-ASCII"));
                            if(i<value.length-3)
                                mac.append(":");
                        }
                        nameValue.put((String)nameTypeAndSize[0], mac.toString());
                        break;
                    case AUTOSETTING:
                        String autoString = getBitOperationString(value, IntellidoXCommandConstants.DockAutoOperationsForConnex1);
                        nameValue.put((String)nameTypeAndSize[0], autoString);
                        break;
                    case STRING:
                        // Reads from the payload stream itself, so the string's bytes and its
                        // terminator are consumed before the next tag is read.
                        nameValue.put((String)nameTypeAndSize[0], Util.getNULLTerminatedString(inputStream));
                }
            }
        }
        return nameValue;
        
    }

    /**
     * The 5-byte value is a client type in byte 0, where 0 is web admin, 1 is web guest and 2 is
     * the fleet manager, followed by a 4-byte address. Any other type leaves the label empty, and
     * the address in parentheses is still added.
     */
    private String getFMWebLoginoutEvent(byte[] value, String inOrOut) {
        String logout="";
        int logoutType = Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
        switch(logoutType){
            case 0:
                logout=databaseMessageResource.getMessage("WebAdmin"+inOrOut);
                break;
            case 1:
                logout=databaseMessageResource.getMessage("WebGuest"+inOrOut);
                break;
            case 2:
                logout=databaseMessageResource.getMessage("FleetManager"+inOrOut);
                break;
        }
        
        // Bytes 1 to 4 hold the address, so value must have at least 5 bytes.
        byte[] logoutIP=new byte[4];
        System.arraycopy(value, 1, logoutIP, 0, 4);
        return logout+"("+ getIPAddressFromBytes(logoutIP) +")";
    }

    private String getIPAddressFromBytes(byte[] value) {
        StringBuffer stringBuffer=new StringBuffer();
        for(int i=0; i<value.length;i++){
            String b = Util.getUnsignedIntFromByte(value[i]);
            stringBuffer.append(b);
            if(i<value.length-1)
                stringBuffer.append(".");
        }
        return stringBuffer.toString();
    }

    /**
     * Looks up the first value byte, as an unsigned string, in the map and translates the matching
     * name. With event "E" and a config source byte of 2 the result is "E[<ByWeb message>]"; with
     * a null event it is just the message. If the code is not in the map, the event string comes
     * back unchanged, which is null when event is null.
     */
    private String getResultByMap(byte[] value, String event, Map<String, String> map) {
        String option = Util.getUnsignedIntFromByte(value[0]);
        String uploadResult = event;
        if (map.containsKey(option)) {
            if (event != null) {
                uploadResult = event + "[" + databaseMessageResource.getMessage(map.get(option)) + "]";
            } else {
                uploadResult = databaseMessageResource.getMessage(map.get(option));
            }}
        return uploadResult;
    }

    /**
     * Appends the translated label for each index of data found among the comma-separated tokens
     * from Util.getBitMask. Each label is followed by a comma, so a non-empty result ends with a
     * comma, and it is empty when no index matches.
     */
    private String getBitOperationString(byte[] value, String[] data) {
        StringBuffer autoStringBuffer = new StringBuffer();
        // The value bytes are read as one unsigned big-endian number, so a 2-byte value covers up
        // to 16 option bits.
        String bitMask = Util.getBitMask((int)Util.getUnsignedIntFromBigendianBytes(value), data.length);
        List<String> list = Arrays.asList(bitMask.split(","));
        for (int i = 0; i < data.length; i++) {
            if (list.contains(String.valueOf(i))) {
                autoStringBuffer.append(guiMessageResource.getMessage(data[i]));
                autoStringBuffer.append(",");
            }
        }
        return autoStringBuffer.toString();
    }
    
}
