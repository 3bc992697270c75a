/*
 * Reads records back by number from an open LogDBZ and sees only the records that existed when the
 * cursor was made. getBinaryLog maps a record number to an index page and slot, splits the stored
 * position into the data page's file offset and the in-page offset, and decodes the varint length.
 * It then copies the body, following the data pages in file order when it runs past a page's end.
 */
package com.belsanex.nosql.simple.logdb;

import com.belsanex.AssertionFailedException;

public class LogDBZCursor {

	LogDBZ iDB;
	long iDataCount;

	public LogDBZCursor(LogDBZ db) {
		iDB = db;
		iDataCount = db.iDataCount;
	}

	public long getCount() {
		return iDataCount;
	}

	public byte[] getBinaryLog(long index) {

		// Out-of-range numbers give null rather than an exception.
		if ( index < 0 || index >= iDataCount ) return null;

		synchronized (iDB.iRWLock) {

			// With 8192 entries per page, record 10000 is page 1, slot 1808.
			LogDBZIndex idx = iDB.getIndexPage(index / iDB.iIndexPageItems);
			long pos = idx.iIndexData[(int)(index % iDB.iIndexPageItems)];

			int offset = (int) (pos & ( LogDBZ.OFFSET_MASK ));
			long pagePosInDataFile = pos >> LogDBZ.OFFSET_SHIFT;

			LogDBZData data = iDB.getDataPage(pagePosInDataFile);

			if ( data.iDecompressedSize == 0 ) throw new AssertionFailedException("Decompression Exception");

			int dataPageSize = data.iDecompressedSize;
			int dataLen = 0;
			int shift = 0;
			// Decodes the varint low 7 bits first, matching LogDBZData.writeLengthPrefix; the
			// prefix never crosses a page boundary.
			do {
				dataLen |= ( data.iDecompressedData[offset++] & 0x7f ) << shift;
				shift += 7;
			} while ( ( data.iDecompressedData[offset - 1] & 0x80 ) != 0 );

			byte[] byteData = new byte[dataLen];
			int writePos = 0;

			byte[] rawData = data.iDecompressedData;

			while ( writePos < dataLen ) {
				if ( offset < dataPageSize ) {

					int copy;

					// We may start at middle of page
					if ( dataLen - writePos <= dataPageSize - offset ) {
						copy = dataLen - writePos;
					} else {
						copy = dataPageSize - offset;
					}

					System.arraycopy(rawData, offset, byteData, writePos, copy);
					writePos += copy;
					offset += copy;

					continue;
				}

				// NEXT PAGE
				LogDBZData oldData = data;
				if ( 10176156L == oldData.iOffset + oldData.iCompressedSize ) {
					oldData = data;
				}

				// Pages are stored back to back, so the next one starts where this one's stored
				// bytes end.
				data = iDB.getDataPage(oldData.iOffset + oldData.iCompressedSize);
				dataPageSize = data.iDecompressedSize;

				if ( data.iDecompressedSize == 0 ) throw new AssertionFailedException("Decompression Exception");

				rawData = data.iDecompressedData;
				offset = 0;
			}
			
			return byteData;
		}
	}

}
