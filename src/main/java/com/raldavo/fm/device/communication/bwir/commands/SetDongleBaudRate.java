/*
 * Builds the four-byte command that sets the dongle baud rate. It is code 0xdd followed by the low
 * three bytes of the rate, most significant first, read from a little-endian copy.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sun.security.util.HexDumpEncoder;

public class SetDongleBaudRate extends ACommand {

    int rate;
    ByteBuffer rateBuffer = ByteBuffer.allocate(4);

    @SuppressWarnings("unused")
	private SetDongleBaudRate() {

    }

    public SetDongleBaudRate(int baudRate) {
        rateBuffer.order(ByteOrder.LITTLE_ENDIAN);
        rateBuffer.putInt(baudRate);
        this.rate = baudRate;
    }

    @Override
    public byte[] getRawCommandBytes() {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) 0xdd;
        // lower three bytes of the rate, most significant first
        buffer[1] = rateBuffer.array()[2];
        buffer[2] = rateBuffer.array()[1];
        buffer[3] = rateBuffer.array()[0];
        return buffer;

    }

    @Override
    public String toString() {
        return "Set Dongle Baud rate to " + String.valueOf(rate);
    }

    public static void main(String[] argv) {
        HexDumpEncoder enc = new HexDumpEncoder();
        SetDongleBaudRate baudrate = new SetDongleBaudRate(115200);
        System.out.println(enc.encode(baudrate.getRawCommandBytes()));
        System.out.println(baudrate.toString());

    }

}
