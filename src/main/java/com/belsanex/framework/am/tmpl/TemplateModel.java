/*
 * Model map handed to templates, which also carries render directives: the template name, whether
 * to reload it, and the cache key, cacheability and lifetimes. Cacheability is a three-state int
 * so that a caller can tell "not set" apart from an explicit false.
 */
package com.belsanex.framework.am.tmpl;

import java.util.HashMap;

public class TemplateModel extends HashMap<String, Object> {
	private static final long serialVersionUID = -1L;
	
	public static final int NOT_CACHEABLE = 0;
	public static final int CACHEABLE = 1;
	public static final int UNKNOWN_CACHEABLE = -1;
	public static final int UNKNOWN_EXPIRED_TIME = -1;
	public static final int UNKNOWN_MAX_AGE = -1;
	
	private String template;
	private boolean forceReload;
	private boolean forceReloadAll;
	/**
	 * Starts as UNKNOWN_CACHEABLE, meaning no choice was made; setCacheable moves it to CACHEABLE
	 * or NOT_CACHEABLE, and no setter moves it back to unknown.
	 */
	private int cacheable = UNKNOWN_CACHEABLE;
	private String cacheKey;
	/**
	 * Seconds, which the FreeMarker processor multiplies by 1000; -1 means the entry never expires
	 * by time.
	 */
	private int cacheExpired = UNKNOWN_EXPIRED_TIME;
	private int maxAge = UNKNOWN_MAX_AGE;
	
	public String getTemplate() {
		return template;
	}
	
	public void setTemplate(String template) {
		this.template = template;
	}
	
	public boolean isForceReload() {
		return forceReload;
	}
	
	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}
	
	public boolean isForceReloadAll() {
		return forceReloadAll;
	}
	
	public void setForceReloadAll(boolean forceReloadAll) {
		this.forceReloadAll = forceReloadAll;
	}

	/**
	 * Unknown and not-cacheable both read as false here; use getCacheable to tell them apart.
	 */
	public boolean isCacheable() {
		if (cacheable == UNKNOWN_CACHEABLE) {
			return false;
		} else if (cacheable == CACHEABLE)
			return true;
		return false;
	}
	
	/**
	 * Raw three-state value; the FreeMarker processor compares it with UNKNOWN_CACHEABLE to decide
	 * whether the model overrides its default.
	 */
	public int getCacheable() {
		return cacheable;
	}
	
	public void setCacheable(boolean cacheable) {
		this.cacheable = (cacheable ? CACHEABLE : NOT_CACHEABLE);
	}
	
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public int getCacheExpired() {
		return cacheExpired;
	}
	
	public void setCacheExpired(int cacheExpired) {
		this.cacheExpired = cacheExpired;
	}
	
	public int getMaxAge() {
		return maxAge;
	}
	
	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}
}
