/*
 * Checks that writing bytes through NFCHelper to a reader that is listed but holds no card reports
 * something other than success. A security provider maps the TerminalFactory type "Readers" to the
 * nested factory, which offers one reader whose connect always throws.
 */
package com.raldavo.fm.util;

import static org.junit.Assert.assertNotEquals;

import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

import org.junit.Test;

public class NFCHelperTest {

	/** One reader, "Reader", whose card was taken away: connecting fails. */
	public static class Readers extends TerminalFactorySpi {
		/**
		 * The provider framework builds the factory by reflection through a public constructor
		 * taking one Object, the factory parameters, which this factory ignores.
		 */
		public Readers(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					return Collections.singletonList(new CardTerminal() {
						public String getName() { return "Reader"; }
						public Card connect(String protocol) throws CardException { throw new CardException("No card present"); }
						public boolean isCardPresent() { return false; }
						public boolean waitForCardPresent(long timeout) { return false; }
						public boolean waitForCardAbsent(long timeout) { return true; }
					});
				}

				@Override
				public boolean waitForChange(long timeout) { return false; }
			};
		}
	}

	@Test
	public void writeToATerminalThatCannotConnectFails() {
		Security.addProvider(new Provider("NFCHelperTest", "1", "") {
			{ put("TerminalFactory.Readers", Readers.class.getName()); }
		});
		// The JDK reads this property once, when TerminalFactory is first initialized.
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Readers");
		assertNotEquals(NFCHelper.COMMAND_RESULT_SUCCESS, NFCHelper.writeBytesToTerminal("Reader", new byte[] {1, 2}));
	}
}
