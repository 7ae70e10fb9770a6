package com.galrivio.ap.components.connection.incoming.queue;

import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;

public class IncomingDataQueueClass {
	
	/**
	 * One process-wide queue. LinkedTransferQueue is unbounded, so offer never blocks and always
	 * succeeds.
	 */
	private static TransferQueue<IncomingDataObject> incomingDataQueue = new LinkedTransferQueue<>();

	// private constructor, we only need static methods.
	private IncomingDataQueueClass() {
	}

	/**
	 * Enqueues an {@link IncomingDataObject} into the queue
	 * @param incoming
	 * @return {@code true} on success and {@code false} on failure.
	 */
	public static final boolean enqueue(final IncomingDataObject incoming) {
		// The enqueue counter moves only when the offer is accepted.
		if (incomingDataQueue.offer(incoming)) {
			DebugCounters.incrementEnqueueCount();
			return true;
		}
		return false;

	}

	public static final IncomingDataObject dequeue() throws InterruptedException {
		// Blocks until an element arrives or the thread is interrupted.
		return incomingDataQueue.take();
	
	}
	
	public static final IncomingDataObject dequeue(final int timeout, final TimeUnit unit) throws InterruptedException {
		// Returns null if nothing arrives before the timeout expires.
		return incomingDataQueue.poll(timeout, unit);
	
	}

	public static final int queueSize() {
		// For LinkedTransferQueue this walks the queue, so its cost grows with the backlog.
		return incomingDataQueue.size();
	}

	public static final boolean isQueueEmpty() {
		return incomingDataQueue.isEmpty();
	}
	
	/**
	 * This method returns an unsigned integer as to how much space is left in the queue before it actually becomes full.
	 * @return the remaining capacity of the incomingDataQueue
	 */
	public static final int queueCapacity() {
		// The queue is unbounded, so this is always Integer.MAX_VALUE.
		return incomingDataQueue.remainingCapacity();
	}
}
