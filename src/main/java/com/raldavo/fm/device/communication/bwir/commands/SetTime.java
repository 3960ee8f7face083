/*
 * Packs a time of day into the four-byte set-time command, code 21, and unpacks one from three
 * received bytes. Seconds, minutes and hour are 6, 6 and 5 bit fields spread over bytes 3, 2 and
 * 1. The byte-array constructor copies the three bytes in reverse order behind a 0xff and decodes
 * them through getTime.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class SetTime extends ACommand {

    ByteBuffer commandBuffer = ByteBuffer.allocate(4);
    private int hour;
    private int minutes;
    private int seconds;
    
    public SetTime(byte[] readBuffer) {
        commandBuffer.put(0, (byte) 0xff);
        commandBuffer.put(1, readBuffer[2]);
        commandBuffer.put(2, readBuffer[1]);
        commandBuffer.put(3, readBuffer[0]);
        getTime();
    }

    public SetTime(int hour, int minutes, int seconds) {
        this.hour = hour;
        this.minutes = minutes;
        this.seconds = seconds;
        // byte 3: seconds in bits 0-5, low two minute bits in bits 6-7
        int bit = 0;
        byte workingByte = 0;
        for(bit = 0;bit < 6; bit++){
        	workingByte |= (1 << bit) & seconds;
        }
        byte temp = 0;
        for(bit = 0; bit < 6; bit++){
        	temp |= (1 << bit) & minutes;
        }
        // Shifting by 6 and casting to byte keeps only the two low minute bits; the other four go
        // into byte 2.
        workingByte = (byte) (workingByte | (temp << 6));
        commandBuffer.put(3, workingByte);
        // byte 2: upper four minute bits in bits 0-3, low four hour bits in bits 4-7
        temp = 0;
        for(bit = 0; bit < 5; bit++){
        	temp |= (1 << bit) & hour;
        }
        workingByte = 0;
        for(bit = 0; bit < 4; bit++){
        	workingByte |= (1 << bit) & minutes >> 2;
        }
        // Hour bit 4 shifts past bit 7 and is dropped here, so byte 1 carries it. For 13:45:30,
        // byte 3 is 0x5E, and 45 shifted right by 2 gives 1011. Hour 13 puts 1101 in the high
        // nibble, so byte 2 is 0xDB and byte 1 is 0xFE.
        workingByte = (byte) (workingByte | (temp << 4));
        commandBuffer.put(2, workingByte);
        // byte 1: high hour bit in bit 0, remaining bits set
        workingByte = (byte) (temp >> 4 & 1);
        for(int i = 1; i < 8; i++){
        	workingByte |= (1 << i);
        }
        commandBuffer.put(1, workingByte);
        commandBuffer.put(0, (byte) 21);
    }

    public int getHour() {
        return hour;
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    public byte[] getRawCommandBytes() {
        return commandBuffer.array();
    }

    public int getSeconds() {
        return seconds;
    }
    
    private void getTime(){
    	byte workingByte = 0;
    	int bit = 0;
    	for(bit = 0; bit < 6; bit++){
    		workingByte |= (1 << bit) & commandBuffer.get(3);
    	}
    	seconds = new BigInteger(1,new byte[]{workingByte}).intValue();
    	byte temp = (byte) (commandBuffer.get(3) >> 6);
    	workingByte = 0;
    	for(bit = 0; bit < 2; bit++){
    		workingByte |= (1 << bit) & temp;
    	}
    	byte temp1 = (byte) (commandBuffer.get(2) & 0x0F);
    	// Minutes are rebuilt from the two high bits of byte 3 and the low nibble of byte 2. The
    	// hour below comes from byte 2's high nibble and bit 0 of byte 1.
    	minutes = new BigInteger(1,new byte[]{(byte) (workingByte | (temp1 << 2))}).intValue();
    	temp = (byte) (commandBuffer.get(2) >> 4);
    	workingByte = 0;
    	for(bit = 0; bit < 4;bit++){
    		workingByte |= (1 << bit) & temp;
    	}
    	temp1 = (byte) (commandBuffer.get(1) & 0x01);
    	hour = new BigInteger(1,new byte[]{(byte) (workingByte | (temp1 << 4))}).intValue();   	
    }

    @Override
    public String toString() {
        return "Set Time";
    }

}
