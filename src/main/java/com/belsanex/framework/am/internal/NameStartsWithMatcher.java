/*
 * Accepts a name when it starts with the pattern given at construction.
 */
package com.belsanex.framework.am.internal;

public class NameStartsWithMatcher implements INameMatcher
{
	private String pattern;
	
	public NameStartsWithMatcher(String p)
	{
		this.pattern = p;
	}
	
	@Override
	public boolean match(String name)
	{
		return name.startsWith(this.pattern);
	}
}
