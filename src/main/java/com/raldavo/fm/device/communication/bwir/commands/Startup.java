/*
 * Builds the four-byte startup command: code 82 followed by three 0xff bytes, the first in the
 * message id slot.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class Startup extends ACommand {

    @Override
    public byte[] getRawCommandBytes() {
        byte[] buffer = new byte[4];
        byte command = 82;
        byte messageId = (byte) 0xff;
        buffer[0] = command;
        buffer[1] = messageId;
        buffer[2] = (byte) 0xff;
        buffer[3] = (byte) 0xff;
        return buffer;

    }

    @Override
    public String toString() {
        return "Startup";
    }
}
