/*
 * Builds the four-byte command that sets the data packet size. The bytes are code 33, message id
 * 0, then the size as two bytes, high byte first. The constructor checks the size and stores it
 * little-endian in a two-byte buffer. getRawCommandBytes then reads that buffer's two bytes in
 * reverse order.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sun.security.util.HexDumpEncoder;

public class SetDataPacketSize extends ACommand {

    private int dataPacketSize;

    private ByteBuffer commandBuffer = ByteBuffer.allocate(2);

    @SuppressWarnings("unused")
	private SetDataPacketSize() {
    }

    public SetDataPacketSize(int size) throws CommandParameterException {
        // Only the upper bound is checked; any value up to 528 passes, and the short cast keeps
        // its low 16 bits.
        if (size > 528) {
            throw new CommandParameterException("Data packet size > 528 bytes");
        }
        this.dataPacketSize = size;
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
        commandBuffer.putShort((short) dataPacketSize);
    }
    
    public int getDataPacketSize() {
        return dataPacketSize;
    }

    @Override
    public byte[] getRawCommandBytes() {
        byte[] buffer = new byte[4];
        byte command = 33;
        byte messageId = 0;

        buffer[0] = command;
        buffer[1] = messageId;
        // size is sent high byte first
        buffer[2] = commandBuffer.array()[1];
        buffer[3] = commandBuffer.array()[0];
        return buffer;
    }

    @Override
    public String toString() {
        return "Set data packet size to " + String.valueOf(dataPacketSize);
    }

    /**
     * Prints a hex dump and the description for sizes 512 and 32.
     */
    public static void main(String[] argv) throws CommandParameterException {
        HexDumpEncoder enc = new HexDumpEncoder();

        SetDataPacketSize dataPacketSize1 = new SetDataPacketSize(512);
        System.out.println(enc.encode(dataPacketSize1.getRawCommandBytes()));
        System.out.println(dataPacketSize1.toString());

        SetDataPacketSize dataPacketSize2 = new SetDataPacketSize(32);
        System.out.println(enc.encode(dataPacketSize2.getRawCommandBytes()));
        System.out.println(dataPacketSize2.toString());

    }

}
