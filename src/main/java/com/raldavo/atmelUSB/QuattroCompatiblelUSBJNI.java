/*
 * Adapts the native-device API to a Quattro communication link, with no native calls involved.
 * writeToDev hands the bytes to a QuattroCommunicationLogic built around the current link, whose
 * timeout is set to 1000. attemptObtainDeviceID closes that link and replaces both the link and
 * its logic with fresh ones.
 */
package com.raldavo.atmelUSB;

import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.fm.device.communication.QuattroCommunicationLink;
import com.raldavo.fm.device.communication.QuattroCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;

public class QuattroCompatiblelUSBJNI extends AtmelUSBJNI {

	private QuattroCommunicationLogic quattroCommunicationLogic;
	private QuattroCommunicationLink link;
	
	public QuattroCompatiblelUSBJNI(QuattroCommunicationLink link) {
		this.link = link;
		quattroCommunicationLogic = new QuattroCommunicationLogic(this.link);
		quattroCommunicationLogic.setTIMEOUT(1000);
	}
	
	/**
	 * Closes the current link and builds a new one, without the timed thread used by the inherited
	 * version; an FMApplicationException surfaces as DeviceNotEnumerable.
	 */
	public void attemptObtainDeviceID(int timeOut) throws DeviceBusy,
			DeviceNotEnumerable {
		try {
			close();
			this.link = new QuattroCommunicationLink(true);
			quattroCommunicationLogic = new QuattroCommunicationLogic(this.link);
			quattroCommunicationLogic.setTIMEOUT(1000);
		} catch (FMApplicationException e) {
			throw new DeviceNotEnumerable();
		}
	}
	
	public void close() {
		if (link != null) link.close();
	}
	
	public void setTimeout(int timer) {
		link.setTimeout(timer);
	}

	public byte[] writeToDev(byte[] data, int receiveBufferSize)
			throws DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		try {
			// Any exception from the exchange, on either the sending or the receiving side, is
			// reported as IOErrorOnRead.
			return quattroCommunicationLogic.sendAndReceivePlainMessage(data, receiveBufferSize);
		} catch (Exception e) {
			throw new IOErrorOnRead();
		}
	}
}
