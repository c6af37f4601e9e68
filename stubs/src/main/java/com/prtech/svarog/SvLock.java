/*
 * Stand-in for the svarog framework's SvLock (com.prtech.svarog), written from its callers in
 * prinolin: one re-entrant lock per key, counted per thread.
 */
package com.prtech.svarog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class SvLock {
	private static final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

	public static ReentrantLock getLock(String key, boolean wait) {
		ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
		if (wait)
			lock.lock();
		else if (!lock.tryLock())
			return null;
		return lock;
	}

	/**
	 * Releases one hold of the current thread; a lock it does not hold is left alone.
	 */
	public static void releaseLock(String key) {
		ReentrantLock lock = locks.get(key);
		if (lock != null && lock.isHeldByCurrentThread())
			lock.unlock();
	}
}
