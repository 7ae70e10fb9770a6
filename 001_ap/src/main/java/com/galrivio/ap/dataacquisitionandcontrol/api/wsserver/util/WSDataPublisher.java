package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.properties.PropertyLoader;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * The Class WSDataPublisher which provides publish function for web socket data.
 */
public class WSDataPublisher {

	/** The threadFactoryForWebsocketDataPublisher. */
	private static BasicThreadFactory threadFactoryForWebsocketDataPublisher = new BasicThreadFactory.Builder()
			.namingPattern("WebSocketDataPublisherThreadPool-Thread-%d").build();
	
	/**  The wsDataPublishThreadPool. */
	private static ExecutorService wsDataPublishThreadPool = Executors.newFixedThreadPool(
			PropertyLoader.getDataAcquisitionAndControlProperties().getMaxThreadPoolSizeForwsPublisher(),
			threadFactoryForWebsocketDataPublisher);

	/**
	 * Instantiates a new WSDataPublisher.
	 */
	private WSDataPublisher() {

	}

	/**
	 * Preprocessing of dataType. 
	 *
	 * @param dataType the dataType
	 * @return the String
	 */
	private static String checkDataType(String dataType) {
		// Maps two aliases to enum names, so "ObjectData" becomes "OBJECT_DATA_TYPE". Any other
		// value passes through unchanged, and a null dataType throws NullPointerException.
		if (dataType.equalsIgnoreCase("objectdata")) {
			return DataType.OBJECT_DATA_TYPE.name();
		} else if (dataType.equalsIgnoreCase("heartbeatdata")) {
			return DataType.HEARTBEAT_DATA_TYPE.name();
		} else {
			return dataType;
		}
	}
	
	

	/**
	 * Publish the JsonNode entity to WebSocket
	 *
	 * @param data        the data which publish to WebSocket
	 * @param dataType        the specific dataType of data
	 * @param payloadResource the payloadResource for this specific data. A WebSocket
	 *                        can publish a lot of equipment's time-series data every
	 *                        second, for browsers, they maybe just interested in a
	 *                        part of these data. So if we specify payloadResource,
	 *                        WebSocket will just publish specific resource's data
	 *                        to the clients.
	 * @param sessionMap the session map which contains all the active sessionObject and its information.
	 */
	public static final void publishEntity(JsonNode data, String dataType, String payloadResource,
			Map<String, SessionObject> sessionMap) {

		// Pool registration runs on the caller's thread before submit, so the channel accepts
		// subscriptions as soon as this returns, even before delivery finishes.
		String updatedDataType = validateDataType(dataType, payloadResource);
		// The pool size is fixed from properties, and extra tasks wait in the queue. With more
		// than one thread, two publishes may reach clients in either order.
		wsDataPublishThreadPool
				.submit(new WSDataPublisherThread(updatedDataType, payloadResource, data, sessionMap));

	}

	/**
	 * Validate whether the dataType and payloadResource are valid and
	 * then add them to systemChannelPool and payloadResourcePool.
	 *
	 * @param dataType the dataType
	 * @param payloadResource the payloadResource
	 * @return the string
	 */
	public static final String validateDataType(String dataType, String payloadResource) {
		String updatedDataType = checkDataType(dataType);
		// New payload resources and channels are added permanently; nothing here removes them, so
		// both pools only grow.
		if (!ChannelAndPayloadResourcePool.getPayloadResourcePool().contains(payloadResource)) {
			ChannelAndPayloadResourcePool.getPayloadResourcePool().add(payloadResource);
		}
		if (!ChannelAndPayloadResourcePool.getChannelPool().contains(updatedDataType)) {
			ChannelAndPayloadResourcePool.getChannelPool().add(updatedDataType);
		}
		return updatedDataType;
	}

}
