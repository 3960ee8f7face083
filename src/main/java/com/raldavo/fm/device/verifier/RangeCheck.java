/*
 * Reads one float from the device data and compares it with optional bounds. A value below min
 * logs "low", and a value above max logs "high".
 */
package com.raldavo.fm.device.verifier;

public class RangeCheck {
	private String key;
	private Float min;
	private Float max;
	
	public RangeCheck(String key, Float min, Float max) {
		this.key = key;
		this.min = min;
		this.max = max;
	}
	
	/**
	 * A null max means the upper bound is never tested.
	 */
	public RangeCheck(String key, Float min ) {
		this(key, min, null);
	}

	/**
	 * The float arguments are boxed, so both bounds are always set.
	 */
	public RangeCheck(String key, float min, float max ) {
		this.key = key;
		this.min = min;
		this.max = max;
	}
	
	public void check() {
		float deviceValue = DeviceDataRepository.getFloat( key );
		// Equality passes, so with min 1 and max 5 the value 5 logs nothing. The low test runs
		// first.
		if ( min != null && deviceValue<  min) 
			VerifierLogger.log( key, "low" );  
		else if( max != null && deviceValue > max ) 
			VerifierLogger.log( key, "high" );  
	}
}
