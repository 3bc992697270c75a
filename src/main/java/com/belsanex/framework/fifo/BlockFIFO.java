/*
 * Declares a block size and reading or writing one block through a ByteBuffer.
 */
package com.belsanex.framework.fifo;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BlockFIFO {
	int getBlockSize();
	boolean readBlock(ByteBuffer buffer) throws IOException;
	void writeBlock(ByteBuffer buffer) throws IOException;
}
