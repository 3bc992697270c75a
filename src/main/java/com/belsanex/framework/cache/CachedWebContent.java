/*
 * Holds a cached HTTP response body together with its metadata. The bytes come from
 * FixedByteBuffer, whose size counts toward the cache's memory total. The last-modified date,
 * content type, character encoding and max age are the values WebContentLRUCache.process passes to
 * DownloadHelper when it serves a hit. The creation and last-check timestamps and the template
 * object are plain stored values with a getter and setter each.
 */
package com.belsanex.framework.cache;

import java.util.Date;

/**
 * raw content data for http download
 */
public class CachedWebContent extends FixedByteBuffer {
	private Date lastModifiedDate;

	private String contentType;

	private String characterEncoding;

	private long createTimestamp;

	private long lastCheckTimestamp;

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public long getLastCheckTimestamp() {
		return lastCheckTimestamp;
	}

	public void setLastCheckTimestamp(long lastCheckTimestamp) {
		this.lastCheckTimestamp = lastCheckTimestamp;
	}

	private Object templateObject;

	public Object getTemplateObject() {
		return templateObject;
	}

	public void setTemplateObject(Object templateObject) {
		this.templateObject = templateObject;
	}

	private int maxAge;

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public int getMaxAge() {
		return maxAge;
	}

}
