/*
 * Checks serial-number formats two ways: SerialNumberCheck's per-family methods, called with false
 * on matching and near-miss strings, and the serial-number accept regex read by XPath from the
 * micro clip GUI config. For the regex, each serial first goes through FactoryOptionsPage's byte
 * storage and is read back. Each accepted case has a rejected partner that differs by one digit or
 * by its family prefix.
 */
package com.raldavo.fm.device.verifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.raldavo.fm.device.communication.bwir.data.FactoryOptionsPage;

/** Serial numbers the factory and connected-device dialogs accept before writing to a device. */
public class SerialNumberCheckTest {

	@Test
	public void factoryPatternsPerFamily() {
		assertTrue(new SerialNumberCheck("MA123-456789").checkMX(false));
		// One digit short after the dash, so the check depends on the exact digit count and not
		// only on the prefix.
		assertFalse(new SerialNumberCheck("MA123-45678").checkMX(false));
		assertTrue(new SerialNumberCheck("QA123-456789").checkQA(false));
		assertFalse(new SerialNumberCheck("MA123-456789").checkQA(false));
		assertTrue(new SerialNumberCheck("1234CNX12345678901").checkCO(false));
		assertFalse(new SerialNumberCheck("1234CNX1234567890").checkCO(false));
	}

	@Test
	public void microClipAcceptsItsSerialAsTheDevicePageStoresIt() throws Exception {
		InputStream xml = ClassLoader.getSystemClassLoader()
				.getResourceAsStream("com/raldavo/fm/gui/xmlconfig/microclipGuiConfig.xml");
		String accept = XPathFactory.newInstance().newXPath()
				.evaluate("/config/limits/text/serialNumber/accept/text()", new InputSource(xml));
		FactoryOptionsPage page = new FactoryOptionsPage();
		page.setSerialNumber("KA110-000001".getBytes());

		// matches() needs the whole string read back from getSerialNumber to fit the pattern, so
		// any bytes the page keeps around the serial must also satisfy it.
		assertTrue(Pattern.compile(accept).matcher(new String(page.getSerialNumber())).matches());
		page.setSerialNumber("KA110-0001".getBytes());
		assertFalse(Pattern.compile(accept).matcher(new String(page.getSerialNumber())).matches());
	}
}
