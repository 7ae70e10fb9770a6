package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Class ChannelAndPayloadResourcePool which contains the known channels and payload resources,
 * like data channel, media channel etc. Each data channel can carry various payload resources.
 */
public class ChannelAndPayloadResourcePool {

	/** The channelPool. */
	private static Set<String> channelPool = new CopyOnWriteArraySet<>();

	/**  The payloadResourcePool. */
	private static Set<String> payloadResourcePool = new CopyOnWriteArraySet<>();

	static {
		// Every DataType name is a channel, so the enum decides what can be subscribed before any
		// data is published.
		for (DataType channel : DataType.values()) {
			channelPool.add(channel.toString());
		}
		// "all" is the wildcard resource: a session holding it receives every payload resource on
		// its channels.
		payloadResourcePool.add("all");
	}

	/**
	 * Instantiates a new channel and payload resource pool.
	 */
	private ChannelAndPayloadResourcePool() {

	}

	/**
	 * Gets the channel pool.
	 *
	 * @return the channel pool
	 */
	public static Set<String> getChannelPool() {
		// This is the live shared set, and WSDataPublisher adds to it at runtime.
		return channelPool;
	}

	/**
	 * Gets the payload resource pool.
	 *
	 * @return the payload resource pool
	 */
	public static Set<String> getPayloadResourcePool() {
		return payloadResourcePool;
	}

}
