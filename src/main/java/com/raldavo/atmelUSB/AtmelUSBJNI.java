package com.raldavo.atmelUSB;

import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;

import org.apache.log4j.Logger;

public class AtmelUSBJNI {

	Logger log = Logger.getLogger("AtmelUSBJNI");
	
//	send bytes to and receive bytes from the device
//	<returns>bytes received from the device</returns>
	native public byte[] writeToDev(byte[] data, int receiveBufferSize) throws DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite;	
	
//	receive bytes from the device
//	<returns>bytes received from the device</returns>
	native public byte[] readFromDev(byte[] receiveBytes) throws DeviceNotEnumerable, IOErrorOnRead;
	
//	query the device-driver for the number of Atmel USB devices attached to the system
//  <returns>number of Atmel devices</returns>
	native public int getNumberOfAtmelDevicesAttached();
	
//	query the device-driver for the device-ID of the device 
//  throws DeviceNotEnumerable if the device cannot be enumerated
	native public void obtainDeviceID() throws DeviceNotEnumerable;
	
    /**
     * Runs obtainDeviceID on its own thread so the caller can stop waiting after a time limit. It
     * records either success or the enumeration failure for the caller to read after join.
     */
    protected class IDObtainerThread extends Thread { 
    	boolean idObtained = false;
    	
    	DeviceNotEnumerable exceptionEncountered = null;
    	
        public void run() {  
			try {
				obtainDeviceID();
				idObtained = true;
			} catch (DeviceNotEnumerable e) {
				exceptionEncountered = e;
			}
        }	
        public DeviceNotEnumerable getException() {
        	return exceptionEncountered;
        }
        
        public boolean getIDObtained() {
        	return idObtained;
        }
    }
    
//	attempt to obtain the device ID within 'timeOut' milliseconds  
//	<throws> DeviceBusy if no response within timeOut milliseconds 	
	public void attemptObtainDeviceID(int timeOut) throws DeviceBusy, DeviceNotEnumerable {

		// attempt to obtain this device's ID in a separate thread;
		// if not possible within "timeOut", assume device is busy
		IDObtainerThread ido = new IDObtainerThread();  
		ido.start();  
		try { 
			ido.join(timeOut); 
		} catch (InterruptedException e) {
			log.warn(e);
		} 

		// A recorded DeviceNotEnumerable is rethrown before any DeviceBusy, so a quick enumeration
		// failure is not reported as busy. If the wait is interrupted, the same checks still run,
		// and an unfinished lookup ends as DeviceBusy.
		if (!ido.getIDObtained()) {
			if (ido.getException() != null)
				throw ido.getException();
			else
				throw new DeviceBusy("attemptObtainDeviceID timed out after " + String.valueOf(timeOut) + " milliseconds.");
		}
	}

	// load the native libraries from the library path
	static { 
		// The other libraries load before AtmelUSBJNI. If any load fails, the remaining ones,
		// including AtmelUSBJNI, are skipped.
		try { 
			System.loadLibrary("USBLibrary");
			System.loadLibrary("jspWin");
			System.loadLibrary("msvcr70");
			System.loadLibrary("mfc70");

			System.loadLibrary("AtmelUSBJNI");
		} 
		catch (UnsatisfiedLinkError e) { 
			// A load failure is only printed and the class still initializes. Calls to the native
			// methods then throw UnsatisfiedLinkError.
			System.err.println("Native code library AtmelUSBJNI failed to load.\n" + e);
		}
	}   	
}
