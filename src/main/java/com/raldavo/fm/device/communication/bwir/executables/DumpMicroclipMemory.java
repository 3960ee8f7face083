/*
 * Runs the same four-command USB setup as the datalog dump, then asks the sender for the device's
 * memory pages instead of its logs.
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

public class DumpMicroclipMemory {
    /**
     * Checked exceptions are declared rather than caught, so any device, I/O, CRC or parameter
     * failure aborts the run.
     */
    public static void main(String[] args) throws DeviceNotEnumerable, IOException, USBCommandSender.CRCException, IOErrorOnRead, IOErrorOnWrite, ACommand.CommandParameterException, DeviceBusy {
	USBCommandSender s = new USBCommandSender(new AtmelUSBJNI());
	s.sendCommand(new SetDongleBaudRate(9600));
	s.sendCommand(new IRMode());
	s.sendCommand(new SetDataPacketSize(264)); 
	s.sendCommand(new SetBaudRate(115200));
	// This read is issued only after all four setup commands have returned without throwing.
	s.getMicroclipMemPages();
    }
}
