/*
 * Covers the IR link's byte-level helpers. Device integers are read and written low byte first
 * with range checks, and readings are shown in tenths. A short factory options page is refused.
 * The CRC-16 is checked on its own and through USBCommandSender's checksum test, command frames
 * are compared byte for byte, and DatalogParser decodes records up to its end marker. One test
 * swaps in an AtmelUSBJNI that answers every write with the same reply, and checks that the
 * datalog download fails instead of ending as done.
 */
package com.raldavo.fm.device.communication.bwir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetBaudRate;
import com.raldavo.fm.device.communication.bwir.data.DatalogParser;
import com.raldavo.fm.device.communication.bwir.data.FactoryOptionsPage;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.DatalogRecord;
import com.raldavo.fm.device.communication.bwir.data.primitives.SignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The IR link's wire format: device integers, CRC, command frames and datalog records. */
public class BwirWireFormatTest {

	private static ByteArrayInputStream bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits, so 0xFF becomes the byte -1.
			b[i] = (byte) values[i];
		}
		return new ByteArrayInputStream(b);
	}

	private static byte[] written(com.raldavo.fm.device.communication.bwir.data.primitives.BWInt value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		value.toDeviceBytes(out);
		return out.toByteArray();
	}

	@Test
	public void primitivesTravelLeastSignificantByteFirst() throws IOException {
		// The bytes 0x34 then 0x12 read as 0x1234, because the first byte is the low one.
		assertEquals(0x1234, new UnsignedShort(bytes(0x34, 0x12)).intValue());
		assertEquals(65535L, new UnsignedShort(bytes(0xFF, 0xFF)).getValue());
		// 1000 is 0x03E8, written as E8 then 03.
		assertArrayEquals(new byte[] {(byte) 0xE8, 0x03}, written(new UnsignedShort(1000)));
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, written(new UnsignedShort(65535)));
		// 0xFF38 is 65336; as a signed 16-bit value it is 65336 - 65536 = -200.
		assertEquals(-200, new SignedShort(bytes(0x38, 0xFF)).intValue());
		assertArrayEquals(new byte[] {0x38, (byte) 0xFF}, written(new SignedShort(-200)));
		assertEquals(4294967295L, new UnsignedLong(bytes(0xFF, 0xFF, 0xFF, 0xFF)).longValue());
		// 258 is 0x0102: low byte 2, then 1, then two zero bytes.
		assertArrayEquals(new byte[] {2, 1, 0, 0}, written(new UnsignedLong(258)));
		// -2 in 32-bit two's complement is FFFFFFFE, sent low byte first.
		assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, written(new SignedLong(-2)));
		assertEquals(-2L, new SignedLong(bytes(0xFE, 0xFF, 0xFF, 0xFF)).longValue());
	}

	@Test
	public void unsignedValuesRejectOutOfRange() {
		// -1 and 65536 lie just outside 0..65535, and each must throw NumberFormatException.
		for (long v : new long[] {-1, 65536}) {
			try {
				new UnsignedShort(v);
				fail("UnsignedShort " + v);
			} catch (NumberFormatException expected) {
			}
		}
		try {
			// 2^32 is one past the largest unsigned 32-bit value.
			new UnsignedLong(4294967296L);
			fail("UnsignedLong 2^32");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void readingsAreShownInTenths() {
		// 205 tenths shows as 20.5, and negatives and zero keep one decimal place.
		assertEquals("20.5", new UnsignedShort(205).toOneTenthString());
		assertEquals("-0.5", new SignedShort(-5).toOneTenthString());
		assertEquals("0.0", new SignedShort(0).toOneTenthString());
	}

	@Test
	public void aFactoryOptionsPageCutShortIsRefused() {
		try {
			new FactoryOptionsPage(new ByteArrayInputStream(new byte[250])); // a page is 264 bytes
			fail("a short page was read as a whole one");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void crcChainsAndChecksFrames() {
		// Starting from 0xFFFF and feeding the ASCII digits 1 to 9 one byte at a time must give
		// 0x6F91.
		int crc = 0xFFFF;
		for (byte b : "123456789".getBytes(StandardCharsets.US_ASCII)) {
			crc = CalcCRC16.crc_16_fast(crc, b);
		}
		assertEquals(0x6F91, crc);

		byte[] payload = {0x21, 0x00, 0x01, 0x08, (byte) 0xC7};
		// Two extra bytes at the end take the payload's CRC, low byte first.
		byte[] frame = Arrays.copyOf(payload, payload.length + 2);
		byte[] crcBytes = CalcCRC16.getLittleEndianCRCBytes(payload).array();
		frame[5] = crcBytes[0];
		frame[6] = crcBytes[1];
		USBCommandSender sender = new USBCommandSender();
		assertTrue(sender.validateBufferChecksum(frame));
		// Flipping one bit of the payload must make the checksum check fail.
		frame[2] ^= 0x40;
		assertFalse(sender.validateBufferChecksum(frame));
	}

	@Test(timeout = 10000)
	public void datalogDownloadGivesUpOnAPageThatKeepsTimingOut() throws Exception {
		// start is set 2 seconds early, so a Datalogs file made during the test counts as newer
		// even with coarse file times.
		long start = System.currentTimeMillis() - 2000;
		// The reply is the byte D7 followed by that byte's own CRC, and the fake device returns it
		// for every write.
		byte[] timedOut = {(byte) 0xD7, 0, 0};
		System.arraycopy(CalcCRC16.getLittleEndianCRCBytes(new byte[] {(byte) 0xD7}).array(), 0, timedOut, 1, 2);
		USBCommandSender sender = new USBCommandSender();
		sender.setUSBDevice(new AtmelUSBJNI() {
			public byte[] writeToDev(byte[] data, int receiveBufferSize) {
				return timedOut;
			}
		});
		try {
			// getDataLogs must end in an IOException, not return.
			sender.getDataLogs();
			fail("a download of no pages ended as done");
		} catch (IOException expected) {
		} finally { // the download's file, in the working folder
			// Only Datalogs.*.csv files changed since start are deleted from the working folder.
			for (File f : new File(".").listFiles((dir, name) -> name.startsWith("Datalogs.") && name.endsWith(".csv")))
				if (f.lastModified() >= start)
					f.delete();
		}
	}

	@Test
	public void commandFramesAreReversedWithCrc() {
		// 115200 is 0x01C200, and the expected frame begins with its bytes low first: 00 C2 01.
		assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x20, (byte) 0xD9, (byte) 0x84},
				new SetBaudRate(115200).getCommandBytes());
		assertArrayEquals(new byte[] {0x1E, 0x50, 0x00, 0x22, 0x31, (byte) 0xEF},
				new SetAddress(40, 30).getCommandBytes());
	}

	@Test
	public void datalogParserDecodesRecordsUntilEndMarker() throws IOException {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		log.write(new byte[] {0x10, 100, 0, 0, 0});                     // power up at 100 s
		log.write(new byte[] {0x20, (byte) 160, 0, 0, 0, 0x18, 0x04,    // gas record at 160 s, high alarm + bump
				15, 0, 20, 0, 5, 0, 0x38, (byte) 0xFF, 0, 0, 0, 0, (byte) 209, 0, (byte) 0xFF, 0x7F});
		log.write(new byte[] {0x77});                                   // unknown type: skipped
		// numberOfFFsInEODMarker bytes of 0xFF end the data.
		for (int i = 0; i < DatalogParser.numberOfFFsInEODMarker; i++) {
			log.write(0xFF);
		}
		DatalogParser parser = new DatalogParser(new ByteArrayInputStream(log.toByteArray()));
		List<String> rows = new ArrayList<String>();
		// At most 20 reads stop a parser that never reaches the marker; getRecord may give null,
		// as for the unknown type, which adds no row.
		for (int i = 0; i < 20 && !parser.atEndOfDataMarker(); i++) {
			DatalogRecord rec = parser.getRecord();
			if (rec != null) {
				rows.add(rec.toCSVString());
			}
		}
		assertTrue(parser.atEndOfDataMarker());
		// Readings come out in tenths: 15 gives 1.5, 20 gives 2.0, 5 gives 0.5, FF38 gives -20.0
		// and 209 gives 20.9, while 0x7FFF shows as OL.
		assertEquals(Arrays.asList("Powerup event,100",
				"Nonzero record,160,1.5,2.0,0.5,-20.0,0.0,0.0,20.9,OL,High alarm and Bump Checking"), rows);
	}
}
