/*
 * Converts between hex text, byte arrays and numbers, and its main method turns a hex byte string
 * into fixed-offset time zones and prints them.
 */
package com.raldavo.fm.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ConversionUtil {
	
	public static long toDecimal (String str){
		// Radix 16 accepts a leading minus sign, and text above 7fffffffffffffff throws
		// NumberFormatException.
		return Long.parseLong(str, 16);
	}
	
	public static long toDecimal(byte[] array){
		// Signum 1 reads the bytes as an unsigned big-endian value, so {0xFF} gives 255, not -1;
		// only the low 64 bits survive longer arrays.
		return new BigInteger(1,array).longValue();
	}

	public static String toHex(byte[] byteArray){
		return new String(Hex.encodeHex(byteArray));
	}
	
	public static byte[] toByteArray(String hex) throws DecoderException{
		// Throws DecoderException on odd-length input or non-hex characters.
		return Hex.decodeHex(hex.toCharArray());
	}

        public static byte[] toByteArray (Integer value) throws DecoderException{
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            // ByteBuffer writes big-endian, so 1 becomes 00 00 00 01.
            lengthBuffer.putInt(value);
            return lengthBuffer.array();
        }

	public static void main(String[] args) throws DecoderException{
		
		String spring = "0E0B02010700000F03080307000001";
		byte[] byteArray = toByteArray(spring);
		
        // Java bytes are signed, so any byte above 0x7F reads as negative here.
        int year = byteArray[0];
        int month = byteArray[1];
        int day = byteArray[2];
        int hour = byteArray[3];
        
        DateTime dt = new DateTime( year, month, day, hour, 0,0);
        int utc_Hr = byteArray[4];
        int utc_Min = byteArray[5];
        int utc_plus = byteArray[6];
        
        int end_UTC_Hr = byteArray[11];
        int end_UTC_Min = byteArray[12];
        int end_UTC_plus = byteArray[13];
        
        // the hour offset is negative unless the "plus" flag is 1
        utc_Hr = utc_plus==1?utc_Hr:-1*utc_Hr;
        end_UTC_Hr = end_UTC_plus==1?end_UTC_Hr:-1*end_UTC_Hr;
        
        // Joda throws IllegalArgumentException when the hour or minute offset is out of range.
        DateTimeZone dtzFall = DateTimeZone.forOffsetHoursMinutes(utc_Hr, utc_Min);
        DateTimeZone dtzSpring = DateTimeZone.forOffsetHoursMinutes(end_UTC_Hr, end_UTC_Min);
        
        String dateTimeZoneId = DateTimeZone.forID("MST7MDT").toString();
        
        System.out.println(dtzFall);
        System.out.println(dtzSpring);
        System.out.println(dateTimeZoneId);
		
	}

}
