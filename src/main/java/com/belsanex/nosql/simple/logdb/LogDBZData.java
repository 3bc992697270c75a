/*
 * Holds one data page: its offset in the data file, its decompressed bytes in memory and the size
 * it takes on disk. A stored page starts with two varint prefixes, the stored length and then the
 * decompressed length, followed by raw-deflated bytes or the plain page; equal lengths mark a
 * plain page. storeNoLock and loadNoLock expect the owner's lock to be held, and the
 * iCompressedSize either one sets gives the next page's offset.
 */
package com.belsanex.nosql.simple.logdb;

import com.belsanex.AssertionFailedException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class LogDBZData {

	LogDBZ iDB;

	long iOffset;

	/**
	 * Bytes the page takes on disk including both prefixes; set by store or load.
	 */
	int iCompressedSize;
	int iDecompressedSize;
	byte[] iDecompressedData;
	boolean bDirty;
	boolean bFixed;

	LogDBZData(LogDBZ db, long offset) {
		iDB = db;
		iOffset = offset;
	}
	
	public boolean isFixed() {
		return bFixed;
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
	 * Writes value as a varint, 7 bits per byte, low bits first, with 0x80 meaning more bytes
	 * follow, and returns the byte count, at most 4; 300 becomes 0xAC 0x02. Values below 2^21 need
	 * at most 3 bytes, which covers any page up to MAX_PAGE_SIZE.
	 */
	static int writeLengthPrefix(byte[] dat, int pos, int value) {
		if ( value < 128 ) {
			dat[pos] = (byte) value;
			return 1;
		}

		dat[pos] = (byte) ( 0x80 | ( value & 0x7f ) );

		value >>= 7;

		if ( value < 128 ) {
			dat[pos + 1] = (byte) value;
			return 2;
		}

		dat[pos + 1] = (byte) ( 0x80 | ( value & 0x7f ) );

		value >>= 7;

		if ( value < 128 ) {
			dat[pos + 2] = (byte) value;
			return 3;
		}

		dat[pos + 2] = (byte) ( 0x80 | ( value & 0x7f ) );
		value >>= 7;

		dat[pos + 3] = (byte) value;
		return 4;
	}

	public void storeNoZNoLock() {
		// Both prefixes carry the decompressed size, which is how loadNoLock recognises a plain
		// page; the 8 spare bytes hold them.
		byte[] compressedData = new byte[iDecompressedSize + 8];

		int off = writeLengthPrefix(compressedData, 0, iDecompressedSize);
		off += writeLengthPrefix(compressedData, off, iDecompressedSize);

		System.arraycopy(iDecompressedData, 0, compressedData, off, iDecompressedSize);

		try {
			iDB._getDataChannel().write(ByteBuffer.wrap(compressedData), iOffset);
		} catch (IOException e) {
			throw new AssertionFailedException("IO Error");
		}
	
		iCompressedSize = off + iDecompressedSize;
	}
	
	/** return CompressedSize */
	public int storeNoLock() {
		
		if ( iDecompressedSize == 0 ) throw new AssertionFailedException("storeNoLock size ZERO");
		
		if ( iDB.iMethod == LogDBZ.COMPRESS_NONE ) {
			storeNoZNoLock();
		} else {
			byte[] prefix = new byte[8];
			byte[] compressedData = new byte[iDecompressedSize + 8];
			
			Deflater def = new Deflater(1, true);
			
			def.setInput(iDecompressedData, 0, iDecompressedSize);
			def.finish();
			
			int compressedLength = def.deflate(compressedData, 8, iDecompressedSize);
			def.end();
			
			// Compression is kept only if it saves a sixteenth and at least 8 bytes, so 61,440
			// bytes or less for a 64 KB page. Saving 8 bytes keeps compressed lengths below the
			// plain length, so equal prefixes mark only plain pages, and output cut off at the
			// deflate limit always falls back to plain.
			if ( compressedLength <= iDecompressedSize - ( iDecompressedSize / 16 ) && iDecompressedSize - compressedLength >= 8 ) {
				int prefixLen = writeLengthPrefix(prefix, 0, compressedLength);
				prefixLen += writeLengthPrefix(prefix, prefixLen, iDecompressedSize);
				// The prefixes go right before the compressed bytes, so one contiguous write
				// covers both.
				System.arraycopy(prefix, 0, compressedData, 8 - prefixLen, prefixLen);
				try {
					iDB._getDataChannel().write(ByteBuffer.wrap(compressedData, 8 - prefixLen, compressedLength + prefixLen), iOffset);
				} catch ( IOException e ) {
					e.printStackTrace();
					throw new AssertionFailedException("IO Error");
				}
				iCompressedSize = compressedLength + prefixLen;
			} else {
				storeNoZNoLock();
			}
		}

		bDirty = false;
		bFixed = true;

		return iCompressedSize;
	}

	public void loadNoLock() {

		int pageSize = iDB._getDataPageSize();
		
		iDecompressedData = new byte[pageSize];
		// A stored page is at most the page size plus two prefixes of up to 3 bytes each, so
		// pageSize + 8 bytes covers it.
		ByteBuffer buffer = ByteBuffer.allocate(pageSize + 8);
		
		try {
			iDB._getDataChannel().read(buffer, iOffset);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionFailedException("IO Error");
		}
		
		int rawLen = 0;
		int dataLen = 0;
		int prefixLen = 0;
		
		byte[] rawData = buffer.array();
		
		int off = 0;
		
		do {
			rawLen |= ( rawData[prefixLen++] & 0x7f ) << off;
			off += 7;
		} while ( ( rawData[prefixLen - 1] & 0x80 ) != 0 );
		
		off = 0;
		
		do {
			dataLen |= ( rawData[prefixLen++] & 0x7f ) << off;
			off += 7;
		} while ( ( rawData[prefixLen - 1] & 0x80 ) != 0 );
		
		iDecompressedSize = dataLen;
		
		if ( iDB.iMethod == LogDBZ.COMPRESS_NONE || rawLen == dataLen ) {
			iCompressedSize = prefixLen + dataLen;
			System.arraycopy(rawData, prefixLen, iDecompressedData, 0, dataLen);
		} else {
			// Decompress
			
			iCompressedSize = prefixLen + rawLen;
			
			Inflater inf = new Inflater(true);
			inf.setInput(rawData, prefixLen, rawLen);
			try {
				// The decompressed size is taken from inflate rather than from the prefix.
				iDecompressedSize = inf.inflate(iDecompressedData, 0, pageSize);
			} catch (DataFormatException e) {
				e.printStackTrace();
				throw new AssertionFailedException("Decompression Error");
			}
			inf.end();
		}
		
		bFixed = true;
	}
	
	public int remian() {
		return iDB._getDataPageSize() - iDecompressedSize;
	}
	
	/**
	 * Copies into the free tail but leaves iDecompressedSize unchanged, so the caller must advance
	 * it.
	 */
	public void append(byte[] data, int off, int len) {
		System.arraycopy(data, off, iDecompressedData, iDecompressedSize, len);
	}

}
