/*
 * Converts network configuration text between a sectioned format ("[Category]" headers followed by
 * "name:value" lines) and a flat map keyed "Category_name". parseConfig reads a file as US-ASCII,
 * and parseConfigInputString flattens it. postProcessMap then strips leading zeros from the
 * channel, derives a static-IP flag from DHCP and decrypts the key. In the other direction,
 * mapToFile calls convertMapToConfigString, which uses preProcessMap to regroup the map into
 * Infra, EA and IR sections. preProcessMap changes the caller's map, and the result is written to
 * the output directory.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

public class IXNetworkConfigConverter
{
	public IXNetworkConfigConverter()
	{
		// Names in this set are written through AppUtil's ASCII conversion instead of verbatim.
		asciiStringValue.add("ESSID");
	}

    Logger log = Logger.getLogger("IXNetworkConfigConverter");

    private Set<String> asciiStringValue = new HashSet<String>();
    public static final String IXConfigFileName = "IXNetworkConfig.bwt";

    public Map<String,String> parseConfigInputString(String input) throws IOException, DecoderException
	{
		Map<String,String> map = new LinkedHashMap<String, String>();

		BufferedReader bufferedReader = new BufferedReader(new StringReader(input));
		String line = null;

		String category ="";
		while ((line = bufferedReader.readLine())!=null)
		{
			//STRIP LINE OF EXCESS CHARACTERS
			line = line.trim();
			// A header's bracketed text becomes the key prefix, e.g. "[Infra]" gives "Infra". A
			// closing tag such as "[Infra/]" also matches and sets "Infra/", which affects only
			// lines before the next header.
			if (line.startsWith("[") && line.endsWith("]"))
			{
				category = line.substring(1,line.length()-1);
			}
			else
			{
				// Only lines with exactly one colon are kept. "DHCP: 1" under [Infra] becomes
				// "Infra_DHCP"="1". Blank lines, "name:" with an empty value, and values
				// containing colons are dropped. Only the value is trimmed.
				String[] split = line.split(":");
				if (split.length == 2)
				{
					map.put(category+"_"+split[0],split[1].trim());
				}
			}
		}
        //	post-process map
        postProcessMap(map);

        return map;
	}

    private void postProcessMap(Map<String, String> map) {
        String key = "EA_EACHANNEL";

        //	remove leading zeros
        if (map.containsKey(key))
        {
            // "006" becomes 6 and then "6"; a non-numeric value throws NumberFormatException.
            int value = Integer.valueOf(map.get(key));
            map.put(key,String.valueOf(value));
        }
        // Determine use static ip address or dhcp
        // a DHCP value of 0 means the static address is used
        key = "Infra_DHCP";
        String dhcp = map.get(key);
        // Infra_DHCP must be present, or this throws NullPointerException.
        if (dhcp.equals("0")) {
            map.put("Infra_UseStaticIPAddress", "1");
        } else {
            map.put("Infra_UseStaticIPAddress", "0");
        }

        //decrypt ENCRYPTION KEY
        key = "Infra_ENCRYPT_KEY";
        String securityKey = map.get(key);
        try {
            // If decryption fails, the error is logged and the encrypted value stays in the map.
            map.put(key, Util.decrypt(securityKey));
        } catch (DecoderException e) {
            log.error("Error: ", e);
        }

    }

    public String convertMapToConfigString(Map<String, String> map) throws ParseException, IOException
	{
		//	pre-process map
		HashMap<String, Map<String, String>> endResultMap = preProcessMap(map);

		// The key may be held back until S_MODE has been written, because hash ordering can put
		// ENCRYPT_KEY first.
		boolean securityModeSeen = false;
		String securityKey=null;
		StringWriter stringWriter = new StringWriter();
		BufferedWriter bufferedWriter = new BufferedWriter(stringWriter);
		//	loop through the category maps
		for (String category : endResultMap.keySet())
		{
			//	write out category
			bufferedWriter.write("[" + category + "]");
			bufferedWriter.newLine();
			//	loop through category name-value pairs
			Map<String, String> nameValuePair = endResultMap.get(category);
			// Iteration follows HashMap order, so the order of sections and names in the output is
			// not fixed.
			for (String name : nameValuePair.keySet())
			{
				String string = nameValuePair.get(name);
				//	check if it is an ascii string
				if (asciiStringValue.contains(name))
				{
					// Before S_MODE, an ENCRYPT_KEY entry is stored unconverted and written later.
					// The newline below still runs, leaving an empty line.
					if (securityModeSeen || !name.equals("ENCRYPT_KEY"))
                        bufferedWriter.write(name + ":" + AppUtil.stringToDecodedAsciiStringArray(string));
                    else
                        securityKey = string;
				}
				else
					bufferedWriter.write(name + ":" + string);

                bufferedWriter.newLine();

                //	the key held back before the security mode is written right after it
                if (name.equals("S_MODE"))  {
                    securityModeSeen = true;

                    if (securityKey != null) {
                        bufferedWriter.write("ENCRYPT_KEY" + ":" +  securityKey);
                        bufferedWriter.newLine();
                    }
                }
            }
			// Each section closes with "[name/]" followed by a blank line.
			bufferedWriter.write("[" + category + "/]");
			bufferedWriter.newLine();
			bufferedWriter.newLine();
		}
		bufferedWriter.flush();
		return stringWriter.toString();
	}

    private HashMap<String, Map<String, String>> preProcessMap(Map<String, String> map)
	{
        //default encryption key to not encrypted
        String securityMode = map.get("Infra_S_MODE");
        // Infra_S_MODE must be present. Mode "0" replaces the key with a fixed hex string.
        if (securityMode.equals("0"))
            map.put("Infra_ENCRYPT_KEY","4E6F4B6579");

		// The IR section reuses the Infra mask value.
		map.put("IR_LM_MASK" ,map.get("Infra_INFRA_MASK"));
		//	remove the use static ip address line
		map.remove("Infra_UseStaticIPAddress");
		HashMap<String, Map<String, String>> hashMap = new HashMap<String,Map<String,String>>();
		//	create the category maps
		hashMap.put("Infra", new HashMap<String, String>());
		hashMap.put("EA", new HashMap<String, String>());
		hashMap.put("IR", new HashMap<String, String>());
		for (String id : map.keySet())
		{
			// Splits at the first underscore only: "Infra_ENCRYPT_KEY" gives section "Infra" and
			// name "ENCRYPT_KEY". A prefix other than Infra, EA or IR makes get() return null and
			// throws. A key with no underscore throws ArrayIndexOutOfBoundsException.
			String[] split = id.split("_",2);
			hashMap.get(split[0]).put(split[1], map.get(id));
		}
		return hashMap;
	}

	public Map<String, String> parseConfig(String fileName) throws Exception
	{
		BufferedInputStream bufferedInputStream = null;
		try
		{
			//	read the file
			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
			// The buffer is sized to the whole file so that it can be read in a single call.
			int length = (int)(new File(fileName)).length();
			byte[] bytes = new byte[length];
			bufferedInputStream.read(bytes);

			//pass the read in bytes to parseConfigInputString()
			return parseConfigInputString(new String(bytes, "US-ASCII"));
		}
		finally
		{
			if (bufferedInputStream!=null)
			{
				try
				{
					bufferedInputStream.close();
				}
				catch (IOException e)
				{
					log.error("Error: ", e);
				}
			}
		}
	}

	public String mapToFile(Map<String, String> map) throws ParseException, IOException
	{
		String icapString = convertMapToConfigString(map);
		// Fixed file name under the configured output directory, overwritten on each call; the
		// returned path tells the caller where it is.
		String file = Util.getApplicationProperties("python.output.directory") + "//" + IXConfigFileName;

		FileWriter fileWriter = null;
		try
		{
			fileWriter = new FileWriter(file);
			fileWriter.write(icapString);
			return file;
		}
		finally
		{
			if (fileWriter!=null)
			{
				try
				{
					fileWriter.close();
				}
				catch (IOException e)
				{
					log.error("Error: ", e);
				}
			}
		}
	}

}
