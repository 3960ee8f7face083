/*
 * Tests IntellidoXFirmwareFileCheck on encrypted WVRF files built in a temporary folder and on
 * bare file names. firmwareFile encrypts nine payload bytes plus two CRC bytes with the Wolverine
 * system key, so check has to decrypt them and compare the trailing CRC. A WVRF name with no file
 * behind it fails, while CNX and bootloadable MXTF names pass by name alone.
 */
package com.raldavo.fm.gui.intellidoXimport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.CyberSecurityUtil;

public class IntellidoXFirmwareFileCheckTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An encrypted WVRF firmware file holding "123456789" followed by the two given CRC bytes. */
	private String firmwareFile(int crcLow, int crcHigh) throws Exception {
		// The byte cast keeps the low eight bits, so any int from 0 to 255 gives its byte.
		byte[] content = { '1', '2', '3', '4', '5', '6', '7', '8', '9', (byte) crcLow, (byte) crcHigh };
		File file = tmp.newFile("WVRF_01_002.bin");
		Files.write(file.toPath(), CyberSecurityUtil.encrypt(SecurityModel.getWolverineSysBytesKey(), content));
		return file.getPath();
	}

	@Test
	public void acceptsWvrfFileWhoseTrailingCrcMatches() throws Exception {
		// CRC-16/AUG-CCITT of "123456789" is 0xE5CC, stored low byte first.
		assertTrue(new IntellidoXFirmwareFileCheck(firmwareFile(0xCC, 0xE5)).check());
	}

	@Test
	public void rejectsWvrfFileWithWrongCrc() throws Exception {
		// The same two bytes in swapped order give a different CRC value, so the file is rejected.
		assertFalse(new IntellidoXFirmwareFileCheck(firmwareFile(0xE5, 0xCC)).check());
	}

	@Test
	public void namesFollowTheFirmwarePatterns() {
		assertTrue(new IntellidoXFirmwareFileCheck("CNX_01_002.bin").check());
		assertTrue(new IntellidoXFirmwareFileCheck("MXTF_01_002_bootloadable.bin").check());
		// An MXTF name without the _bootloadable part fails.
		assertFalse(new IntellidoXFirmwareFileCheck("MXTF_01_002.bin").check());
		assertFalse(new IntellidoXFirmwareFileCheck("WVRF_01_002.bin").check());
	}
}
