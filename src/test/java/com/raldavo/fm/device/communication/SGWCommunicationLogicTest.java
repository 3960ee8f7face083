/*
 * Tests SGWCommunicationLogic.getFile against a fake link. Each array write to the output stream
 * takes the next queued reply, wraps it in a frame whose CRC comes from the logic's own
 * calculateCRC, and makes that frame the input stream the logic reads next. A download whose chunk
 * reply does not decode must throw FMApplicationException rather than return a partial file.
 */
package com.raldavo.fm.device.communication;

import static org.junit.Assert.fail;

import com.raldavo.fm.device.communication.interfaces.SGWCommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.junit.Test;

/** File downloads over the framed ASCII link, against a link that answers each request in turn. */
public class SGWCommunicationLogicTest {

	/**
	 * Replies are queued in request order; remove throws if the logic sends more requests than
	 * there are replies.
	 */
	private final Queue<String> replies = new ArrayDeque<>();
	/**
	 * Starts empty and is replaced on each array write, so a read sees only the reply to the
	 * latest request.
	 */
	private InputStream in = new ByteArrayInputStream(new byte[0]);

	private final SGWCommunicationLogic logic = new SGWCommunicationLogic(new SGWCommunicationLink() {
		public InputStream getInputStream() {
			return in;
		}

		public OutputStream getOutputStream() {
			return new OutputStream() {
				// Single-byte writes are dropped; only the array write swaps in a reply.
				public void write(int b) {
				}

				public void write(byte[] b, int off, int len) {
					in = new ByteArrayInputStream(frame(replies.remove()));
				}
			};
		}

		public void close() {
		}

		public void setTimeout(int timeout) {
		}

		public void enableReceiveTimeout(int timeout) {
		}
	});

	/** '<', version, header with the ACK flag, hex length, payload, hex CRC from the version on, '>'. */
	private byte[] frame(String payload) {
		// The length is the payload's character count as four lower-case hex digits; for 9000?0010
		// that is 0009.
		String body = "b01C001" + String.format("%04x", payload.length()) + payload;
		// The CRC covers the body from the version on, not the opening '<'.
		int crc = logic.calculateCRC(body.getBytes(StandardCharsets.US_ASCII));
		return ("<" + body + String.format("%04x", crc) + ">").getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void aChunkReplyThatDoesNotDecodeFailsTheDownload() throws Exception {
		// The second reply carries zz where hex is expected.
		replies.addAll(Arrays.asList("9000?0010", "9000?zz"));
		try {
			logic.getFile("9000", "C0");
			fail("a download cut short was returned as the whole file");
		} catch (FMApplicationException expected) {
		}
	}
}
