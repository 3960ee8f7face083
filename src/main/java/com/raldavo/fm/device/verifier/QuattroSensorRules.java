/*
 * Checks one sensor's calibration date, sensitivity bounds, four status flags and reading window,
 * in that order on each verify call. The constructor fixes the two values the checks share: the
 * correction factor and the base reading.
 */
package com.raldavo.fm.device.verifier;

public class QuattroSensorRules {

	String sensorType;
	float correctionFactor;
	int baseReading;

	public QuattroSensorRules(String sensorType, float correctionFactor) {
		this.sensorType = sensorType;
		this.correctionFactor = correctionFactor;
		// Only LEL keeps the caller's factor; for example, CO with 0.8 ends up scaling its
		// sensitivity bounds by 1.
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
		// The window is centred on baseReading: for O2 with deadzone_min 2 and deadzone_max 3 the
		// bounds are 207 and 212, while other types centre on 0.
		new RangeCheck(sensorType + "_" + VerifierConstants.SENSOR_READING,
				baseReading - DeviceDataRepository.get(sensorType,VerifierConstants.GAS_DEADZONE_MIN),
				baseReading + DeviceDataRepository.get(sensorType,VerifierConstants.GAS_DEADZONE_MAX))
				.check();
	}

	private void verifySensitivity() {
		new RangeCheck(sensorType + "_" + VerifierConstants.GAS_SENSITIVITY,
				DeviceDataRepository.getRule(sensorType,
						VerifierConstants.GAS_MIN_SENSITIVITY)
						* correctionFactor, DeviceDataRepository.getRule(
						sensorType, VerifierConstants.GAS_MAX_SENSITIVITY)
						* correctionFactor).check();
	}

	private void verifyStatus() {
		verifyStatus(VerifierConstants.GAS_STATUS_BUMP_FAIL);
		verifyStatus(VerifierConstants.GAS_STATUS_CAL_FAIL);
		verifyStatus(VerifierConstants.GAS_STATUS_SELF_TEST_FAIL);
		verifyStatus(VerifierConstants.GAS_STATUS_ZERO_FAULT);
	}

	private void verifyStatus(String statusType) {
		// Only the exact string "true" logs a failure, under a key such as "CO_status_bump_fail".
		if (DeviceDataRepository.getString(sensorType, statusType).equals(
				"true"))
			VerifierLogger.log(sensorType + "_" + statusType, "");
	}

	private void verifyLastCal() {
		new RangeCheck(sensorType + "_" + VerifierConstants.LAST_CAL_DATE, new Float(2))
				.check();
	}

}
