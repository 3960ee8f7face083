/*
 * Stands in for sun.misc.CRC16 of JDK 8 (gone from Java 17; nothing may be put in package sun.misc on the class
 * path). Written from its two callers (CyberSecurityUtil, IntellidoXFirmwareFileCheck): a 16-bit CRC, polynomial
 * 0x1021, each byte's bits shifted into the register's low end, high bit first; the register starts at 0 and
 * callers may set it through the public field.
 */
package misc;

public class CRC16 {

	/** The CRC register. */
	public int value;

	public void update(byte aByte) {
		for (int bit = 7; bit >= 0; bit--) {
			boolean carry = (value & 0x8000) != 0;
			value = ((value << 1) | ((aByte >> bit) & 1)) & 0xFFFF;
			if (carry) {
				value ^= 0x1021;
			}
		}
	}
}
