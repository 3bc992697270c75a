package com.belsanex.framework.cache;

import com.belsanex.framework.http.DownloadHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebContentLRUCache extends MemoryObjectLRUCache<String, CachedWebContent> implements IWebContentCache {
	// overhead bytes for cached value
	private int overheadSize = 96;

	/**
	 * Set overhead size for calculation,
	 *
	 * @param size
	 *            the overhead size in bytes
	 */
	public void setOverhead(int size) {
		overheadSize = size;
	}

	/**
	 * size of the content data plus the key length and the overhead
	 */
	@Override
	protected int calcKeyAndValueSize(String key, CachedWebContent value) {
		// key.length() counts chars. For example, 2000 bytes with a 30-char key costs 2126 at the
		// default overhead.
		return value.size() + key.length() + overheadSize;
	}

	@Override
	public boolean process(String cacheKey, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// get also counts the access and renews the entry; a miss leaves the response untouched.
		CachedWebContent cachedData = get(cacheKey);
		if (cachedData != null) {
			DownloadHelper.handleContentDownloading(request, response, cachedData.get(),
					cachedData.getLastModifiedDate(), cachedData.getContentType(),
					cachedData.getCharacterEncoding(), cachedData.getMaxAge());
			return true;
		}
		return false;
	}
}
