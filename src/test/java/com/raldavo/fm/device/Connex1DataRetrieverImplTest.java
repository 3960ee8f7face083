/*
 * Drives Connex1DataRetrieverImpl.setValuesToDevice over a Connex1CommunicationLogic whose link
 * has no streams and whose property reads all answer zz. The test expects an
 * FMApplicationException with key UnknownSensorType rather than a write reported as done.
 */
package com.raldavo.fm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldavo.fm.device.communication.Connex1CommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.CommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.junit.Test;

/** Writing settings to a ConneX1 whose gas id reply is not hex. */
public class Connex1DataRetrieverImplTest {

	@Test
	public void aGasIdThatDoesNotDecodeFailsTheWrite() throws Exception {
		// The link returns null streams, so any read or write through them would fail with a
		// different exception than the one expected.
		Connex1CommunicationLogic logic = new Connex1CommunicationLogic(new CommunicationLink() {
			public InputStream getInputStream() {
				return null;
			}

			public OutputStream getOutputStream() {
				return null;
			}

			public void close() {
			}

			public void setTimeout(int timeout) {
			}
		}) {
			@Override
			public String getPropertyForDevice(String destination, String property) {
				// Every property read answers zz, which is not hex, so the gas id cannot be
				// decoded.
				return "zz";
			}
		};
		try {
			// An empty settings map is enough to reach the gas id read.
			new Connex1DataRetrieverImpl(logic).setValuesToDevice(new HashMap<String, String>());
			fail("the write was reported as done");
		} catch (FMApplicationException e) {
			assertEquals("UnknownSensorType", e.getKey());
		}
	}
}
