/*
 * Sends the bytes 'D', 32, 'B', 'W' and expects a response of the inherited typical command
 * response size.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class VerifyBootloader extends ACommand {

    @Override
    public byte[] getRawCommandBytes() {
        return new byte[ ] {
        	(byte)'D',
        	(byte) 32,
        	(byte)'B',
        	(byte)'W'
        };
    }

	@Override
	public int getExpectedResponseSize() {
		return TYPICAL_COMMAND_RESPONSE_SIZE;
	}

}
