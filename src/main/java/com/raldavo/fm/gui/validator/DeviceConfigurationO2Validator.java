/*
 * Checks a numeric field against an inclusive min/max range and also rejects values inside an
 * excluded band. All four bounds are integers scaled by 10^precision. The inherited validate
 * parses and checks the text, and calls this class's validRange on the parsed value. A value
 * outside the range is reset to the nearer bound, and a value inside the band is reset to the
 * minimum. In alarm mode the value zero skips every check.
 */
package com.raldavo.fm.gui.validator;

import com.raldavo.fm.exception.FMApplicationException;

public class DeviceConfigurationO2Validator extends
		DeviceConfigurationValidator {

	/**
	 * Scaled the same way as min and max, so with precision 1 the stored value 25 means 2.5.
	 */
	private int excludeMin;
	private int excludeMax;
	
	public DeviceConfigurationO2Validator(String name, int min, int max,
			int excludeMin,int excludeMax, int precision) {
		// Delegates with isalarm false, so zero is checked like any other value.
		this(name, min, max, excludeMin,excludeMax, precision, false);
	}
	
	public DeviceConfigurationO2Validator(String name, int min, int max,
			int excludeMin,int excludeMax, int precision,boolean isalarm) {
		super(name, min, max, precision);
		this.excludeMin = excludeMin;
		this.excludeMax = excludeMax;
		// Set after super because the four-argument base constructor leaves isalarm at its default
		// of false.
		this.isalarm = isalarm;
	}
	
	
	protected void validRange(double numberValue) throws FMApplicationException {
		String resetValue = "";
		// The cast to double keeps the fraction: min 210 with precision 1 gives 21.0, shown as
		// "21.0".
		double minValue = (double)min / Math.pow(10, precision);
		double maxValue = (double)max / Math.pow(10, precision);
		double excludeMinValue = (double)excludeMin / Math.pow(10, precision);
		double excludeMaxValue = (double)excludeMax / Math.pow(10, precision);
		String minForShow = formatWithPrecision(minValue);
		String maxForShow = formatWithPrecision(maxValue);
		String excludeMinForShow = formatWithPrecision(excludeMinValue);
		String excludeMaxForShow = formatWithPrecision(excludeMaxValue);
		if(isalarm){
			// Zero skips both the range test and the band test, so 0 is accepted even when it lies
			// outside min..max or inside the excluded band.
			if(numberValue != 0){
				if((numberValue < minValue) || (numberValue > maxValue)){
					if(numberValue < minValue){
						resetValue = minForShow;
					}else{
						resetValue = maxForShow;
					}
					// Both failures send the same message key with arguments in the order name,
					// min, max, excludeMin, excludeMax.
					throw new FMApplicationException(resetValue,
							"ValueOutOfComplexRange", new String[] { name,
							minForShow, maxForShow, excludeMinForShow, excludeMaxForShow});
				}else if ((numberValue >= excludeMinValue) && (numberValue <= excludeMaxValue)){
					// The band is inclusive at both ends and its reset value is always the
					// minimum. For example, with min 0, max 1000, band 10..50 and precision 1, the
					// input 3.0 passes the range test, fails here and is reset to "0.0".
					resetValue = minForShow;
					throw new FMApplicationException(resetValue,
							"ValueOutOfComplexRange", new String[] { name,
							minForShow, maxForShow, excludeMinForShow, excludeMaxForShow});
				}
			}
		}else{
			// Outside alarm mode zero gets no special treatment and goes through the same two
			// tests.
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
