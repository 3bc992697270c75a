/*
 * Keeps a persistent queue of 64 KiB blocks in one file: blocks 0 and 1 hold an index of 65536
 * big-endian unsigned 16-bit entries, and later blocks hold data. Entry 0 stores the block count
 * and entry 1 the head. A data block's entry is 0 when free, 1 when it is the tail, or otherwise
 * the next block's number. open must run first to load or rebuild the index, free list and tail.
 * writeBlock then links blocks after the tail and readBlock unlinks the head, each writing back
 * only the entries it changed, all under one lock.
 */
package com.belsanex.framework.fifo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

public class BlockFIFOFile64K implements BlockFIFO
{
	private RandomAccessFile fifoFileHandle;
	private FileChannel fifoChannel;
	private Object lockWriter = new Object();

	/**
	 * Slots in use, index blocks included; also the number the next new block gets.
	 */
	private int currentMaxBlocks;
	private int firstBlock;
	private int lastBlock;

	private static final int BLOCK_SIZE = 64 * 1024;
	private static final int INDEX_PAGES = 2;
	
	/**
	 * Free data blocks; freed ones are pushed to the front and reused first.
	 */
	public LinkedList<Integer> freeBlocks;

	public ShortBuffer indexBuffer;
	public ByteBuffer rawIndexBuffer;
	
	/**
	 * Block numbers 0 and 1 are the index itself, so these values can mark free and tail, and
	 * their entries can hold the count and the head.
	 */
	public final int EMPTY_BLOCK = 0;
	public final int TAIL_BLOCK = 1;
	public final int MAX_BLOCKS_IDX = 0;
	public final int FIRST_BLOCK_IDX = 1;
	
	
	
	public void writeIndex() throws IOException {
		fifoChannel.write(rawIndexBuffer, 0);
	}
	
	public void open(File fifoFile) throws IOException {
		close();
		freeBlocks = new LinkedList<Integer>();
		fifoFileHandle = new RandomAccessFile(fifoFile, "rw");
		fifoChannel = fifoFileHandle.getChannel();

		boolean recreate = true;
		long fileSize = fifoFileHandle.length();
		rawIndexBuffer = ByteBuffer.allocate(INDEX_PAGES * BLOCK_SIZE); 
		rawIndexBuffer.clear();
		indexBuffer = rawIndexBuffer.asShortBuffer();

		if(fileSize >= INDEX_PAGES * BLOCK_SIZE) {
			rawIndexBuffer.clear();
			fifoChannel.read(rawIndexBuffer);
			// Unsigned, like every other entry.
			currentMaxBlocks = indexBuffer.get(MAX_BLOCKS_IDX) & 0xFFFF; 
			lastBlock = firstBlock = indexBuffer.get(FIRST_BLOCK_IDX) & 0xFFFF;
			
			// Keep the file only if the stored count fits the file size, where a short last block
			// counts as a block, and the head is a usable block; otherwise start over with an
			// empty index.
			if(	(currentMaxBlocks <= ((fileSize + BLOCK_SIZE - 1) / BLOCK_SIZE)) && 
				(firstBlock < currentMaxBlocks) && 
				(firstBlock != TAIL_BLOCK))	{
				// Scanning starts at 2 because blocks 0 and 1 are the index; the entry marked 1
				// becomes the tail.
				for(int i = INDEX_PAGES; i < currentMaxBlocks; i++) {
					int idx = indexBuffer.get(i) & 0xFFFF;
					if(idx == EMPTY_BLOCK) {
						freeBlocks.add(i);
					} else if(idx == TAIL_BLOCK)  {
						lastBlock = i;
					}
				}
				recreate = false;
			}
		}
		
		if(recreate) {
			rawIndexBuffer.clear();		
			
			currentMaxBlocks = INDEX_PAGES;
			fifoChannel.truncate(0);
			firstBlock = EMPTY_BLOCK;
			lastBlock = EMPTY_BLOCK;
			
			for(int i = 0; i < INDEX_PAGES * BLOCK_SIZE; i++) {
				rawIndexBuffer.put((byte)EMPTY_BLOCK);
			}
			rawIndexBuffer.flip();
			fifoChannel.write(rawIndexBuffer);
			for(int i = INDEX_PAGES; i < currentMaxBlocks; i++) {
				freeBlocks.add(i);
			}
		}
	}

	private void flushNoLock() throws IOException {
		fifoChannel.write(rawIndexBuffer, 0);		
	}
	
	public void flush() throws IOException {
		synchronized (lockWriter) {
			if(fifoChannel != null) {
				flushIndexBlocks(0, 0);
				fifoChannel.force(true);
			}
		}
	}

	@Override
	public void finalize() {
		try {
			close();
		} catch (IOException e) {
		}
	}
	
	public void close() throws IOException {
		
		synchronized (lockWriter) {
			if(fifoChannel != null) {
				flushNoLock();
				fifoChannel.close();
				fifoChannel = null;
				fifoFileHandle.close();
				fifoFileHandle = null;
				freeBlocks = null;
			}
		}
	}
	

	@Override
	public int getBlockSize() {
		return BLOCK_SIZE;
	}
	
	@Override
	public boolean readBlock(ByteBuffer buffer) throws IOException {
		
		buffer.clear();
		synchronized (lockWriter) {
			if(fifoChannel == null) {
				throw new IOException("closed");
			}
			if(firstBlock != 0) {
				int block = firstBlock;
				// The head is freed before its data is read; holding the lock keeps writeBlock
				// from reusing it in between.
				freeBlocks.addFirst(firstBlock);
				firstBlock = indexBuffer.get(firstBlock) & 0xFFFF;
				indexBuffer.put(block, (short) EMPTY_BLOCK);
				if(firstBlock == TAIL_BLOCK) {
					firstBlock = EMPTY_BLOCK;
				}
				indexBuffer.put(FIRST_BLOCK_IDX, (short) firstBlock);
				flushIndexBlocks(block, EMPTY_BLOCK);
				// The long cast keeps the offset exact past 2 GiB: block 65534 starts at byte
				// 4294836224.
				fifoChannel.read(buffer, (long) block * BLOCK_SIZE);
				return true;
			}
			return false;
		}
	}

	@Override
	public void writeBlock(ByteBuffer buffer) throws IOException {
		
		// clear makes the whole capacity the data to write, whatever position and limit the caller
		// left.
		buffer.clear();
		synchronized (lockWriter) {
			if(fifoChannel == null) {
				throw new IOException("closed");
			}
			
			int block;
			
			if(freeBlocks.size() > 0) {
				block = freeBlocks.removeFirst();
			} else {
				// Entries are 16-bit, so block numbers stop at 65534, keeping flushIndexBlocks'
				// 4-byte window inside the index: 65534 * 2 + 4 = 131072.
				if(currentMaxBlocks >= 0xFFFF) {
					throw new IOException("out of space");
				} 
				block = currentMaxBlocks;
				currentMaxBlocks++;
				indexBuffer.put(MAX_BLOCKS_IDX, (short) currentMaxBlocks);
				flushIndexBlocks(MAX_BLOCKS_IDX, MAX_BLOCKS_IDX);
			}
	
			fifoChannel.write(buffer, (long) block * BLOCK_SIZE);
			
			if(firstBlock == EMPTY_BLOCK) {
				lastBlock = block;
				firstBlock = block;
				indexBuffer.put(block, (short) TAIL_BLOCK);
				indexBuffer.put(FIRST_BLOCK_IDX, (short) firstBlock);
				flushIndexBlocks(EMPTY_BLOCK, block);
			} else {
				indexBuffer.put(lastBlock, (short) block);
				indexBuffer.put(block, (short) TAIL_BLOCK);
				flushIndexBlocks(lastBlock, block);
			}
		
			lastBlock = block;
		}
	}
	
	/**
	 * Each 4-byte window persists entries n and n+1, so passing 0 writes the count and the head
	 * together.
	 */
	private void flushIndexBlocks(int block1, int block2) throws IOException {
		ByteBuffer arr = 
				ByteBuffer.wrap(rawIndexBuffer.array(), block1 * 2, 4);
		fifoChannel.write(arr, block1 * 2);
		if(block2 != block1){
			arr = ByteBuffer.wrap(rawIndexBuffer.array(), block2 * 2, 4);
			fifoChannel.write(arr, block2 * 2);
		}
	}
}
