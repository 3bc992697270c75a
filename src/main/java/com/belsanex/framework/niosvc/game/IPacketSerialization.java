/*
 * Packet codec for GPConnection: it peeks a packet's length in a buffer, decodes a packet of a
 * given length, and encodes an object to bytes.
 */
package com.belsanex.framework.niosvc.game;

import java.nio.ByteBuffer;

public interface IPacketSerialization {
	public static int ERR_BAD_PACKET = -1;
	public static int ERR_REQUIRE_MORE = -2;

	public int peekPacketLength(ByteBuffer buffer);

	public Object readPacket(GPConnection conn, ByteBuffer buffer, int packetLength);

	public byte[] writePacket(GPConnection conn, Object value);
}
