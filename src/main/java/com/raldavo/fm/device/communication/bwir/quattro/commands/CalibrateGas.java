/*
 * Holds one gas's calibration settings and renders them as an ICAP assignment text.
 */
package com.raldavo.fm.device.communication.bwir.quattro.commands;

import com.raldavo.fm.util.Util;

import org.apache.commons.codec.binary.Hex;

public class CalibrateGas {
    
    private String gasType;
    private int spanGas;
    private boolean isEnabled;
    
    public CalibrateGas(String gasType, int spanGas, boolean isEnabled) {
	this.gasType = gasType;
	this.spanGas = spanGas;
	this.isEnabled = isEnabled;
    }
    
    public String getGasType() {
	return gasType;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Builds the gas type, then "E2=", then the hex digits of the span value's short encoding; the
     * enabled flag plays no part.
     */
    public String toICAP() {
	StringBuffer b = new StringBuffer();
	b.append(gasType);
	b.append("E2");
	b.append("=");
	b.append(Hex.encodeHex(Util.getShortInC(spanGas)));
	return b.toString();
    }

}
