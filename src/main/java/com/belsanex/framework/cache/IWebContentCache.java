package com.belsanex.framework.cache;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface of the web content cache implementation
 *
 */
public interface IWebContentCache extends ICache<String, CachedWebContent> {
	/**
	 * process a get request for the web content; if the content is cached, then do the download processing
	 * from memory, otherwise if the cacheKey is not found, do nothing
	 * @param cacheKey a string uniquely represent the web content
	 * @param request servletRequest
	 * @param response servletResponse
	 * @return true if do the response processing, otherwise false
	 */
	public boolean process(String cacheKey, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
