/*
 * Runs a one-shot datalog download: it wraps the native Atmel USB binding in a command sender,
 * sends four link setup commands in sequence, then asks the sender for the logs.
 */
package com.raldavo.fm.device.communication.bwir.executables;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.IRMode;
import com.raldavo.fm.device.communication.bwir.commands.SetBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.SetDataPacketSize;
import com.raldavo.fm.device.communication.bwir.commands.SetDongleBaudRate;

import java.io.IOException;

public class DumpMicroclipDatalogs {
    public static void main(String[] args) throws DeviceNotEnumerable, IOException, USBCommandSender.CRCException, IOErrorOnRead, IOErrorOnWrite, ACommand.CommandParameterException, DeviceBusy {
	USBCommandSender s = new USBCommandSender(new AtmelUSBJNI());
	// Dongle baud 9600 goes out first, and the 115200 rate is requested only after IR mode and the
	// 264 packet size are set.
	s.sendCommand(new SetDongleBaudRate(9600));
	s.sendCommand(new IRMode());
	s.sendCommand(new SetDataPacketSize(264)); 
	s.sendCommand(new SetBaudRate(115200));
	s.getDataLogs();
    }
}
