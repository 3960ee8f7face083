package com.raldavo.fm.util;

import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.device.communication.bwir.quattro.commands.CalibrateGas;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.resources.message.MessageResourceFactory;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AppUtil {
	static Logger log = Logger.getLogger("AppUtil");
        
        public static Map<String,String> extractUpdatedFields(Map<String,String> fields, final String flag_updated){
            if(fields==null)
                return new HashMap<>();
            
            return fields
            .entrySet()
            .stream()
            .filter(e->!e.getKey().endsWith(flag_updated) && !"0".equals(fields.get(e.getKey().concat(flag_updated)))) 
            .collect(Collectors.toMap(e->e.getKey(), e -> e.getValue())); 
               
            
        }
       
        public static Map<String,String> extractNGFMUpdatedFields(Map<String,String> fields, final String flag_updated){
            if(fields==null)
                return new HashMap<>();
            
            return fields
            .entrySet()
            .stream()
            .filter(e->{ 
                String key = e.getKey();
                String[] pair = key.split("_");

                return !key.endsWith(flag_updated) && ("1".equals(fields.get(key.concat(flag_updated))) || (pair.length==2 && "1".equals(fields.get(pair[1].concat(flag_updated)))));    
            }) 
            .collect(Collectors.toMap(e->e.getKey(), e -> e.getValue())); 
               
            
        }
	
	public static boolean isDestinationWithinKnownSource(String ngfm_folder, Collection<String> dst_priority, String folder){
            
            
            if(dst_priority==null) return false;
            
            return  dst_priority.stream().anyMatch(path->folder.startsWith(ngfm_folder+"/"+path));
	}

	public static String getCalibrationGasICAPCommand(ArrayList<CalibrateGas> items) throws UnsupportedEncodingException{
		String command = "";
                byte action = 0;
                byte[] check_byte = new byte[1];
                HashMap<String,Byte> gas_option = new HashMap<>();
                
                gas_option.put("A1", (byte)1) ;
                gas_option.put("A2", (byte)2) ;
                gas_option.put("A3", (byte)4) ;
                gas_option.put("A4", (byte)8) ;
                
                
                for(CalibrateGas cal_gas:items){
                    command += cal_gas.toICAP()+";";
                    if(cal_gas.isEnabled()){
                        action|= gas_option.get(cal_gas.getGasType()).byteValue();  
                    }
                    
                }
                
                check_byte[0] = action;
                
                
                command += "A0E0=" + new String(new Hex().encode(check_byte),"US-ASCII");
		return command;
	}
	
	
	 public static Map<Integer,ArrayList<String>> sortMapListByColumn(Map<Integer,ArrayList<String>> map,final int index, final boolean ascending){
        
        Map<Integer,ArrayList<String>> result_map = new HashMap<>();
        try{
            Comparator<Map.Entry<Integer,ArrayList<String>>> sortByColumn = new Comparator<Map.Entry<Integer,ArrayList<String>>>(){
                @Override
                public int compare(Map.Entry<Integer,ArrayList<String>> o1, Map.Entry<Integer,ArrayList<String>> o2) {
                    return o1.getValue().get(index).compareTo(o2.getValue().get(index));
                }

            };
            
             int j= 0;
             if(!ascending){
                 j=map.size();
             }
             

            List<Map.Entry<Integer,ArrayList<String>>> sortedList = map.entrySet().stream()
                .sorted(sortByColumn)
                .collect(Collectors.toList());

                for(Map.Entry<Integer,ArrayList<String>> e:sortedList){
                    if(ascending){
                        result_map.put(++j, e.getValue());
                    } else {
                        result_map.put(j--, e.getValue());
                    }
                }
		} catch (StringIndexOutOfBoundsException e) {
			log.error(e);
		}
        
        return result_map;
        
    }
	 
	 public static Map<String, String> extractValueForKey(String keys){
			
	 	Map<String,String> map = new HashMap<>();
	 	Arrays.asList(keys.split(";")).stream().forEach((key) -> {
			String key_copy = "";
			String[] pair = key.split("=");

			if (pair[0].contains(">")) {
				String[] aliased = pair[0].split(">");
				
				try{
					key_copy = aliased[1];				
				} catch(Exception e){
					log.error("Error", e);
				}
			} else {
				key_copy = pair[0];
			}

			try {
				if(pair.length>1)
					map.put(key_copy, pair[1]);
			} catch (Exception e) {
				log.error("Error", e);
			}

                    });
	 	
	 					
	 	return map;
	 	
	 }
	
	 public static ArrayList<Integer> stringToIntArray(String pin_code){
		 
		 ArrayList<Integer> icap = new ArrayList<>();
		 ArrayList<Character> chars = new ArrayList<>();
		 
		 for (char c : pin_code.toCharArray()) {
			 chars.add(c);
		 }

		 chars.stream().forEach((c) -> {
			 icap.add((int) c);
                    });
		
		 return icap;
		 
	 }

	 

	public static String arrayToHexEncodedString(String[] array, String charset) throws UnsupportedEncodingException{
		for(int i =0; i < array.length; ++i){
			char[] ups = Hex.encodeHex(array[i].getBytes(charset));
			array[i] =  new String(ups);
		}
		
		return String.join( "," ,array );
	}
        
        public static String arrayToHexEncodedString(String[] array, Integer length, String charset) throws UnsupportedEncodingException{
			for(int i =0; i < array.length; ++i){
                            byte[] bytes = StringUtils.rightPad(array[i],length, '\u0000').getBytes(charset);
				char[] ups = Hex.encodeHex(bytes);
				array[i] =  new String(ups);
			}
			
			return String.join( "," ,array );
	}                
        
        
	public static Set<String> getAlarmTypeControls(String debitDTO, Set<String> keys){
		Set<String> keySetCopy = keys
		.stream()
		.filter((item->item.indexOf(debitDTO)>=0 && item.endsWith("Type") && item.indexOf("Alarm")>=0))
		.collect(Collectors.toSet());
				
		return keySetCopy;
		
	}
	
	public static Map<String,String> getAlarmStartEventbyAlarmTypeAndGasType(ArrayList<Map<String,String>> gas_alarm_times, String alarmType, String gasType){
		
                List<Map<String,String>> timeItemCopy = gas_alarm_times
				.stream()
				.filter(item->alarmType.equals(item.get("AlarmType")) && gasType.equals(item.get("GasType")))
				.collect(Collectors.toList());
                
                
		return timeItemCopy.get(0);
	}
        
        public static String getInfoFromBitmap(byte[] value, HashMap<Integer,String> map){
            List<String> list = new ArrayList<>();
	 			
	 	map.keySet().stream().filter((bits) -> (Util.getBitMask(value, bits)))
	 										.forEach((bits) ->list.add(MessageResourceFactory.getDatabaseMessageResource().getMessage(map.get(bits))));
	 													 					
	 	Collections.sort(list,(String o1, String o2)->o1.compareTo(o2));
		
		return String.join(",",list);
			
        }
        
        
        public static String[]  stringToDecodedStringArray(String value, String charset){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(new String(new Hex().decode(string.getBytes()),charset).trim());
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return list2.toArray(new String[list2.size()]); 
   
        }
        
          public static String stringToDecodedAsciiStringArray(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(new String(new Hex().decode(string.getBytes()),"US-ASCII").trim());
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }        
        
        public static String convertHexEncodedCFloatToString(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertHexEncodedCFloatToString(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }
        
        
        public static String convertHexEncodedCIntToString(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertHexEncodedCIntToString(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }  
        
        
        public static String convertHexEncodedCIntToStringForOxygen(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertHexEncodedCIntToStringForOxygen(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }         
        
        public static String convertHexEncodedCIntToStringForH2S(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertHexEncodedCIntToStringForH2S(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }         
        
        public static String convertStringToCFloat(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertStringToCFloat(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }
        
        public static String convertStringToCInt(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertStringToCInt(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }
        
        
        public static String convertStringToCIntForOxygen(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertStringToCIntForOxygen(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }        
        
        
        
        public static String convertStringToCIntForH2S(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(Util.convertStringToCIntForH2S(string));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }          
        
        public static String encodeInt(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                     
                 
                    String result = new String(new Hex().encode(Util.getLongInC(Integer.valueOf(string))),"US-ASCII");
                    String temp = result;
                    // strip leading zero digits
                    for(int i=0;i<result.length();++i){
                        if(result.charAt(i)=='0'){
                            temp = result.substring(i+1);
                        } else {
                            break;
                        }
                    }
                    
                    if("".equals(temp))
                        temp = "0";
                    
                    list2.add(temp);                    
                    
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }
        
        public static String getDateFromHexEncodedNTPBytes(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(new IXSetDateTime().getDateFromHexEncodedNTPBytes(string).split(" ")[0]);    
 
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }

        public static String getDateFromHexEncodedQuattroTimeBytes(String value){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    
                    QuattroSetDateTime cmd = new QuattroSetDateTime(Util.getIntFromHexText(string.getBytes("US-ASCII")));
                    
                    list2.add(cmd.getTimeAsString());    
 
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }                
        
        
        public static String getUnsignedIntFromByte(String value){
            
             List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                try {
                    list2.add(String.valueOf(Util.getUnsignedIntFromByte(string)));
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }   
        
        public static String joinValue(String[] value){
            return String.join(",",value);
        }
        
        
        public static String encodeInt(String value, int digit){
            
            List<String> list = Arrays.asList(value.split(","));
            
            List<String> list2 = new ArrayList<>();
            
            list.forEach((string) -> {
                    try {
                     
                 
                    String result = new String(new Hex().encode(Util.getLongInC(Integer.valueOf(string))),"US-ASCII");
                    String temp = result;
                    // strip leading zero digits
                    for(int i=0;i<result.length();++i){
                        if(result.charAt(i)=='0'){
                            temp = result.substring(i+1);
                        } else {
                            break;
                        }
                    }
                    
                    if("".equals(temp))
                        temp = "0";
                    
                    temp = StringUtils.leftPad(temp, digit, '0');
                    temp = temp.substring(temp.length()-digit);    
                    
                    list2.add(temp);                    
                    
                } catch (Exception ex) {
                    log.error("Error: ",ex);
                }
            });
            
            return String.join(",", list2); 
   
        }
        
	// little-endian signed 16-bit value
	public static short ToInt16(byte[] bytes, int offset) {
		short result = (short) (bytes[offset] & 0xff);
		result |= (short) ((bytes[offset + 1] & 0xff) << 8);
		return (short) (result & 0xffff);
	}

	// big-endian unsigned 16-bit value
	public static int ToUInt16(byte[] bytes, int offset) {
		int result = bytes[offset+1] & 0xFF;
	    result |= (bytes[offset] & 0xFF) << 8;
	    return result & 0xFFFF;
	}

	// little-endian signed 32-bit value
	public static int ToInt32(byte[] bytes, int offset) {
	    int result = bytes[offset] & 0xFF;
	    result |= (bytes[offset + 1] & 0xFF) << 8;
	    result |= (bytes[offset + 2] & 0xFF) << 16;
	    result |= (bytes[offset + 3] & 0xFF) << 24;
	    return result;
	}

	// little-endian unsigned 32-bit value
	public static long ToUInt32(byte[] bytes, int offset) {
	    long result =  (long)(bytes[offset  ] & 0xFF);
	    result |= (bytes[offset+1] & 0xFF) << 8;
	    result |= (bytes[offset+2] & 0xFF) << 16;
	    result |= (bytes[offset+3] & 0xFF) << 24;
	    return result & 0xFFFFFFFFL;
	}

	// little-endian 64-bit value
	public static long ToUInt64(byte[] bytes, int offset) {
		long result = 0;
	    for (int i = 0; i <= 56; i += 8) {
	        result |= (bytes[offset++] & 0xFFL) << i;
	    }
	    return result;
	}

	// big-endian 4-byte representation
	public static byte[] GetBytes(int value){
		byte[] array = new byte[4];
		array[0] = (byte) (value >> 24);
		array[1] = (byte) (value >> 16);
		array[2] = (byte) (value >> 8);
		array[3] = (byte) value;
		return array;
	}

	// big-endian 4-byte representation of the low 32 bits
	public static byte[] GetBytes(long value) {
		byte[] array = new byte[4];
		array[0] = (byte) (value >> 24);
		array[1] = (byte) (value >> 16);
		array[2] = (byte) (value >> 8);
		array[3] = (byte) value;
		return array;
	}

	
	public static float ToSingle(byte[] b, long offset)
	{
	    ByteBuffer buf = ByteBuffer.wrap(b,(int)offset, 4);
	    float outp = buf.getFloat();
	    return outp;
	}
	
}
