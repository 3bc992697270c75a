/*
 * Accepts a name when it ends with the pattern given at construction.
 */
package com.belsanex.framework.am.internal;

public class NameEndsWithMatcher  implements INameMatcher
{
	private String pattern;
	
	public NameEndsWithMatcher(String p)
	{
		this.pattern = p;
	}
	
	@Override
	public boolean match(String name)
	{
		return name.endsWith(this.pattern);
	}
}
