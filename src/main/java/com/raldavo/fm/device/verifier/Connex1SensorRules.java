/*
 * Runs one sensor's checks against the values and limits stored in DeviceDataRepository. Each
 * failed check is written through VerifierLogger, and verify never stops early, so one run logs
 * every failure. The repository must be filled before verify is called.
 */
package com.raldavo.fm.device.verifier;

public class Connex1SensorRules {
	String sensorType; 
	float baseReading = 0.0f;
	
	
	public Connex1SensorRules(String sensorType) {
		this.sensorType = sensorType;
		// O2 gets a base reading of 20.9, and every other sensor keeps 0.0.
		if( sensorType.equals("O2") )
			this.baseReading = 20.9f;
	}
	
	public void verify() {
		verifyLastCal();
		verifySensitivity();
		verifyStatus();
		verifyGasReadingRange();
	}
	
	private void verifyGasReadingRange() {
		// The reading must lie within 0.001 of the base, so for O2 the window is 20.899 to 20.901.
		// The key has no sensor prefix, so every sensor reads the same entry.
		new RangeCheck("SensorReading", this.baseReading - .001f, this.baseReading+.001f).check();
	}	
	
	private void verifySensitivity() {
		// The limits are looked up with a sensor prefix, for example CO_MIN_SENSITIVITY.
		new RangeCheck("SensorSensitivity", DeviceDataRepository.getRule(sensorType, "MIN_SENSITIVITY"), DeviceDataRepository.getRule(sensorType, "MAX_SENSITIVITY") ).check();
	}
	
	private void verifyStatus() {
		verifyStatus("status_bump_fail");
		verifyStatus("status_cal_fail");
		verifyStatus("status_self_test_fail");
		verifyStatus("status_zero_fault");
	}
	
	private void verifyStatus(String statusType) {
		// Only the exact text "true" logs. A missing key gives null here, and calling equals on it
		// throws NullPointerException.
		if ( DeviceDataRepository.getString(statusType).equals("true") ) {
			VerifierLogger.log(statusType, "");
		}		
	}
	
	
	private void verifyLastCal() {
		// Any value other than 0 is logged, whether it is negative or positive.
		long caldue = DeviceDataRepository.getLong(  "CalDueStatus"  );
		if ( caldue != 0 ) 
			VerifierLogger.log( "CalDueStatus", ""  );
	}
}
