package com.belsanex.nosql.simple.logdb;

import com.belsanex.AssertionFailedException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One index page: the 8-byte data positions of iIndexItems consecutive records, starting with
 * sequence number iIndexStart. Page n lies at n * index page size in the index file.
 */
public class LogDBZIndex {

	LogDBZ iDB;

	long iIndexPage;
	long iIndexStart;
	int iIndexItems;
	long[] iIndexData;
	boolean bDirty;

	LogDBZIndex(LogDBZ db, long page) {
		iDB = db;
		iIndexPage = page;
		iIndexStart = page * db.iIndexPageItems;
		iIndexData = new long[db.iIndexPageItems];
	}

	public void setDirty(boolean i) {
		synchronized (this) {
			bDirty = i;
		}
	}

	public boolean isDirty() {
		synchronized (this) {
			return bDirty;
		}
	}

	/**
	 * Writes the entries in use; the rest of the page is left as it is.
	 */
	public void storeNoLock() {
		ByteBuffer buffer = ByteBuffer.allocate(iIndexItems * LogDBZ.SINGLE_INDEX_SIZE);
		buffer.asLongBuffer().put(iIndexData, 0, iIndexItems);
		try {
			iDB._getIndexChannel().write(buffer, iIndexPage * iDB._getIndexPageSize());
		} catch (IOException e) {
			throw new AssertionFailedException("IO Error");
		}
		bDirty = false;
	}

	/**
	 * Reads the entries of the records written so far, at most a page of them.
	 */
	public void loadNoLock() {
		iIndexItems = (int) Math.min(iDB.iIndexPageItems, iDB.iDataCount - iIndexStart);
		ByteBuffer buffer = ByteBuffer.allocate(iIndexItems * LogDBZ.SINGLE_INDEX_SIZE);
		try {
			long pos = iIndexPage * iDB._getIndexPageSize();
			while (buffer.hasRemaining()) {
				if (iDB._getIndexChannel().read(buffer, pos + buffer.position()) < 0)
					throw new IOException("short index page");
			}
		} catch (IOException e) {
			throw new AssertionFailedException("IO Error");
		}
		buffer.flip();
		buffer.asLongBuffer().get(iIndexData, 0, iIndexItems);
	}

}
