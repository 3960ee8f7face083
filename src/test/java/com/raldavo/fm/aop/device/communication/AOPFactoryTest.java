package com.raldavo.fm.aop.device.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.exception.FMApplicationException;

import org.junit.Test;

/**
 * A device call through the proxies opens the IR link first. This machine has no serial port
 * (the Serialio stand-in lists none), so the call ends in the program's "no device" error.
 * Needs the native stand-ins on java.library.path.
 */
public class AOPFactoryTest {

	@Test
	public void deviceCallsWithoutDongleEndInCommunicationError() throws Exception {
		try {
			AOPFactory.getQuattroProxy(new QuattroDataRetrieverImpl()).getUserConfiguableSettings();
			fail("Quattro call ran without a link");
		} catch (FMApplicationException e) {
			assertEquals("DeviceCommunicationError", e.getKey());
		}
		try {
			AOPFactory.getConnex1Proxy(new Connex1DataRetrieverImpl()).resetLogs();
			fail("ConneX1 call ran without a link");
		} catch (FMApplicationException e) {
			assertEquals("DeviceCommunicationError", e.getKey());
		}
	}
}
