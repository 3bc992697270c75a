package com.belsanex.framework;

/**
 * Check whether an object is changed since last call. 
 */
public interface IOutdatedChecker {
	/**
	 * OutdatedHandler clears the flag with setOutdated(false) after it handles a change.
	 */
	public void setOutdated(boolean isOutdated) ;
	public boolean isOutdated() ;
}
