/*
 * Checks that a numeric value lies within inclusive low and high bounds, and throws
 * ValidationFailedException with the configured message and code when it falls outside them.
 */
package com.belsanex.framework.am.validator;

public class NumberRangeValidator implements IDataValidator {
	private double lowValue = Double.NaN;

	private double highValue = Double.NaN;

	private String errorMessage;

	private int errorCode;

	public NumberRangeValidator(double low, double high, String errorMessage, int errorCode) {
		lowValue = low;
		highValue = high;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	@Override
	public void validate(Object data) throws ValidationFailedException {
		Number num = (Number) data;
		double val = num.doubleValue();
		// A NaN bound never rejects anything, because every comparison with NaN is false; for
		// example, with low NaN and high 10, a value of 12 fails only at the high check.
		if (lowValue != Double.NaN) {
			if (val < lowValue) {
				throw new ValidationFailedException(errorMessage, errorCode);
			}
		}
		if (highValue != Double.NaN) {
			if (val > highValue) {
				throw new ValidationFailedException(errorMessage, errorCode);
			}
		}
	}

}
