package com.galrivio.ap.components.connection.incoming.queue;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DebugCounters {
	
	/**
	 * Set once, when the class is loaded, in seconds since the epoch.
	 */
	private static long uptimeSince = Instant.now().getEpochSecond();
	private static long enqueueCount = 0;
	private static long dequeueCount = 0;
	private static Map<String, Long> countsmap = new ConcurrentHashMap<>();
											
	
	//private constructor to hide the implicitely created one.
	private DebugCounters(){}
	
	public static final long getEnqueueCount() {
		return enqueueCount;
	}
	
	public static final long getDequeueCount() {
		return dequeueCount;
	}
	
	public static final void incrementDequeueCount() {
		dequeueCount++;
	}
	
	public static final void incrementEnqueueCount() {
		enqueueCount++;
	}
	
	/**
	 * Returns the shared live map itself, so changes made by any caller are seen by all.
	 */
	public static final Map<String, Long> getCountsMap(){
		return countsmap;
	}
	
	public static final long getUptimeSince() {
		return uptimeSince;
	}
}
