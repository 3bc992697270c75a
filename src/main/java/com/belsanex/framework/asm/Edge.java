package com.belsanex.framework.asm;

/**
 * An edge in the control flow graph of a method body. See {@link Label Label}.
 */
class Edge {

	/**
	 * Denotes a normal CFG edge. See {@link #info info}.
	 */
	static final int NORMAL = 0;

	/**
	 * Denotes a CFG edge corresponding to an exception handler. See
	 * {@link #info info}.
	 */
	static final int EXCEPTION = Integer.MAX_VALUE;

	/**
	 * Information about this control flow graph edge, e.g. its kind
	 * (NORMAL or EXCEPTION).
	 */
	int info;

	/**
	 * The successor block of the basic block from which this edge originates.
	 */
	Label successor;

	/**
	 * The next edge in the list of successors of the originating basic block.
	 */
	Edge next;
}
