package com.belsanex.framework.memcached.driver.danga.memcached;

import java.io.IOException;

/**
 * Abstraction of <code>InputStream</code> that enables reading CRLF terminated
 * lines of text.
 */
public interface LineInputStream
{
	String readLine()
		throws IOException;

	void clearEOL()
		throws IOException;

	int read(byte[] b)
		throws IOException;
}
