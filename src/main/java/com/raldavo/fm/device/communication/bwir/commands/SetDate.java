/*
 * Packs a date into the four-byte set-date command, code 19, and unpacks one from three received
 * bytes. The int constructor stores the year as an offset from 2000 and bit-packs day, month and
 * year into bytes 3 and 2 behind 0xff. The byte-array constructor copies the three bytes in
 * reverse order behind a 0xff and decodes them through getYearMonthDay.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class SetDate extends ACommand {

    ByteBuffer commandBuffer = ByteBuffer.allocate(4);
    private int year;
    private int month;
    private int day;
    
    /**
     * readBuffer needs at least three bytes; index 0 lands at buffer index 3, and the resulting
     * raw bytes start with 0xff.
     */
    public SetDate(byte[] readBuffer) {
        commandBuffer.put(0, (byte) 0xff);
        commandBuffer.put(1, readBuffer[2]);
        commandBuffer.put(2, readBuffer[1]);
        commandBuffer.put(3, readBuffer[0]);
        getYearMonthDay();
    }

    public SetDate(int year, int month, int day) {
        this.year = year-2000;
        this.month = month;
        this.day = day;
        // byte 3: day in bits 0-4, low three month bits in bits 5-7
        byte workingByte = 0;
        int bit = 0;
        for(bit = 0; bit < 5; bit++)
        {
        	workingByte |= (1 << bit) & day; 
        }
        byte temp = 0;
        for(bit = 0; bit < 4; bit++)
        {
        	temp |= (1 << bit) & month; 
        }
        // The byte cast keeps only month bits 0-2 here. For 2023-06-15, day 15 is 01111 and month
        // 6 is 0110, so 110 shifted by 5 gives 0xC0 and byte 3 is 0xCF. Year 23 then makes byte 2
        // 0xAE.
        workingByte = (byte) (workingByte | temp << 5);
        commandBuffer.put(3, workingByte);
        workingByte = 0;
        
        // byte 2: high month bit in bit 0, years since 2000 in bits 1-6, bit 7 set
        if((8 & month) > 0)
        {
        	workingByte = 1;
        }
        
        for(bit = 0; bit < 6; bit++)
        {
        	workingByte |= ((1 << bit) & this.year) << 1; 
        }
        workingByte |= 0x80;  
        
        commandBuffer.put(2, workingByte);
        commandBuffer.put(1, (byte) 0xff);
        commandBuffer.put(0, (byte) 19);
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }
    

    @Override
    public byte[] getRawCommandBytes() {
        return commandBuffer.array();
    }

    public int getYear() {
        return year+2000;
    }
    
    private void getYearMonthDay(){
    	byte workingByte = 0;
    	int bit = 0;
    	for(bit=0;bit<5;bit++){
    		workingByte |= (1 << bit) & commandBuffer.get(3);
    	}
    	// BigInteger with signum 1 reads the byte as unsigned, so the decoded fields are never
    	// negative.
    	day = new BigInteger(1,new byte[]{workingByte}).intValue();
    	byte temp = (byte) (commandBuffer.get(2) & 0x01);
    	byte temp1 = (byte) (commandBuffer.get(3) >> 5);
    	workingByte = 0;
    	for(bit = 0;bit<3;bit++){
    		workingByte |= (1<<bit) & temp1;
    	}
    	month = new BigInteger(1,new byte[]{(byte) (workingByte | (temp << 3))}).intValue();
    	temp = (byte) (commandBuffer.get(2) >> 1);
    	workingByte = 0;
    	for(bit=0;bit<6;bit++){
    		workingByte |= (1 << bit) & temp;
    	}
    	year = new BigInteger(1,new byte[]{workingByte}).intValue();
    }

    @Override
    public String toString() {
        return "Set Date";
    }

}
