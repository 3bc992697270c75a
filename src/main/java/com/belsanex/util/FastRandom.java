package com.belsanex.util;

/**
 * A small unsynchronized xorshift generator, for random bytes where java.util.Random's locking is
 * not wanted. Not for cryptographic use.
 */
public class FastRandom {
	private int seed;

	public FastRandom() {
		this(System.nanoTime());
	}

	public FastRandom(long seed) {
		this.seed = (int)(seed ^ (seed >>> 32));
		if (this.seed == 0)
			this.seed = 0x9E3779B9;
	}

	public int nextInt() {
		int x = seed;
		x ^= x << 13;
		x ^= x >>> 17;
		x ^= x << 5;
		seed = x;
		return x;
	}
}
