/*
 * Applies the same range-plus-excluded-band check as the integer version, on top of the Bronco
 * base class, whose bounds are doubles. Every bound is still divided by 10^precision before it is
 * compared, so callers pass scaled values. The inherited validate parses the text and calls
 * validRange here. An out-of-range value is reset to the nearer bound and a value in the band to
 * the minimum. In alarm mode, zero is accepted without checks.
 */
package com.raldavo.fm.gui.validator;

import com.raldavo.fm.exception.FMApplicationException;

public class DeviceConfigurationO2ValidatorForBronco extends
		DeviceConfigurationValidatorForBronco {

	/**
	 * Stored unscaled, like min and max: with precision 1, 25.0 stands for 2.5.
	 */
	private double excludeMin;
	private double excludeMax;
	
	public DeviceConfigurationO2ValidatorForBronco(String name, double min, double max,
			double excludeMin,double excludeMax, int precision) {
		// Delegates with isalarm false, so zero is not exempt from the checks.
		this(name, min, max, excludeMin,excludeMax, precision, false);
	}
	
	public DeviceConfigurationO2ValidatorForBronco(String name, double min, double max,
			double excludeMin,double excludeMax, int precision,boolean isalarm) {
		super(name, min, max, precision);
		this.excludeMin = excludeMin;
		this.excludeMax = excludeMax;
		// Assigned after super because the four-argument base constructor keeps isalarm false.
		this.isalarm = isalarm;
	}
	
	
	protected void validRange(double numberValue) throws FMApplicationException {
		String resetValue = "";
		// These bounds are not passed through the base class's round helper, so any binary
		// fraction left by the division stays in the comparison.
		double minValue = min / Math.pow(10, precision);
		double maxValue = max / Math.pow(10, precision);
		double excludeMinValue = excludeMin / Math.pow(10, precision);
		double excludeMaxValue = excludeMax / Math.pow(10, precision);
		String minForShow = formatWithPrecision(minValue);
		String maxForShow = formatWithPrecision(maxValue);
		String excludeMinForShow = formatWithPrecision(excludeMinValue);
		String excludeMaxForShow = formatWithPrecision(excludeMaxValue);
		if(isalarm){
			// Zero passes unchecked in alarm mode, even if it is below min or inside the excluded
			// band.
			if(numberValue != 0){
				if((numberValue < minValue) || (numberValue > maxValue)){
					if(numberValue < minValue){
						resetValue = minForShow;
					}else{
						resetValue = maxForShow;
					}
					// The arguments name, min, max, excludeMin and excludeMax are formatted to
					// precision digits.
					throw new FMApplicationException(resetValue,
							"ValueOutOfComplexRange", new String[] { name,
							minForShow, maxForShow, excludeMinForShow, excludeMaxForShow});
				}else if ((numberValue >= excludeMinValue) && (numberValue <= excludeMaxValue)){
					// The band is inclusive. With min 0, max 100, band 10..50 and precision 1, the
					// input 2.0 lies in 1.0..5.0, so it is rejected with reset value "0.0".
					resetValue = minForShow;
					throw new FMApplicationException(resetValue,
							"ValueOutOfComplexRange", new String[] { name,
							minForShow, maxForShow, excludeMinForShow, excludeMaxForShow});
				}
			}
		}else{
			if((numberValue < minValue) || (numberValue > maxValue)){
				if(numberValue < minValue){
					resetValue = minForShow;
				}else{
					resetValue = maxForShow;
				}
				throw new FMApplicationException(resetValue,
						"ValueOutOfComplexRange", new String[] { name,
						minForShow, maxForShow, excludeMinForShow, excludeMaxForShow});
			}else if ((numberValue >= excludeMinValue) && (numberValue <= excludeMaxValue)){
				resetValue = minForShow;
				throw new FMApplicationException(resetValue,
						"ValueOutOfComplexRange", new String[] { name,
						minForShow, maxForShow, excludeMinForShow, excludeMaxForShow});
			}
		}
	}

}
