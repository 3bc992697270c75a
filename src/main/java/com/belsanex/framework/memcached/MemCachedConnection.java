package com.belsanex.framework.memcached;

import com.whalin.MemCached.MemCachedClient;

/**
 * Client for the pool registered under a connector id, as set up by MemCachedConnector.
 */
public class MemCachedConnection extends MemCachedClient{

	public MemCachedConnection(String connectorId) {
		super(connectorId, true);		
	}

	public MemCachedConnection(MemCachedConnector connector)
	{
		super(connector.getId(), true);				
	}		
}
