/*
 * Encrypts and decrypts bytes with AES in ECB mode with PKCS7 padding through the BouncyCastle
 * provider, and uses that to protect a symmetric key with a password. The byte-array encrypt and
 * decrypt are the core. The String overloads wrap them in Base64 text, and the key methods first
 * turn the password into a 16-byte AES key with caculateTheEncryptKey. Most failures are logged
 * and returned as null or an empty array instead of being thrown, so callers must check results.
 */
package com.raldavo.fm.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import misc.CRC16;

public class CyberSecurityUtil {
	static Logger log = Logger.getLogger("CyberSecurityUtil");	//$NON-NLS-1$
	  
	static {
		// Registering the provider here makes the "BC" name resolvable; without it
		// Cipher.getInstance throws NoSuchProviderException and every cipher call returns null.
		Security.addProvider(new BouncyCastleProvider());
	}
	  
	/**
	 * Keys of 16, 24 or 32 bytes are accepted; any other length makes init throw, and null is
	 * returned. PKCS7 always adds padding, so 32 bytes in give 48 bytes out.
	 */
	public static byte[] encrypt(byte[] key, byte[] contentToEncrypt){
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");		// $NON-NLS-1$ $NON-NLS-1$		//$NON-NLS-1$
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");		// $NON-NLS-1$
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		    byte[] result = cipher.doFinal(contentToEncrypt);
		    return result;
		}
		catch(Exception e) {
			log.error(e);
			return null;
		}
	}
  
	public static byte[] decrypt(byte[] key, byte[] encryptedContent)
	{
		try{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");		// $NON-NLS-1$ $NON-NLS-1$
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");		// $NON-NLS-1$
			
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] decryptedString = cipher.doFinal(encryptedContent);
			return decryptedString;
		}
		catch(Exception e) {
			log.error(e);
			return null;
		}
	}
  
	/**
	 * The text is turned into bytes with the platform default charset. A null from the byte-array
	 * encrypt makes the Base64 call throw, which is caught here, so null is returned in that case
	 * too.
	 */
	public static String encrypt(byte[] key,String toBeEncrypted){
		try{
			byte[] encrypted = encrypt(key,toBeEncrypted.getBytes());
			return Base64.getEncoder().encodeToString(encrypted);
		}
		catch(Exception e) {
			log.error(e);
		}
		return null;
	}
  
	public String decrypt(byte[] key, String encryptedText)
	{
		try{
			byte[] decryptedBytes = decrypt (key, Base64.getDecoder().decode(encryptedText));
			return new String(decryptedBytes);
		}
		catch(Exception e) {
			System.out.println(e);
		}
		return null;
	}
  
	/**
	 * The key is cut to 32 bytes or filled with 0xFF past its end, so a 16-byte key becomes its 16
	 * bytes followed by 16 bytes of 0xFF, and encrypting that block gives 48 bytes. A null key or
	 * pwd throws NullPointerException out of this method, as only the encoding exception is
	 * caught.
	 */
	public static byte[] getEncryptedSymmetricKey(byte[] key, String pwd)
	{
		byte[] byPwd = new byte[0];
		try {
			byPwd = pwd.getBytes("UTF-8");		// $NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			log.error(e);
			return new byte[0];
		}
		byte[] sysKey = new byte[32];
	    for (int i = 0; i < sysKey.length; i++) {
	    	if (i < key.length) {
	    		sysKey[i] = key[i];
	    	} else {
	    		sysKey[i] = (byte)0xFF;
	    	}
	    }
	
	    byte[] calKey = caculateTheEncryptKey(byPwd);
	    byte[] encryptedKey = encrypt(calKey, sysKey);
	    return encryptedKey;
	}
  
	/**
	 * Keeps only the first 16 decrypted bytes, which drops the 0xFF fill added by
	 * getEncryptedSymmetricKey. A failed decryption, for example under a wrong password, gives an
	 * empty array rather than null.
	 */
	public static byte[] getDecryptedSymmetricKey(byte[] encryptedKey,String pwd)
	{
	    byte[] byPwd = new byte[0];
	    try {
	      byPwd = pwd.getBytes("UTF-8");	//$NON-NLS-1$
	    } catch (UnsupportedEncodingException e) {
	    	log.error(e);
	    	return new byte[0];
	    }
	    byte[] calKey = caculateTheEncryptKey(byPwd);
	    byte[] decryptedKey = decrypt(calKey,encryptedKey);
	    if (decryptedKey == null) {
	    	return new byte[0];
	    }
	
	    byte[] sysKey = new byte[16];
	    for (int i = 0; i < sysKey.length; i++) {
	      if (i < sysKey.length ) {
	        sysKey[i] = decryptedKey[i];
	      }
	    }
	    return sysKey;
	}
  
	/**
	 * Fits the password bytes to 16, cutting longer ones or appending the start of the padding
	 * table. It then XORs each byte with the matching byte of Util.reserve's result, after
	 * shifting that byte left by one. For the 5-byte "Admin", paddingPwd holds those 5 bytes
	 * followed by padding[0] to padding[10]. The same password always yields the same key.
	 */
	private static byte[] caculateTheEncryptKey(byte[] byPwd)
	{
		byte[] padding = new byte[] {49,50,51,52,53,54,55,56,57,58,59,60,61,62,63,64};
		byte[] paddingPwd  = new byte[16];
		
		if (byPwd.length < 16) {
			for (int i = 0; i < byPwd.length; i++) {
				paddingPwd[i] = byPwd[i];
			}
			for (int i = byPwd.length; i < 16; i++) {
				paddingPwd[i] = padding[i - byPwd.length];
			}
		} else { 
			for (int i = 0; i < paddingPwd.length; i++) {
				paddingPwd[i] = byPwd[i];
			}
		}
  
		byte[] revPwd = Util.reserve(paddingPwd);
		for (int i = 0; i < revPwd.length; i++) {
			// The shift runs in int and is cast back, dropping the top bit: 0xC1 becomes 0x82.
			revPwd[i] = (byte)(revPwd[i] << 1);
		}
  
		byte[] calPwd  = new byte[16];
		for (int i = 0; i < calPwd.length; i++) {
			// Reads revPwd up to index 15, so Util.reserve must return at least 16 bytes.
			calPwd[i] = (byte)(paddingPwd[i] ^ revPwd[i]);
		}
		return calPwd;
	}
  
	
	public static void main(String[] args)
	{
		byte[] key = new byte[]{ (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
				 (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
		byte[] content = new byte[]{(byte)0xA0,(byte)0xA1,(byte)0xA2,(byte)0xA3,(byte)0xA4,(byte)0xA5,(byte)0xA6,(byte)0xA7,
				(byte)0xB8,(byte)0xB9,(byte)0xBA,(byte)0xBB,(byte)0xBC,(byte)0xBD,(byte)0xBE,(byte)0xBF,(byte)0xA0,(byte)0xA1,(byte)0xA2,(byte)0xA3,(byte)0xA4,(byte)0xA5,(byte)0xA6,(byte)0xA7,
				(byte)0xB8,(byte)0xB9,(byte)0xBA,(byte)0xBB,(byte)0xBC,(byte)0xBD,(byte)0xBE,(byte)0xBF
		};
		byte[] ret = encrypt(key, content);
		
		String upperCase = "N/A";
		String fileName = "C:\\ICF_00_000.cof";
		try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
			// The search for the closing tag starts at the position found for the config-user tag.
			long retPoint = Util.getFilePositionForSpecificString("<WR>", file, 0);
			System.out.println("<WR>:" + retPoint);
			
			retPoint = Util.getFilePositionForSpecificString("<CONFIG USER  >", file, 0);
			System.out.println("<CONFIG USER  >:" + retPoint);
			
			retPoint = Util.getFilePositionForSpecificString("</WR>", file, retPoint);
			System.out.println("</WR>:" + retPoint);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			upperCase = new String(new Hex().encode(ret),FMConstants.US_ASCII).toUpperCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		ret = decrypt(key, ret);
		upperCase = "N/A";
		try {
			upperCase = new String(new Hex().encode(ret),FMConstants.US_ASCII).toUpperCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		byte[] sysKey = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
				 (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
		upperCase = "N/A";
		try {
			upperCase = new String(new Hex().encode(sysKey),FMConstants.US_ASCII).toUpperCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		
		byte[] encryptedKey = getEncryptedSymmetricKey(sysKey,"Admin");
		upperCase = "N/A";
		try {
			upperCase = new String(new Hex().encode(encryptedKey),FMConstants.US_ASCII).toUpperCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		String base64String = Base64.getEncoder().encodeToString(encryptedKey);
		encryptedKey = Base64.getDecoder().decode(base64String);
		upperCase = "N/A";
		try {
			upperCase = new String(new Hex().encode(encryptedKey),FMConstants.US_ASCII).toUpperCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	

	  byte[] rawData = {49,50,51,52,53,54,55,56,57};
	  CRC16 crc16 = new CRC16();
	  // CRC starts from 0xffff
	  crc16.value = 0xffff;
	  for (byte by : rawData) {
	    crc16.update(by);
	  }		
	}
	
	
}
