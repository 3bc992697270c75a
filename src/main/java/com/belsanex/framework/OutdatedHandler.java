/*
 * checkOutdated runs onOutdated when the checker reports a change, then clears the checker's flag;
 * with no checker it does nothing.
 */
package com.belsanex.framework;

public abstract class OutdatedHandler {
	private IOutdatedChecker checker;
	public abstract void onOutdated() ;
	public OutdatedHandler(IOutdatedChecker checker) {
		this.checker = checker;	
	}
	
	public void checkOutdated() {
		if (this.checker == null)
			return;
		if (this.checker.isOutdated()) {
			this.onOutdated();
			this.checker.setOutdated(false);
		}
	}
	
}
