/*
 * A one-method predicate over names; the matchers below test a prefix or a suffix.
 */
package com.belsanex.framework.am.internal;

public interface INameMatcher
{
	public boolean match(String name);
}
