/*
 * Runs a background thread that commits every registered serializer, then waits up to the
 * writeback interval on a shared monitor that the serializers notify when a queue fills.
 * addSerializer gives each serializer that monitor. endWritebackThread stops the loop and blocks
 * until the thread has flushed every serializer and notified it.
 */
package com.belsanex.util;

import java.util.ArrayList;

public class StorageSerializerWritebackThread implements Runnable {
	Object iSerializerCommit = new Object();
	int iWritebackInterval = 5000;
	boolean bNotEnd;
	Thread iWritebackThread;
	Object iLocalServiceContent;
	ArrayList<StorageSerializer<?>> iSerializers = new ArrayList<StorageSerializer<?>>();
	public Object getCommitMonitor() {
		return iSerializerCommit;
	}
	public void startWritebackThread(Object lsc) {
		iLocalServiceContent = lsc;
		bNotEnd = true;
		iWritebackThread = new Thread(this);
		iWritebackThread.start();
	}

	public void endWritebackThread() {
		try {
			// The flag is cleared first so that, once interrupted or notified, the loop does not
			// start another round; the caller then waits on the thread object for the notify sent
			// at the end of run.
			bNotEnd = false;
			synchronized (iWritebackThread) {
				synchronized (iSerializerCommit) {
					iWritebackThread.interrupt();					
					iSerializerCommit.notify();
				}
				iWritebackThread.wait();
			}
		} catch (InterruptedException ee) {
		}
	}
	public void addSerializer(StorageSerializer<?> s){
		s.setCommitMonitor(iSerializerCommit);
		this.iSerializers.add(s);
	}
	public void writeStorageSerializerStatus(JSONWriter w) {
		w.beginArray("serializers");
		for (StorageSerializer<?> v : iSerializers) {
			w.beginObject();
			v.writeTo(w);
			w.endObject();
		}
		w.endArray();
	}
	public void setWritebackInterval(int ms){
		this.iWritebackInterval = ms;
	}
	public int getWritebackInterval(){
		return this.iWritebackInterval;
	}
	@Override
	public void run() {
		Object lsc = iLocalServiceContent;
		while (bNotEnd) {
			for (StorageSerializer<?> v : iSerializers) {
				try {
					v.activeCommitAdding(lsc);
					v.activeCommitUpdating(lsc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				synchronized (iSerializerCommit) {
					// Returns early when a serializer's queue reaches its threshold or when
					// endWritebackThread notifies; otherwise it times out after the interval.
					iSerializerCommit.wait(iWritebackInterval);
				}
			} catch (InterruptedException ee) {
			}
		}
		for (StorageSerializer<?> v : iSerializers) {
			try {
				v.cleanUp();
				// Serializers that report isAction get one add commit only; all others are drained
				// until both queues are empty.
				if(v.isAction()){
					v.activeCommitAdding(lsc);
				} else {
					while (v.needCommitAdding()) {
						v.activeCommitAdding(lsc);
					}
					while (v.needCommitUpdating()) {
						v.activeCommitUpdating(lsc);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		synchronized (iWritebackThread) {
			iWritebackThread.notify();
		}
	}
}
