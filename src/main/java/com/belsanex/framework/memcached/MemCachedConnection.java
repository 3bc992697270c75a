package com.belsanex.framework.memcached;

import com.schooner.MemCached.SchoonerSockIOPool;
import com.whalin.MemCached.MemCachedClient;

/**
 * Client for the pool registered under a connector id, as set up by MemCachedConnector.
 */
public class MemCachedConnection extends MemCachedClient{

	public MemCachedConnection(String connectorId) {
		super(connectorId, isTcp(connectorId), isTcp(connectorId));
	}

	public MemCachedConnection(MemCachedConnector connector)
	{
		this(connector.getId());
	}		

	/**
	 * The binary protocol runs over TCP only; a pool set up for UDP takes the text protocol.
	 */
	private static boolean isTcp(String connectorId) {
		return SchoonerSockIOPool.getInstance(connectorId).isTcp();
	}
}
