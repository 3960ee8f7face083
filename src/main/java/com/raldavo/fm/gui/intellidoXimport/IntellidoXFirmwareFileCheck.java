/*
 * Validates a firmware file by its path name, and for one family also by its content, and derives
 * a device type and dock version from the name. check() branches on substrings. Names with "WVRF"
 * must match pattern and then pass a CRC16 check over the decrypted file. Names with "MXTF" must
 * match the bootloadable pattern. All others only need to match pattern. indexOf is used for these
 * tests, so the tokens may appear anywhere in the path.
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.CyberSecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

import misc.CRC16;

public class IntellidoXFirmwareFileCheck {
	
	/**
	 * Matches any prefix, a family token, two digits, three digits and a case-insensitive ".bin",
	 * e.g. "C:/fw/CNX_01_234.BIN".
	 */
	private static final Pattern pattern = Pattern.compile(".*(BRONF|CNX|FMSUMF|FMSMCF|PALOF|GMCF|WVRF|FMSMXF|MXTF|BWS)_[0-9]{2}_[0-9]{3}[.][Bb][Ii][Nn]");
	
	/**
	 * Same shape with "_bootloadable" before the extension; the BWS token is not accepted here.
	 */
	private static final Pattern pattern1 = Pattern.compile(".*(BRONF|CNX|FMSUMF|FMSMCF|PALOF|GMCF|WVRF|FMSMXF|MXTF)_[0-9]{2}_[0-9]{3}_bootloadable[.][Bb][Ii][Nn]");
	
	private String fileName;
	
	public IntellidoXFirmwareFileCheck(String fileName) {
		super();
		this.fileName = fileName;
	}

	public boolean check() {
		
		// Branch order matters: a name containing both WVRF and MXTF takes this branch.
		if (fileName.indexOf("WVRF") >= 0) {
			Matcher m = pattern.matcher(fileName);
			if (!m.matches()) {
				return false;
			}
			
			FileInputStream inputStream = null;
			try {
				File fmFile = new File(fileName);
				if (!fmFile.exists()) {
					return false;
				}
				inputStream = new FileInputStream(fmFile);
				byte[] decryptedBytes =	IOUtils.toByteArray(inputStream);		
		       
				byte[] sysKey = SecurityModel.getWolverineSysBytesKey();
				
				// The file on disk is decrypted with the key from SecurityModel before its CRC is
				// checked.
				byte[] orignalContent = CyberSecurityUtil.decrypt(sysKey, decryptedBytes);
				
				String upperCase = "N/A";
				byte[] crc = new byte[2];
				// The last two bytes hold the stored CRC with the final byte as the high byte:
				// trailing bytes 0x34,0x12 give crc {0x12,0x34}, i.e. 0x1234.
				crc[1] = orignalContent[orignalContent.length - 2];
				crc[0] = orignalContent[orignalContent.length - 1];
				
				// The CRC bytes are zeroed rather than removed, so the checksum below runs over
				// the full length with two trailing zeros.
				orignalContent[orignalContent.length - 2] = 0;
				orignalContent[orignalContent.length - 1] = 0;
				
				try {
					upperCase = new String(new Hex().encode(crc), "US-ASCII").toUpperCase();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				System.out.println("CRC: " + upperCase);
				
				// Signum 1 makes the value unsigned, so it lies in 0..65535; 0x1234 becomes 4660.
				int crcInt = new BigInteger(1, crc).intValue();
				
				CRC16 crc16 = new CRC16();
				crc16.value = 0xFFFF;
				for (Byte b : orignalContent) {
					crc16.update(b.byteValue());
				}
				
				int crcRet = crc16.value;

				System.out.println("CRCInt: " + crcInt);
				System.out.println("CRCRet: " + crcRet);

				if (crcInt == crcRet) {				
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		
			return false;
		} else if (fileName.indexOf("MXTF") >= 0) {
			Matcher m = pattern1.matcher(fileName);
			return m.matches();
		} else {
			Matcher m = pattern.matcher(fileName);
			return m.matches();
		}
	}
	
	public String getDeviceType(){
		// The first matching token wins; null means the name names no known device.
		if(fileName.indexOf("CNX_") >= 0){
			return Devices.getText(Devices.C1);
		}else if(fileName.indexOf("PALOF_") >= 0){
			return Devices.getText(Devices.BC);
		}else if(fileName.indexOf("WVRF_") >= 0){
			return Devices.getText(Devices.WR);
		}
		return null;
	}
	
	public String getDockFirmwareVersion(){
		String FWVersion = null;
		if(fileName.indexOf("FMSUMF_") >= 0 || fileName.indexOf("FMSMCF_") >= 0){
			final int length = fileName.length();		
			// Takes the 13 characters before the 4-character extension: "/fw/FMSUMF_01_234.bin"
			// yields "FMSUMF_01_234". Names under 17 characters throw
			// StringIndexOutOfBoundsException.
			FWVersion =  fileName.substring(length-17, length-4);
		}
		return FWVersion;
	}
}
