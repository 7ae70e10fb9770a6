/*
 * Holds process-wide debug figures for the incoming data queue. Enqueue and dequeue totals sit in
 * atomic longs, so concurrent threads can raise them without locks. A shared map holds named
 * counts, and the epoch second taken when the class loads marks the start of uptime.
 */
package com.galrivio.ap.components.connection.incoming.queue;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DebugCounters {
	
	/**
	 * Set once, when the class is first loaded, in seconds since the epoch.
	 */
	private static long uptimeSince = Instant.now().getEpochSecond();
	private static final AtomicLong enqueueCount = new AtomicLong();
	private static final AtomicLong dequeueCount = new AtomicLong();
	private static Map<String, Long> countsMap = new ConcurrentHashMap<>();
											
	
	//private constructor to hide the implicitely created one.
	private DebugCounters(){}
	
	public static final long getEnqueueCount() {
		return enqueueCount.get();
	}
	
	public static final long getDequeueCount() {
		return dequeueCount.get();
	}
	
	public static final void incrementDequeueCount() {
		dequeueCount.incrementAndGet();
	}
	
	public static final void incrementEnqueueCount() {
		enqueueCount.incrementAndGet();
	}
	
	/**
	 * Returns the live shared map itself, so callers update it directly, and its concurrent type
	 * keeps per-key writes from different threads consistent.
	 */
	public static final Map<String, Long> getCountsMap(){
		return countsMap;
	}
	
	public static final long getUptimeSince() {
		return uptimeSince;
	}
}
