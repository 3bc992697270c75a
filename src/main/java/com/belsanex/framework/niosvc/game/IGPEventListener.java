/*
 * Callback for GPConnection: handlePacket receives each decoded packet, and handleEvent receives
 * an integer event code such as the seven declared here.
 */
package com.belsanex.framework.niosvc.game;

public interface IGPEventListener {

	public static final int EVENT_CONNECTED = 1;
	public static final int EVENT_DISCONNECTED = 2;
	public static final int EVENT_TIMEOUT_ERROR = 3;
	public static final int EVENT_RECV_ERROR = 4;
	public static final int EVENT_SEND_ERROR = 5;
	public static final int EVENT_PACKET_ERROR = 6;
	public static final int EVENT_SEND_REQUEST = 7;

	public void handlePacket(GPConnection conn, Object packet);

	public void handleEvent(GPConnection conn, int event);
}
