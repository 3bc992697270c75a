/*
 * Wraps one non-blocking SocketChannel with a receive buffer that gathers bytes until whole
 * packets can be decoded, and a send buffer that queues encoded packets until the socket accepts
 * them. sendObject encodes into the send buffer and flushes at once, turning on write interest
 * when bytes remain so that handleSendEvent finishes the flush on a later write event.
 * handleRecvEvent reads, splits and decodes packets through the serialization object. The send
 * buffer and the close teardown are guarded by sendLock. init or connect must run before any send
 * or receive, since they create the buffers and the key.
 */
package com.belsanex.framework.niosvc;

import com.belsanex.util.ObjectHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIOConnection {
	private static Logger logger = LoggerFactory.getLogger(NIOConnection.class);
	protected SelectionKey selectionKey;
	NIOPort thePort;
	SocketChannel socketChannel;
	boolean isConnected, isConnecting;
	long id;
	private ByteBuffer recvBuffer, sendBuffer;
	Object sendLock = new Object();
	private Object userData;
	/**
	 * Bytes still queued in sendBuffer after the last flush.
	 */
	private int currentSendBufferSize;
	/**
	 * Bytes of an unfinished packet kept in recvBuffer after the last parse.
	 */
	private int currentRecvBufferSize;
	boolean isWritingHighCostToCheck;
	IDataSerialization serialization;
	IEventListener listener;
	/**
	 * Set to the current time on each read or write that moved at least one byte.
	 */
	long lastActiveTimestamp;
	int keepAliveTime;
	/**
	 * Objects keyed by sequence number, created on the first setSeqRelated call, so get and remove
	 * return null until then.
	 */
	HashMap<Integer, Object> seqRelated;

	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException only where the caller uses
	 * the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getSeqRelated(int seq) {
		if (seqRelated == null)
			return null;
		return (T) seqRelated.get(seq);
	}

	@SuppressWarnings("unchecked")
	public <T> T removeSeqRelated(int seq) {
		if (seqRelated == null)
			return null;
		return (T) seqRelated.remove(seq);
	}

	public <T> void setSeqRelated(int seq, T obj) {
		if (seqRelated == null)
			seqRelated = new HashMap<Integer, Object>();
		seqRelated.put(seq, obj);
	}

	NIOConnection() {
	}

	public boolean isConnected() {
		return this.isConnected;
	}

	public int getCurrentSendBufferSize() {
		return currentSendBufferSize;
	}

	public int getCurrentRecvBufferSize() {
		return currentRecvBufferSize;
	}

	public void setKeepAliveTime(int time) {
		keepAliveTime = time;
	}

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public void init(SocketChannel channel, SelectionKey key, int recvBufferSize, int sendBufferSize) {
		this.socketChannel = channel;
		this.selectionKey = key;
		// Both buffers stay in write mode between calls: their position is the count of bytes
		// kept, unread packet bytes for recvBuffer and unsent bytes for sendBuffer.
		this.recvBuffer = ByteBuffer.allocate(recvBufferSize);
		this.recvBuffer.clear();
		this.sendBuffer = ByteBuffer.allocate(sendBufferSize);
	}

	public void close() {
		boolean noti_listener;
		// The teardown holds sendLock, so two closes never run at once and a send never loses its
		// buffer halfway. The listener is called after it.
		synchronized (sendLock) {
			noti_listener = closeNoLock();
		}
		if (this.listener != null && noti_listener) {
			this.listener.handleEvent(this, IEventListener.EVENT_DISCONNECTED);
		}
	}

	/**
	 * Caller must hold sendLock. Returns whether the listener is to hear of the disconnect.
	 */
	private boolean closeNoLock() {
		// A connection that is neither connected nor connecting still has its channel closed and
		// key cancelled but reports no disconnect, so a second close fires no second event.
		if (!isConnected && !isConnecting) {
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException ex) {
				}
				socketChannel = null;
			}
			if (this.selectionKey != null) {
				selectionKey.attach(null);
				selectionKey.cancel();
				selectionKey = null;
			}
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("CID[").append(this.id).append("] close ").append(this.isConnected).append(" ").append(this.isConnecting).toString());
		}
		// Only a connection that had finished connecting notifies; one that fails while still
		// connecting returns false.
		boolean noti_listener = this.isConnected;
		this.isConnected = false;
		this.isConnecting = false;
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (IOException ex) {
			}
			socketChannel = null;
		}

		if (selectionKey != null) {
			selectionKey.attach(null);
			selectionKey.cancel();
			selectionKey = null;
		}

		// sendObject checks for these null buffers under sendLock to detect a close that ran
		// first.
		this.recvBuffer = null;
		this.sendBuffer = null;
		return noti_listener;
	}

	/**
	 * sendObject returns ERR_NONE, ERR_SERIALIZATION or ERR_DISCONNECTED itself, and passes any
	 * negative writePacket result through unchanged.
	 */
	public static final int ERR_NONE = 0;
	public static final int ERR_SERIALIZATION = -1;
	public static final int ERR_NOROOM = -2;
	public static final int ERR_WOULDBLOCK = -3;
	public static final int ERR_OUTOFMEMORY = -4;
	public static final int ERR_DISCONNECTED = -5;

	/**
	 * Results of sendDataToSocketChannel: the whole queue was written, bytes were left over, or
	 * nothing was queued.
	 */
	public static final int SEND_ALL = 0;
	public static final int SEND_REMAIN_DATA = 1;
	public static final int SEND_NO_DATA = -1;

	public int sendDataToSocketChannel() throws IOException {
		// Flip switches to read mode over the queued bytes; every return path compacts back to
		// write mode.
		this.sendBuffer.flip();
		boolean send_ok = false;
		if (this.sendBuffer.hasRemaining() == false) {
			this.sendBuffer.compact();
			return SEND_NO_DATA;
		}
		while (this.sendBuffer.hasRemaining()) {
			int iret = this.socketChannel.write(this.sendBuffer);
			// A zero-byte write means the socket's own buffer is full, so the rest waits for a
			// later write event.
			if (iret == 0) {
				break;
			}
			send_ok = true;
		}

		if (send_ok) {
			lastActiveTimestamp = System.currentTimeMillis();
		}

		// Example: 100 bytes queued, the socket takes 60 and then 0; compact moves the other 40 to
		// the front, position becomes 40, and SEND_REMAIN_DATA is returned.
		this.sendBuffer.compact();
		currentSendBufferSize = this.sendBuffer.position();
		return this.sendBuffer.position() == 0 ? SEND_ALL : SEND_REMAIN_DATA;
	}

	public int sendObject(Object ojb) throws IOException {
		if (this.serialization == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("CID[").append(this.id).append("] sendObject '").append(ojb).append("' err:").append("ERR_SERIALIZATION").toString());
			}
			return ERR_SERIALIZATION;
		}
		// These checks run without sendLock, so a close can still land before the lock is taken;
		// the null-buffer check inside covers that.
		if (this.isConnected == false) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("CID[").append(this.id).append("] sendObject '").append(ojb).append("' err:").append("ERR_DISCONNECTED").toString());
			}
			return ERR_DISCONNECTED;
		}
		synchronized (sendLock) {
			// A close that came first leaves no buffer.
			if (sendBuffer == null) {
				return ERR_DISCONNECTED;
			}
			// writePacket appends behind any bytes still queued from earlier sends.
			int dataL = this.serialization.writePacket(ojb, sendBuffer);
			if (dataL < 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("CID[").append(this.id).append("] sendObject '").append(ojb).append("' err:").append(dataL).toString());
				}
				return dataL;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("CID[").append(this.id).append("] sendObject '").append(ojb).append("' size:").append(dataL).toString());
			}

			try {
				int ret = sendDataToSocketChannel();
				// Write interest stays on only while bytes remain, so the selector is not woken
				// again for an empty queue.
				if (ret == SEND_REMAIN_DATA) {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("CID[").append(this.id).append("] sendObject: wait next send").toString());
					}
					selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("CID[").append(this.id).append("] sendObject: send finish").toString());
					}
					selectionKey.interestOps(SelectionKey.OP_READ);
				}
			} catch (IOException ex) {
				// A closed channel, or a peer that closed it (such as a broken pipe).
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("CID[").append(this.id).append("] sendObject '").append(ojb).append("' err:").append("ERR_DISCONNECTED").append(" in sending").toString());
				}
				return ERR_DISCONNECTED;
			}

			return ERR_NONE;
		}
	}

	// throw IOException directly
	public Object[] handleRecvEvent() throws IOException {
		int iret;
		ArrayList<Object> objList = null;
		while (true) {
			// Reads until the socket has no more bytes (0) or the peer has closed (-1); each read
			// appends after the bytes left from an unfinished packet.
			iret = this.socketChannel.read(recvBuffer);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("CID[").append(this.id).append("] recv ").append(iret).append("/").append(recvBuffer.remaining()).toString());
			}
			if (iret <= 0) {
				break;
			}
			lastActiveTimestamp = System.currentTimeMillis();
			{
				recvBuffer.flip();
				int limit = recvBuffer.limit();
				int len_len, len_position, data_len;
				// Each packet is a length prefix of len_len bytes followed by data_len body bytes.
				// Example: 10 bytes buffered, prefix 2, body 5: bytes 0 to 7 make one packet and
				// the position moves to 7; the next prefix claims 2+5 bytes from 7, past the limit
				// of 10, so the loop stops and compact keeps the last 3 bytes.
				do {
					len_position = recvBuffer.position();
					len_len = serialization.peekPacketLengthLength(recvBuffer);
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("CID[").append(this.id).append("] serialization.peekPacketLengthLength ").append(len_len).toString());
					}
					// -1 marks a malformed prefix and aborts with SerializationError; any other
					// negative means more bytes are needed.
					if (len_len == -1) {
						throw new SerializationError();
					}
					if (len_len < 0 || len_position + len_len > limit) {
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder("CID[").append(this.id).append("] data not enough ").append(len_len).toString());
						}
						break;
					}
					data_len = serialization.peekPacketLength(recvBuffer);
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("CID[").append(this.id).append("] serialization.peekPacketLength ").append(data_len).toString());
					}
					// The body length follows the same rule: -1 aborts, and other negatives wait
					// for more bytes.
					if (data_len == -1) {
						throw new SerializationError();
					}
					if (data_len < 0 || (len_position + len_len + data_len) > limit) {
						break;
					}

					// Positions are set explicitly around readPacket, so the peeks and readPacket
					// may leave the position anywhere without shifting the next packet's start.
					recvBuffer.position(len_position + len_len);
					Object obj = serialization.readPacket(recvBuffer, data_len);
					recvBuffer.position(len_position + len_len + data_len);
					if (objList == null)
						objList = new ArrayList<Object>();
					objList.add(obj);
				} while (true);
				recvBuffer.compact();
				currentRecvBufferSize = recvBuffer.position();
			}
		}
		// The loop ends only with iret 0 or -1; -1 means the peer closed, so the connection is
		// closed and its listener told, while packets already decoded are still returned.
		if (iret != 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("CID[").append(this.id).append("] remote close").toString());
			}
			this.close();
		}
		// Returns null, not an empty array, when no whole packet arrived.
		if (objList == null) {
			return null;
		}
		return objList.toArray(ObjectHelper.EMPTY_OBJECTS);
	}

	// throw ex directly
	public void handleSendEvent() throws IOException {
		boolean bufferEmptyNotify = false;
		synchronized (sendLock) {
			int sendData = sendDataToSocketChannel();
			if (sendData == SEND_REMAIN_DATA) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("CID[").append(this.id).append("] wait next send").toString());
				}
				selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			} else {
				// SEND_NO_DATA also takes this branch, so a write event with an empty queue still
				// turns write interest off and fires the empty-buffer event.
				if (sendData == SEND_ALL) {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("CID[").append(this.id).append("] send finished").toString());
					}
				}
				selectionKey.interestOps(SelectionKey.OP_READ);
				bufferEmptyNotify = true;
			}
		}

		// Fired after this method's own hold of sendLock, though NIOClientHost dispatches the
		// event under sendLock. The attachment is null once close has run.
		if (bufferEmptyNotify && isConnected) {
			NIOConnection conn = (NIOConnection) selectionKey.attachment();
			if (conn != null) {
				// 6: send buffer empty
				conn.invokeEventListener(6);
			}
		}
	}

	public void invokeListener(Object obj) {
		if (listener != null) {
			listener.handleObject(this, obj);
		}
	}

	public boolean connect(Selector selector, InetSocketAddress remoteAddr, int timeOut, int defaultRecvSize, int defaultSendSize) throws IOException {
		// Opened through the selector's own provider, because a channel can only register with a
		// selector from the same provider.
		socketChannel = selector.provider().openSocketChannel();
		socketChannel.configureBlocking(false);
		// Registered attached and with no interest, so the selector reports nothing for the
		// channel until its connect is under way.
		SelectionKey key = socketChannel.register(selector, 0, this);

		this.init(socketChannel, key, defaultRecvSize, defaultSendSize);
		this.isConnected = false;
		this.lastActiveTimestamp = System.currentTimeMillis();
		// An immediate connect is reported to the listener by NIOClient.connect.
		if (socketChannel.connect(remoteAddr)) {
			this.isConnected = true;
		} else {
			// Pending connect: OP_CONNECT lets the selector report completion, with OP_READ set
			// together; an immediate connect sets no interest here.
			key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_CONNECT);
		}
		return this.isConnected;
	}

	/**
	 * Unlike invokeListener, this has no null check, so a listener must be set before any event is
	 * dispatched.
	 */
	public void invokeEventListener(int event) {
		this.listener.handleEvent(this, event);
	}

	@SuppressWarnings("unchecked")
	public <T> T getUserData() {
		return (T) userData;
	}

	public <T> void setUserData(T value) {
		this.userData = value;
	}

	public long getId() {
		return id;
	}

	/**
	 * Maps event codes 1 to 6 to their names; any other value gives "<Unknown Event>".
	 */
	public static String getEventName(int event) {
		switch (event) {
			case 1:
				return "EVENT_CONNECTED";
			case 3:
				return "EVENT_CONNECT_ERROR";
			case 4:
				return "EVENT_CONNECT_TIMEOUT";
			case 2:
				return "EVENT_DISCONNECTED";
			case 5:
				return "EVENT_TRANSFER_TIMEOUT";
			case 6:
				return "EVENT_SEND_BUFFER_EMPTY";
			default:
				return "<Unknown Event>";
		}
	}

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int connectionProtocolVersion;

	public int getConnectionProtocolVersion() {
		return connectionProtocolVersion;
	}

	public void setConnectionProtocolVersion(int ver) {
		connectionProtocolVersion = ver;
	}
}
