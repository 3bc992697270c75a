/*
 * Keeps an append-only log of binary records in three files named from one base name: a fixed
 * header (.frm), index pages (.idx) and data pages (.dat). appendBinaryLog packs each record,
 * behind a varint length, into the current in-memory data page and stores the record's packed
 * position in the last index page, so record n sits at slot n % iIndexPageItems of index page n /
 * iIndexPageItems. Full pages are stored back to back in the data file, each one deflated when
 * that pays, and the header is rewritten when pages are saved or on flush. create must run before
 * open, and cursors read under the same iRWLock monitor that appends take.
 */
package com.belsanex.nosql.simple.logdb;

import com.belsanex.AssertionFailedException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedHashSet;

public class LogDBZ {
	static final int K = 1024;
	static final int M = 1024 * K;

	static final int MAX_PAGE_SIZE = M;
	/**
	 * Each index entry is one long of 8 bytes, so a 64 KB index page holds 8192 entries.
	 */
	static final int SINGLE_INDEX_SIZE = Long.SIZE / Byte.SIZE;
	/**
	 * The low 20 bits of a record position hold the byte offset inside the decompressed page and
	 * the high bits hold the page's file offset; 20 bits reach 1,048,575, the last offset of a
	 * MAX_PAGE_SIZE page. Example: a page at file offset 4096 with offset 100 gives (4096 << 20) |
	 * 100 = 4,294,967,396.
	 */
	static final int OFFSET_SHIFT = Byte.SIZE + Byte.SIZE + 4;
	static final int OFFSET_MASK = (1 << OFFSET_SHIFT) - 1;
	/**
	 * ~OFFSET_MASK is an int that widens with sign extension, so this keeps bits 20 to 62 and
	 * clears both the offset field and the sign bit.
	 */
	static final long BLOCK_ADDR_MASK = Long.MAX_VALUE & ~OFFSET_MASK;
	static final long MAGIC = 7526099917413160431L;
	
	static final int COMPRESS_NONE = 0;
	static final int COMPRESS_Z = 1;
	
	static final int DEFAULT_INDEX_PAGE_SIZE = 64 * K;
	static final int DEFAULT_DATA_PAGE_SIZE = 64 * K;
	static final int DEFAULT_COMPRESS_METHOD = COMPRESS_Z;
	
	/** DESC */
	
	int iIndexPageSize; // Bytes
	int iDataPageSize;

	final int _getDataPageSize() {
		return iDataPageSize;
	}

	final int _getIndexPageSize() {
		return iIndexPageSize;
	}

	/**
	 * Entries per index page, iIndexPageSize / SINGLE_INDEX_SIZE, set by open.
	 */
	int iIndexPageItems;

	long iDataCount;
	/**
	 * Index pages in use, counting the live last one; open derives it as ceil(iDataCount /
	 * iIndexPageItems), so 8193 records at 8192 per page give 2.
	 */
	long iIndexPageCount;

	boolean bSyncWriteback;
	
	long iFirstIndex;
	
	/** WRITE BACK CHECKPOINT , == iDataCount */
	long iOnDiskItems;
	
	/** STORAGE TYPE */
	int iMethod = DEFAULT_COMPRESS_METHOD;

	/**
	 * Monitor taken by flush, close, doWriteback, appendBinaryLog, openCursor and cursor reads;
	 * methods noted as needing the lock expect the caller to hold it already.
	 */
	Object iRWLock = new Object();

	LogDBZIndex iFirstIndexPage;
	LogDBZIndex iLastIndexPage;
	LogDBZIndexCache iIndexCache;
	LogDBZDataCache iDataCache;
	
	/**
	 * The data page being filled in memory, or null after open or flush; iWriterPosition is its
	 * file offset, or, while it is null, the offset where the next page will be stored.
	 */
	LogDBZData iWriter;
	long iWriterPosition;
	
	LogDBZWriter iWriteback;
	
	File iDescFileRef;
	File iIndexFileRef;
	File iDataFileRef;
	
	RandomAccessFile iDescFile;
	RandomAccessFile iIndexFile;
	RandomAccessFile iDataFile;
	
	FileChannel iIndexFileChannel;
	FileChannel iDataFileChannel;
	
	LinkedHashSet<LogDBZData> iDirtyDataPages;
	LinkedHashSet<LogDBZIndex> iDirtyIndexPages;
	
	final FileChannel _getDataChannel() {
		return iDataFileChannel;
	}
	
	final FileChannel _getIndexChannel() {
		return iIndexFileChannel;
	}
	
	/** caller should own iRWLock */
	LogDBZIndex _loadIndexPage(long page) {
		LogDBZIndex idx = new LogDBZIndex(this, page);
		idx.loadNoLock();
		return idx;
	}
	
	/** caller should own iRWLock */
	LogDBZData _loadDataPage(long pos) {
		// The writer's page is not on disk yet, or holds bytes added since its last store, so it
		// is returned instead of being read back.
		if ( pos == iWriterPosition && iWriter != null ) return iWriter;

		LogDBZData data = new LogDBZData(this, pos);
		data.loadNoLock();
		return data;
	}
	
	/** caller should own iRWLock */
	private LogDBZIndex appendIndexPage() {
		// Stored before it is replaced, since flush only stores whichever page is the last one at
		// that time.
		if ( iLastIndexPage.isDirty() ) {
			iLastIndexPage.storeNoLock();
		}

		// The new page takes the next page number, keeping page numbers in step with record number
		// / iIndexPageItems.
		LogDBZIndex idx = new LogDBZIndex(this, iIndexPageCount);
		iLastIndexPage = idx;
		++iIndexPageCount;
		iIndexCache.set(idx.iIndexPage, idx);

		return idx;
	}
	
	private LogDBZData allocateNewDataPage() {
		// Storing the page and moving past its stored bytes lays pages back to back, so a reader
		// finds the next page at iOffset + iCompressedSize.
		if ( iWriter != null && iWriter.isDirty() ) {
			iWriter.storeNoLock();
			iWriterPosition += iWriter.iCompressedSize;
		}

		iWriter = new LogDBZData(this, iWriterPosition);
		// Each new page gets a full iDataPageSize buffer and is cached under its file offset, the
		// same key getDataPage looks up.
		iWriter.iDecompressedData = new byte[iDataPageSize];
		iDataCache.set(iWriter.iOffset, iWriter);

		return iWriter;
	}
	
	LogDBZIndex getIndexPage(long index) {
		if ( index == 0 ) return iFirstIndexPage;
		// The live last page, which the writer fills, is never taken from the cache.
		if ( index == iLastIndexPage.iIndexPage ) return iLastIndexPage;
		return iIndexCache.get(index, null);
	}
	
	LogDBZData getDataPage(long pos) {
		// Serving the writer page directly lets cursors read bytes that are not stored yet.
		if ( pos == iWriterPosition && iWriter != null ) return iWriter;
		return iDataCache.get(pos, null);
	}
	
	public LogDBZCursor openCursor() {
		return openCursor(0);
	}

	public LogDBZCursor openCursor(int flags) {
		synchronized (iRWLock) {
			return new LogDBZCursor(this);
		}
	}

	/**
	 * Stores what is dirty, as flush does; with bSyncWriteback the files also reach the disk.
	 */
	public void doWriteback() {
		synchronized (iRWLock) {
			// A closed or never-opened instance has no header file, so there is nothing to write.
			if ( iDescFile == null ) return;
			flush();
			if ( bSyncWriteback ) {
				try {
					// force(false) pushes file content without metadata; the header reaches the
					// disk through its descriptor's sync.
					iIndexFileChannel.force(false);
					iDataFileChannel.force(false);
					iDescFile.getFD().sync();
				} catch ( IOException e ) {
					throw new AssertionFailedException("IO Error");
				}
			}
		}
	}

	boolean bDescChanged;

	public void flush() {
		synchronized (iRWLock) {
		// Storing the partial writer page and dropping it makes the next append start a fresh page
		// at the advanced position.
		if ( iWriter != null && iWriter.isDirty() ) {
			iWriter.storeNoLock();
			iWriterPosition += iWriter.iCompressedSize;
			bDescChanged = true;
			iWriter = null;
		}
		if ( iOnDiskItems < iDataCount ) {
			bDescChanged = true;
		}
		
		iOnDiskItems = iDataCount;
		
		// Earlier index pages were stored by appendIndexPage when they were replaced, so storing
		// the last one completes the index.
		if ( iLastIndexPage != null && iLastIndexPage.isDirty() ) {
			iLastIndexPage.storeNoLock();
		}
		if ( bDescChanged ) {
			bDescChanged = false;
			writeDesc();
		}
		}
	}
	
	public void close() {
		synchronized (iRWLock) {
			
			// On a never-opened instance flush finds nothing to store, and each close below
			// swallows its exception; closing iDataFile also closes its channel.
			flush();
			
			try { iIndexFileChannel.close(); } catch ( Exception e ) { }
			iIndexFileChannel = null;
		
			{ try { iDescFile.close(); } catch ( Exception e ) { } } iDescFile = null;
			{ try { iIndexFile.close(); } catch ( Exception e ) { } } iIndexFile = null;
			{ try { iDataFile.close(); } catch ( Exception e ) { } } iDataFile = null;
			
			iIndexCache = null;
			iDataCache = null;
			iDirtyDataPages = null;
			iDirtyIndexPages = null;
		}
	}
	
	@Override
	public void finalize() {
		close();
	}
	
	public long getCurrentDataIndex() {
		// Packs the writer page's file offset and its used byte count into a record position, and
		// needs a current writer page. Example: a page at 8192 with 10 bytes used gives (8192 <<
		// 20) | 10.
		return ( iWriterPosition << OFFSET_SHIFT ) | iWriter.iDecompressedSize;
	}

	/**
	 * Appends one record and returns its record number, iIndexStart plus its slot. The length
	 * prefix is never split across pages, while the body may spill over any number of following
	 * pages. Any page saved along the way also stores the index page and rewrites the header.
	 */
	public long appendBinaryLog(byte[] data, int off, int len) {

		synchronized (iRWLock) {

			boolean bPageSaved = false;

			LogDBZIndex idx = iLastIndexPage;
			if ( idx.iIndexItems >= iIndexPageItems ) {
				idx = appendIndexPage();
				bPageSaved = true;
			}

			++idx.iIndexItems;

			byte[] lenPrefix = new byte[4];
			int lenPrefixLen = LogDBZData.writeLengthPrefix(lenPrefix, 0, len);

			// From here len marks the end of the input slice, and off walks up to it.
			len += off;

			if ( iWriter == null ) {
				allocateNewDataPage();
				bPageSaved = true;
			} else if ( iWriter.iDecompressedSize + lenPrefixLen > iDataPageSize ) {
				
				iOnDiskItems = iDataCount;
				
				allocateNewDataPage();
				bPageSaved = true;
			}

			// The position points at the prefix and is taken after any page change, so it names
			// the page the prefix lands in.
			long pos = getCurrentDataIndex();

			System.arraycopy(lenPrefix, 0, iWriter.iDecompressedData, iWriter.iDecompressedSize, lenPrefixLen);
			iWriter.iDecompressedSize += lenPrefixLen;
			iWriter.setDirty(true);

			while ( off < len ) {
				
				int remain = len - off;
				int copy;

				if ( iWriter.iDecompressedSize == iDataPageSize ) {
					// Every record counted so far lies in the page that is about to be stored.
					iOnDiskItems = iDataCount;
					allocateNewDataPage();
					bPageSaved = true;
				}

				// Copy what fits in the rest of this page: a 64 KB page with 65,000 bytes used and
				// 1,000 bytes left to copy takes 536 now and 464 on the next page.
				if ( remain <= iDataPageSize - iWriter.iDecompressedSize ) {
					copy = remain;
				} else {
					copy = iDataPageSize - iWriter.iDecompressedSize;
				}
				System.arraycopy(data, off, iWriter.iDecompressedData, iWriter.iDecompressedSize, copy);

				iWriter.iDecompressedSize += copy;
				off += copy;

				iWriter.setDirty(true);
			}

			// An empty record leaves only its one-byte prefix, 0.
			idx.iIndexData[idx.iIndexItems - 1] = pos;
			idx.setDirty(true);
			
			// Counted only after the body is copied, so a header written during this append
			// carries the count without this record.
			++ iDataCount;
			bDescChanged = true;
			
			// When no page was saved, the index entry and header stay in memory until flush or a
			// later page change.
			if ( bPageSaved ) {
				idx.storeNoLock();
				if ( bDescChanged ) {
					bDescChanged = false;
					writeDesc();
				}
			}

			return idx.iIndexStart + idx.iIndexItems - 1;
		}

	}

	public long appendBinaryLog(byte[] data) {
		return appendBinaryLog(data, 0, data.length);
	}

	/**
	 * The three files share basedir and name and differ only in suffix.
	 */
	static File getDescFile(File basedir, String name) {
		return new File(basedir, name + ".frm");
	}

	static File getIndexFile(File basedir, String name) {
		return new File(basedir, name + ".idx");
	}

	static File getDataFile(File basedir, String name) {
		return new File(basedir, name + ".dat");
	}

	/**
	 * Reads the header written by create or writeDesc, restores the counters and loads the first
	 * and last index pages; it returns false if a file is missing or an IOException occurs,
	 * closing what it opened. Cache sizes are byte budgets divided by page size, so 1 MB over 64
	 * KB pages gives 16 pages; a negative size means 1024 pages.
	 */
	public boolean open(File basedir, String name, int indexCacheSize, int dataCacheSize) {
		close();

		iDescFileRef = getDescFile(basedir, name);
		iIndexFileRef = getIndexFile(basedir, name);
		iDataFileRef = getDataFile(basedir, name);

		if ( ! iDescFileRef.exists() || ! iIndexFileRef.exists() || ! iDataFileRef.exists() ) return false;

		try {
			
			iDescFile = new RandomAccessFile(iDescFileRef, "rw");
			iIndexFile = new RandomAccessFile(iIndexFileRef, "rw");
			iDataFile = new RandomAccessFile(iDataFileRef, "rw");
			
			long magic = iDescFile.readLong();
			int version = iDescFile.readInt();
			iMethod = iDescFile.readInt();

			if ( magic != MAGIC ) throw new IOException("Bad Magic");
			if ( version != 0 ) throw new IOException("Bad Version");
			if ( iMethod != 0 && iMethod != 1 ) throw new IOException("Bad Compression Method");

			iDataCount = iDescFile.readLong();
			iIndexPageSize = iDescFile.readInt();
			iDataPageSize = iDescFile.readInt();
			// The writer page is not reloaded; the next append starts a new page at this stored
			// position.
			iWriterPosition = iDescFile.readLong();
			iFirstIndex = iDescFile.readLong();
			
			iIndexPageItems = (int) (iIndexPageSize / SINGLE_INDEX_SIZE);
			iIndexPageCount = (iDataCount + iIndexPageItems - 1) / iIndexPageItems;
			
			iOnDiskItems = iDataCount;

			if ( indexCacheSize < 0 ) indexCacheSize = 1024; else indexCacheSize = indexCacheSize / iIndexPageSize;
			if ( dataCacheSize < 0 ) dataCacheSize = 1024; else dataCacheSize = dataCacheSize / iDataPageSize;

			iIndexCache = new LogDBZIndexCache(this, indexCacheSize);
			iDataCache = new LogDBZDataCache(this, dataCacheSize);
			iDirtyDataPages = new LinkedHashSet<LogDBZData>();
			iDirtyIndexPages = new LinkedHashSet<LogDBZIndex>();
			iIndexFileChannel = iIndexFile.getChannel();

			// Page 0 and the last page are answered by getIndexPage without the cache, so both are
			// loaded here.
			if ( iDataCount > 0 ) {
				iFirstIndexPage = _loadIndexPage(0);
				iIndexCache.set(0L, iFirstIndexPage);
				if ( iDataCount > iIndexPageItems ) { // more than one index page
					iLastIndexPage = _loadIndexPage(iIndexPageCount - 1);
					iIndexCache.set(iLastIndexPage.iIndexPage, iLastIndexPage);
				} else {
					iLastIndexPage = iFirstIndexPage;
				}
			} else {
				// For an empty log, page 0 is made in memory and marked dirty, so the first flush
				// or page change stores it.
				iFirstIndexPage = new LogDBZIndex(this, iIndexPageCount);
				++ iIndexPageCount;
				iIndexCache.set(0L, iFirstIndexPage);
				iFirstIndexPage.setDirty(true);
				iLastIndexPage = iFirstIndexPage;
			}

			iDataFileChannel = iDataFile.getChannel();

			iWriteback = new LogDBZWriter(this, 5000);
			
		} catch ( IOException e ) {
			
			try { iIndexFileChannel.close(); } catch ( Exception e1 ) { }
			iIndexFileChannel = null;
			
			try { iDataFileChannel.close(); } catch ( Exception e1 ) { }
			iDataFileChannel = null;
			
			try { iDescFile.close(); } catch ( Exception e1 ) { }
			iDescFile = null;
			
			try { iIndexFile.close(); } catch ( Exception e1 ) { }
			iIndexFile = null;
			
			try { iDataFile.close(); } catch ( Exception e1 ) { }
			iDataFile = null;
			
			return false;
		}
		
		return true;
	}
	
	public static boolean create(File basedir, String name, boolean bOverwrite) {
		return create(basedir, name, DEFAULT_COMPRESS_METHOD, bOverwrite);
	}
	
	/**
	 * Uses 64 KB index and data pages.
	 */
	public static boolean create(File basedir, String name, int method, boolean bOverwrite) {
		return create(basedir, name, DEFAULT_INDEX_PAGE_SIZE, DEFAULT_DATA_PAGE_SIZE, method, bOverwrite);
	}
	
	/**
	 * Rewrites the 48-byte header at offset 0 in the layout that create uses, with iOnDiskItems as
	 * the record count, which can lag iDataCount while the tail page is unsaved. An IOException
	 * surfaces as AssertionFailedException.
	 */
	public void writeDesc() {
		try {
			iDescFile.seek(0);
			iDescFile.writeLong(MAGIC);
			iDescFile.writeInt(0);
			iDescFile.writeInt(iMethod);
			iDescFile.writeLong(iOnDiskItems);
			iDescFile.writeInt(iIndexPageSize);
			iDescFile.writeInt(iDataPageSize);
			iDescFile.writeLong(iWriterPosition);
			iDescFile.writeLong(0L); // FIRST INDEX
		} catch (IOException e) {
			throw new AssertionFailedException("Write Description Error");
		}
	}
	
	/**
	 * Writes a header with zero records, writer position 0 and the given page sizes, and leaves
	 * new index and data files empty. With bOverwrite, existing files are reopened in "rw" mode,
	 * which rewrites the header but does not shorten the other files. Returns false when files
	 * exist without bOverwrite, or on IOException.
	 */
	public static boolean create(File basedir, String name, int indexPageSize, int dataPageSize, int method, boolean bOverwrite) {
		
		basedir.mkdirs();
		
		File descFileRef = getDescFile(basedir, name);
		File indexFileRef = getIndexFile(basedir, name);
		File dataFileRef = getDataFile(basedir, name);
		
		if ( ! bOverwrite && ( descFileRef.exists() || indexFileRef.exists() || dataFileRef.exists() ) ) return false;
		
		RandomAccessFile descFile = null;
		RandomAccessFile indexFile = null;
		RandomAccessFile dataFile = null;
		
		try {
			
			descFile = new RandomAccessFile(descFileRef, "rw");
			indexFile = new RandomAccessFile(indexFileRef, "rw");
			dataFile = new RandomAccessFile(dataFileRef, "rw");
			
			descFile.writeLong(MAGIC);
			descFile.writeInt(0);
			descFile.writeInt(method);
			
			descFile.writeLong(0L); // DATA COUNT
			descFile.writeInt(indexPageSize);
			descFile.writeInt(dataPageSize);
			descFile.writeLong(0L); // WRITER POSITION
			descFile.writeLong(0L); // FIRST INDEX POSITION
			
		} catch ( IOException e ) {
			return false;
		} finally {
			try { descFile.close(); } catch ( Exception e ) { } descFile = null;
			try { indexFile.close(); } catch ( Exception e ) { } indexFile = null;
			try { dataFile.close(); } catch ( Exception e ) { } dataFile = null;
		}
		
		return true;
	}
	
}
