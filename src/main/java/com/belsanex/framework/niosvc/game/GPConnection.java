package com.belsanex.framework.niosvc.game;

/**
 * A connection of the game protocol, as IGPEventListener and IPacketSerialization name it.
 */
public class GPConnection {
}
