/*
 * Drives a USB-attached device through a USBCommandSender, checking each response's status and
 * turning every failure into an FMApplicationException with a message key. initializeSender
 * switches the dongle to IR mode at 115200 baud, first by way of 9600 and then directly, and
 * accepts the device only if it reports the type "GAME". closeSender puts both baud rates back to
 * 9600 and normal mode, then closes the link. The sender comes from the USB constructor or from
 * setUSBDevice; the no-argument constructor leaves it null, so setUSBDevice must run before any
 * send. The retries counter is instance state shared across the recursive resends of
 * sendAndAssureAcked.
 */
package com.raldavo.fm.device.communication;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.bwir.CommandResponse;
import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.GetDeviceType;
import com.raldavo.fm.device.communication.bwir.commands.IRMode;
import com.raldavo.fm.device.communication.bwir.commands.NormalMode;
import com.raldavo.fm.device.communication.bwir.commands.SetBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.SetDataPacketSize;
import com.raldavo.fm.device.communication.bwir.commands.SetDongleBaudRate;
import com.raldavo.fm.device.communication.interfaces.CommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * provide access communication logic to GAME devices
 */
public class GAMECommunicationLogic
		implements
			CommunicationLogic {

	/**
	 * Number of extra sends after a NACKED or TIMEOUT status: with 3, a command is sent at most 4
	 * times (retries goes 0, 1, 2, 3, then the check 3 < 3 fails).
	 */
	public int MAX_RETRIES = 3;

	/**
	 * set how many times can retry
	 */
	public void setMAX_RETRIES(int mAX_RETRIES) {
		MAX_RETRIES = mAX_RETRIES;
	}
	private USBCommandSender sender;
	/**
	 * Counts resends in the current chain; it is reset on ack, ERR, any other status or the final
	 * refusal, but an exception thrown by sendCommand leaves it unchanged.
	 */
	private int retries;

	Logger log = Logger.getLogger("GAMECommunicationLogic");

	/**
	 * Maps the two construction failures of USBCommandSender to their own message keys, so callers
	 * can tell a busy device from one that cannot be enumerated.
	 */
	public GAMECommunicationLogic(AtmelUSBJNI USBDevice)
			throws FMApplicationException {
		try {
			sender = new USBCommandSender(USBDevice);
		} catch (DeviceBusy e) {
			throw new FMApplicationException("DeviceBusy");
		} catch (DeviceNotEnumerable e) {
			throw new FMApplicationException("DeviceNotEnumerable",
					new String[] { Devices.getText(Devices.MX) });
		}
	}

	public GAMECommunicationLogic() {
		;
	}

	/**
	 * Every exception here is logged rather than thrown, because the inner try, the outer catch
	 * and closeLink all catch Exception.
	 */
	@Override
	public void closeSender() throws FMApplicationException {
		log.info("CloseSender");
		try {
			log.info("Set baud rate to 9600 and normal mode");
			try {
				// failures here are only logged
				sendAndAssureAcked(new SetBaudRate(9600));
				sendAndAssureAcked(new SetDongleBaudRate(9600));
			} catch (Exception error) {
				log.error("Error: ", error);
			}
			// normal mode is set in each case
			sendAndAssureAcked(new NormalMode());
		} catch (Exception e) {
			log.error("Error: ", e);
		} finally {
			// Runs in finally, so the link is closed even when NormalMode is not acked.
			closeLink();
		}
	}

	@Override
	public void closeLink() {
		log.info("CloseLink");
		try {
			sender.close();
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}

	public void setUSBDevice(AtmelUSBJNI USBDevice) {
		// Replaces any existing sender without closing it.
		sender = new USBCommandSender();
		sender.setUSBDevice(USBDevice);
	}

	@Override
	public void initializeSender() throws FMApplicationException {
		log.info("InitializeSender");
		try {
			// first try: start at 9600 and switch to 115200
			log.info("Try to set 9600 and then set IR  mode with 115200 band rate");
			sendAndAssureAcked(new SetDongleBaudRate(9600));
			sendAndAssureAcked(new IRMode());
			sendAndAssureAcked(new SetDataPacketSize(264));
			sendAndAssureAcked(new SetBaudRate(115200));
			sendAndAssureAcked(new SetDongleBaudRate(115200));
			// A WrongDevice thrown here is caught by the catch below as well, so a wrong type on
			// the first try still leads to the second try.
			if (!getDeviceType().equals("GAME"))
				throw new FMApplicationException("WrongDevice", new String[] { Devices
						.getText(Devices.MX) });
		} catch (Exception e) {
			// second try: directly at 115200
			String deviceType;
			// Sends no SetBaudRate to the device; any failure becomes DeviceCommunicationError,
			// while a working exchange with a type other than "GAME" gives WrongDevice.
			try {
				log.info("Try to set 115200 and IR Mode");
				sendAndAssureAcked(new SetDongleBaudRate(115200));
				sendAndAssureAcked(new IRMode());
				sendAndAssureAcked(new SetDataPacketSize(264));

				deviceType = getDeviceType();
			} catch (Exception ee) {
				log.error("InitializeSender:set IR mode with baud rate failed."
								+ ee.getMessage());
				throw new FMApplicationException(
						"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
			}
			if (!deviceType.equals("GAME"))
				throw new FMApplicationException("WrongDevice", new String[] { Devices
					.getText(Devices.MX) });
		}
	}

	public CommandResponse sendAndAssureAcked(ACommand command)
			throws FMApplicationException {
		CommandResponse r = null;
		try {
			// ACKED or BUFFER_RETURNED is success. NACKED or TIMEOUT resends recursively up to MAX_RETRIES times,
			// ERR gives DeviceCommunicationSettingError, and any other status counts as not acked.
			r = sender.sendCommand(command);
			int status = r.getStatus();
			if (status == CommandResponse.ACKED
					|| status == CommandResponse.BUFFER_RETURNED) {
				// acknowledged
				retries = 0;
				return r;
			} else if (status == CommandResponse.NACKED
					|| status == CommandResponse.TIMEOUT) {
				// not acknowledged, retry
				if (retries < MAX_RETRIES) {
					retries++;
					// The nested call repeats this whole catch chain, so its
					// FMApplicationException comes back out unchanged through the catch for that
					// type.
					return sendAndAssureAcked(command);
				} else {
					retries = 0;
					// Caught by the IOException handler below and reported as
					// DeviceCommunicationError.
					throw new IOException("Command was not acked!");
				}
			} else if (status == CommandResponse.ERR) {
				retries = 0;
				// Passes through the FMApplicationException catch as is, so the caller sees the
				// setting error rather than the generic one.
				throw new FMApplicationException(
						"DeviceCommunicationSettingError", new String[] { Devices.getText(Devices.MX) });
			}
			retries = 0;
			throw new IOException("Command was not acked!");
		} catch (IOException e) {
			log.error("IO exception encountered", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		} catch (USBCommandSender.CRCException e) {
			log.error("CRC exception encountered", e);
			throw new FMApplicationException("DeviceCommunicationCRCError");
		} catch (DeviceNotEnumerable e) {
			log.error("Device not Enumerable", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		} catch (IOErrorOnRead e) {
			log.error("IO exception encountered", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		} catch (IOErrorOnWrite e) {
			log.error("IO exception encountered", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		} catch (FMApplicationException e) {
			// Rethrown unchanged so that the specific keys from ERR or from nested resends are not
			// masked by the generic Exception catch below.
			throw e;
		} catch (Exception e) {
			log.error("IO exception encountered", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		}
	}

	public USBCommandSender getSender() {
		return this.sender;
	}

	/**
	 * Makes one attempt with no resends; the sender appends the CRC, and runtime exceptions leave
	 * unchanged because no generic catch exists here.
	 */
	public CommandResponse sendMXDataAndAssureAcked(byte readBuffer[])
			throws FMApplicationException {
		CommandResponse r = null;
		try {
			r = sender.sendDataBufferAppendCRC(
					"send data to the MX device", readBuffer);
			if (r.getStatus() == CommandResponse.ACKED
					|| r.getStatus() == CommandResponse.BUFFER_RETURNED)
				return r;
			// Any status other than ACKED or BUFFER_RETURNED becomes DeviceCommunicationError
			// through the IOException catch.
			throw new IOException("Command was not acked!");
		} catch (IOException e) {
			log.error("IO exception encountered", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		} catch (USBCommandSender.CRCException e) {
			log.error("CRC exception encountered", e);
			throw new FMApplicationException("DeviceCommunicationCRCError");
		} catch (DeviceNotEnumerable e) {
			log.error("Device not Enumerable", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		} catch (IOErrorOnRead e) {
			log.error("IO exception encountered", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		} catch (IOErrorOnWrite e) {
			log.error("IO exception encountered", e);
			throw new FMApplicationException(
					"DeviceCommunicationError", new String[] { Devices.getText(Devices.MX) });
		}
	}
	/**
	 * An IOException while decoding the read buffer gives DeviceCommunicationError without the
	 * device-name argument that the other handlers pass.
	 */
	private String getDeviceType() throws FMApplicationException {
		try {
			CommandResponse response = sendAndAssureAcked(new GetDeviceType());
			String deviceType = GetDeviceType.getDeviceType(response
					.getReadBuffer());
			return deviceType;
		} catch (IOException e) {
			throw new FMApplicationException("DeviceCommunicationError");
		}
	}

}
