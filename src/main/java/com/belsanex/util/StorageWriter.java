/*
 * A serializer that owns its own writeback thread and writes queued items through an IBatchWriter.
 * init registers it with that thread and starts the thread, and destroy stops the thread after the
 * final flush.
 */
package com.belsanex.util;

import com.belsanex.framework.am.annotation.Destroy;
import com.belsanex.framework.am.annotation.Init;

public class StorageWriter extends StorageSerializer<Object>{
	private StorageSerializerWritebackThread wbThread = new StorageSerializerWritebackThread();
	private int maxBatchItems = 100;
	private IBatchWriter writer;
	public void setWritebackInterval(int timeInMS){
		this.wbThread.setWritebackInterval(timeInMS);
	}
	public void setBatchWriter(IBatchWriter w){
		this.writer = w;
	}
	public void setMaxBatchItems(int n){
		this.maxBatchItems = n;
	}
	@Init
	public void init(){
		wbThread.addSerializer(this);
		setCommitMonitor(wbThread.getCommitMonitor());
		wbThread.startWritebackThread(null);		
	}
	@Destroy
	public void destroy(){
		wbThread.endWritebackThread();
	}
	@Override
	public void doCommitAdding(Object[] obArray, Object lsc)
			throws StorageSerializerOperationException {
		// Splits the batch into chunks of maxBatchItems; 250 items with the default of 100 are
		// written as offsets 0, 100 and 200, with 100, 100 and 50 items. Each failed chunk is
		// tried once more, and later chunks are still written.
		for (int i = 0; i < obArray.length; i += maxBatchItems) {
			try {
				writer.addList(obArray, i, Math.min(obArray.length - i, maxBatchItems));
			} catch (Exception e) {
				try {
					writer.addList(obArray, i, Math.min(obArray.length - i, maxBatchItems));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}					
		}
		
	}
	@Override
	public void doCommitUpdating(Object[] obArray, Object lsc)
			throws StorageSerializerOperationException {
		// Uses the same chunking and single retry as doCommitAdding, but calls updateList.
		for (int i = 0; i < obArray.length; i += maxBatchItems) {
			try {
				writer.updateList(obArray, i, Math.min(obArray.length - i, maxBatchItems));
			} catch (Exception e) {
				try {
					writer.updateList(obArray, i, Math.min(obArray.length - i, maxBatchItems));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}					
		}		
	}
}
