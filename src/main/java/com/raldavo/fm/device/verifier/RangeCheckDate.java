package com.raldavo.fm.device.verifier;

/**
 * RangeCheck for a date held as epoch milliseconds.
 */
public class RangeCheckDate {
	private String key;
	private long min;
	private long max;

	public RangeCheckDate(String key, long min, long max) {
		this.key = key;
		this.min = min;
		this.max = max;
	}

	public void check() {
		long deviceValue = DeviceDataRepository.getLong(key);
		// As in RangeCheck: the low check wins and a value equal to a bound passes.
		if (deviceValue < min)
			VerifierLogger.log(key, "low");
		else if (deviceValue > max)
			VerifierLogger.log(key, "high");
	}
}
