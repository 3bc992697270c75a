/*
 * Requires the whole string, with null read as empty, to match a regular expression, and fails
 * with the configured message and code otherwise.
 */
package com.belsanex.framework.am.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringRegexValidator implements IDataValidator {
	private Pattern regexPattern;

	private String errorMessage;

	private int errorCode;

	public StringRegexValidator(String regex, String errorMessage, int errorCode) {
		// Compiling here means a malformed pattern throws PatternSyntaxException when the
		// validator is built, rather than on each validate call.
		regexPattern = Pattern.compile(regex);
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	@Override
	public void validate(Object data) throws ValidationFailedException {
		if (data == null) {
			data = "";
		}

		String str = (String) data;
		Matcher m = regexPattern.matcher(str);
		if (!m.matches()) {
			throw new ValidationFailedException(errorMessage, errorCode);
		}
	}

}
