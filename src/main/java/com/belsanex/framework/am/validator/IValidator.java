/*
 * Declares IValidator as an interface with no methods to implement.
 */
package com.belsanex.framework.am.validator;

public interface IValidator {

}
