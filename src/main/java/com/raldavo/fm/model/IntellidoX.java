/*
 * Holds the details of one networked device as mutable strings, with the serial number as its
 * identity: equals and hashCode both use only serialNumber. Two instances with different addresses
 * or status but the same serial are therefore equal and share a hash bucket. Reachability is
 * handed to Util.isHostReachable with whatever IP address is set at call time.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.util.Util;

public class IntellidoX {
	private String serialNumber;
	private String ipAddress;
	private String location;
	private String macAddress;
	private String type;
	private String status;
	private String ipMode;
	private String firmwareVersion;
	private String networkPasscode;
	
	public String getNetworkPasscode()
	{
		return networkPasscode;
	}

	public void setNetworkPasscode(String networkPasscode)
	{
		this.networkPasscode = networkPasscode;
	}

	public IntellidoX(String serialNumber, String ipAddress, String macAddress, String type, String ipMode, String firmwareVersion, String networkPasscode) {
		// The short form fills location with an empty string and status with "Connected", then
		// delegates to the full constructor.
		this(serialNumber, ipAddress, "", macAddress, type, "Connected", ipMode, firmwareVersion, networkPasscode);
	}

	public IntellidoX(String serialNumber, String ipAddress, String location, String macAddress, String type,
					  String status, String ipMode, String firmwareVersion, String networkPasscode) {
		this.serialNumber = serialNumber;
		this.ipAddress = ipAddress;
		this.location = location;
		this.macAddress = macAddress;
		this.type = type;
		this.status = status;
		this.ipMode = ipMode;
		this.firmwareVersion = firmwareVersion;
		this.networkPasscode = networkPasscode;
	}
	
	@Override
	public boolean equals(Object other) {
		// Equality rests on the serial number alone; the argument is cast to IntellidoX before its
		// serial number is compared.
		return this.serialNumber.equals(((IntellidoX)other).getSerialNumber());
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getIpMode() {
		return ipMode;
	}

	public String getLocation() {
		return location;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
		// Matches equals by hashing only the serial number, so any two equal instances get the
		// same hash.
		return this.serialNumber.hashCode();
	}
	
	public boolean isReachable() {
		// Uses the current ipAddress, so a setIpAddress call changes what later checks probe.
		return Util.isHostReachable(this.ipAddress);
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setIpMode(String ipMode) {
		this.ipMode = ipMode;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Changing the serial number of an instance already held in a HashSet or used as a HashMap key
	 * changes its hash, and lookups will then miss it.
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}
}
