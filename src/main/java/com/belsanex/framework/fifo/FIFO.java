/*
 * Declares reading and writing bytes through a ByteBuffer, failing with IOException.
 */
package com.belsanex.framework.fifo;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FIFO {
	int readFIFO(ByteBuffer buffer) throws IOException;
	void writeFIFO(ByteBuffer buffer) throws IOException;
}
