/*
 * Runnable that computes a boolean result while holding a shared lock, then wakes every thread
 * waiting on that lock, even when the work throws.
 */
package com.fenvalia.engine.util;

public abstract class SynchronizedTask implements Runnable {

	private final Object mLock;

	private boolean mSuccess = false;

	public SynchronizedTask(Object lock) {
		mLock = lock;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	@Override
	public final void run() {
		synchronized (mLock) {
			try {
				mSuccess = runWithResult();
			} finally {
				mLock.notifyAll();
			}
		}
	}

	public abstract boolean runWithResult();
	
}
