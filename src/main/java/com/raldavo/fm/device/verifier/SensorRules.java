/*
 * Checks a sensor's calibration date, sensitivity, four status flags and reading window, in that
 * order on each verify call. The correction factor applies only to LEL, and the base reading is
 * nonzero only for O2.
 */
package com.raldavo.fm.device.verifier;

public class SensorRules {

	String sensorType;
	float correctionFactor;
	int baseReading;

	public SensorRules(String sensorType, float correctionFactor) {
		this.sensorType = sensorType;
		this.correctionFactor = correctionFactor;
		if (!sensorType.equals(VerifierConstants.GAS_TYPE_LEL))
			this.correctionFactor = 1;
		if (sensorType.equals(VerifierConstants.GAS_TYPE_O2))
			baseReading = VerifierConstants.O2_BASE_READING;
	}

	public void verify() {
		verifyLastCal();
		verifySensitivity();
		verifyStatus();
		verifyGasReadingRange();

	}

	private void verifyGasReadingRange() {
		// O2 bounds run from 209 minus deadzone_min to 209 plus deadzone_max; other types centre
		// on 0.
		new RangeCheck(sensorType + "_" + VerifierConstants.SENSOR_READING,
				baseReading - DeviceDataRepository.get(sensorType,VerifierConstants.GAS_DEADZONE_MIN),
				baseReading + DeviceDataRepository.get(sensorType,VerifierConstants.GAS_DEADZONE_MAX))
				.check();
	}

	private void verifySensitivity() {
		String sensitivityTag = VerifierConstants.GAS_MIN_SENSITIVITY;
		if (sensorType.equals(VerifierConstants.GAS_TYPE_O2)) {
			String hardwareVersion = DeviceDataRepository
					.getString(VerifierConstants.HARDWARE_VERSION);
			// With hardware version "3" the tag becomes "hw_version_3_MIN_SENSITIVITY", so each
			// hardware version needs its own O2 rule.
			sensitivityTag = VerifierConstants.HARDWARE_VERSION + "_"
					+ hardwareVersion + "_"
					+ VerifierConstants.GAS_MIN_SENSITIVITY;
		}
		// Only the minimum rule is looked up, scaled by the factor and boxed as a single Float
		// bound.
		new RangeCheck(sensorType + "_" + VerifierConstants.GAS_SENSITIVITY,
				Float.valueOf(DeviceDataRepository.getRule(sensorType,
						sensitivityTag)
						* correctionFactor)).check();
	}

	private void verifyStatus() {
		verifyStatus(VerifierConstants.GAS_STATUS_BUMP_FAIL);
		verifyStatus(VerifierConstants.GAS_STATUS_CAL_FAIL);
		verifyStatus(VerifierConstants.GAS_STATUS_SELF_TEST_FAIL);
		verifyStatus(VerifierConstants.GAS_STATUS_ZERO_FAULT);
	}

	private void verifyStatus(String statusType) {
		// Only an exact, case-sensitive "true" logs the flag.
		if (DeviceDataRepository.getString(sensorType, statusType).equals(
				"true"))
			VerifierLogger.log(sensorType + "_" + statusType, "");
	}

	private void verifyLastCal() {
		new RangeCheck(sensorType + "_" + VerifierConstants.LAST_CAL_DATE, new Float(2))
				.check();
	}

}
