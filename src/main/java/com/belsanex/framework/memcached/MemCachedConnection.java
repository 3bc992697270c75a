package com.belsanex.framework.memcached;

import com.belsanex.framework.memcached.driver.danga.memcached.MemCachedClient;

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
