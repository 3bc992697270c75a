package com.belsanex.framework.am.validator;

/**
 * Interface of the data validator
 *
 */
public interface IDataValidator {
	/**
	 * Check the data's validity; if it's OK then ignore, otherwise throw an ValidationFailedException.
	 * @param data
	 * @throws ValidationFailedException
	 */
	public void validate(Object data) throws ValidationFailedException;
}
