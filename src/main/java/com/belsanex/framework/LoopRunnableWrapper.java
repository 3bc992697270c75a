package com.belsanex.framework;

/**
 * A plain Runnable as an ILoopRunnable, with nothing to dispose.
 */
public class LoopRunnableWrapper implements ILoopRunnable {
	private Runnable runnable;

	public LoopRunnableWrapper(Runnable runnable) {
		this.runnable = runnable;
	}

	public void run() {
		runnable.run();
	}

	public void dispose() {
	}
}
