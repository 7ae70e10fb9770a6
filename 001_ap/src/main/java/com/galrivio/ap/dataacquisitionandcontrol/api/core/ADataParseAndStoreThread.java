/*
 * Base for worker runnables that keep taking objects from the shared incoming data queue, pass
 * each one to the subclass's processIncomingDataObject, and time the call against a configured
 * warning limit. The object being handled sits in a field only for one pass of the loop.
 * Subclasses can count named events in the shared debug counters map through logDacqStatistics.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core;

import com.galrivio.ap.components.connection.incoming.queue.DebugCounters;
import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.properties.PropertyLoader;
import com.galrivio.ap.dataacquisitionandcontrol.api.parser.IDataParser;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container build a new instance on each request, so each worker has its
 * own current-object field.
 */
@Component
@Scope("prototype")
public abstract class ADataParseAndStoreThread implements Runnable {

	private IncomingDataObject incomingDataObject;
	private IDataParser dataParser;

	private static final Logger LOGGER = LoggerFactory.getLogger(ADataParseAndStoreThread.class);
	private static final Logger DACQ_STATS_LOGGER = LoggerFactory.getLogger("DacqStatsLogger");
	
	
	public ADataParseAndStoreThread(IDataParser dataParser) {
		this.incomingDataObject = null;
		this.dataParser = dataParser; 
	
	}

	public ADataParseAndStoreThread(IncomingDataObject incomingDataObject, IDataParser dataParser) {
		
		this.incomingDataObject = incomingDataObject;
		this.dataParser = dataParser;
	}

	private IncomingDataObject getIncomingDataObject() {
		return this.incomingDataObject;
	}

	protected IDataParser getDataParser() {
		return this.dataParser;
	}

	@Override
	public final void run() {
		Thread.currentThread().setName(Thread.currentThread().getName() + "-BIP-DataParseAndStoreThread");
		// The loop has no exit. An interrupt during dequeue is logged, and the next dequeue
		// follows.
		while (true) {
			boolean processData = false;
			try {
				this.incomingDataObject = IncomingDataQueueClass.dequeue();
				processData = (this.incomingDataObject != null);

			} catch (InterruptedException e) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Interrupt exception encountered: {}",
							getIncomingDataObject() != null ? getIncomingDataObject().getDataString() : "NULL",
							e.getMessage());
			
				processData = false;
			}

			if (processData) {
				DebugCounters.incrementDequeueCount();
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Processing incoming object ");
				// do the hard work
				final Instant profilingStart = Instant.now();
				processIncomingDataObject(getIncomingDataObject());
				Duration profilingDuration = Duration.between(profilingStart, Instant.now());

				// Example: with a limit of 500 and a call taking 750 ms, the warning is logged; a
				// call of exactly 500 ms is not.
				if (LOGGER.isWarnEnabled())
					if (profilingDuration
							.toMillis() > PropertyLoader.getDataAcquisitionAndControlProperties().getaDataParseAndStoreThreadLogWarningLimit())
						LOGGER.warn(
								"It took {} ms to process incoming message. If this log-line appears persistantly back-to-bak, it could result in entire DACQ slow down",
								profilingDuration.toMillis());

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("It took {} ms to process incoming message {} ", profilingDuration.toMillis(),
							getIncomingDataObject().toString());

				// Cleared so that an interrupt on the next dequeue logs NULL rather than the
				// previous object.
				incomingDataObject = null;
			}
		}
	}

	public abstract void processIncomingDataObject(IncomingDataObject object);

	/// Counts occurrences of the given key in the DACQ statistics map
	 protected void logDacqStatistics(String key) {
		 // Counting happens only while the statistics logger has INFO enabled. merge puts an
		 // absent key at 1 and otherwise adds 1.
		 if(DACQ_STATS_LOGGER.isInfoEnabled()) {
		 DebugCounters.getCountsMap().merge(key, 1L, Long::sum);
		 }
	}
}
