package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.exception.SessionMapNotInitiated;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.message.ApWebSocketMessage;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * The Class WSDataPublisherThread.
 */
public class WSDataPublisherThread implements Runnable {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(WSDataPublisherThread.class);

	/** The sessionMap. */
	private Map<String, SessionObject> sessionMap;

	/** The targetChannel. */
	private String targetChannel;

	/** The payloadResource. */
	private String payloadResource;

	/** The payload object. */
	private JsonNode jsonNode;

	/**
	 * @param targetChannel the targetChannel
	 * @param payloadResource the payloadResource
	 * @param jsonNode the jsonNode
	 * @param sessionMap the sessionMap
	 */
	public WSDataPublisherThread(String targetChannel, String payloadResource, JsonNode jsonNode, Map<String, SessionObject> sessionMap) {
		this.targetChannel = targetChannel;
		this.payloadResource = payloadResource;
		this.jsonNode = jsonNode;
		this.sessionMap = sessionMap;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The task runs via submit, so this exception is stored in the discarded Future and never
		// reaches the publishEntity caller.
		if (sessionMap == null) {
			LOGGER.error("session map is not initiated");
			throw new SessionMapNotInitiated("session map is not initiated");
		}
		for (SessionObject session : sessionMap.values()) {
			if (session.getSession().isOpen()) {
				// Channel names match case-insensitively here, unlike the case-sensitive pool
				// check at subscribe.
				for (String channel : session.getChannels()) {
					// sessions without a payload resource (e.g. after unsubscribe) receive nothing
					if (channel.equalsIgnoreCase(this.targetChannel) && session.getPayloadResource() != null
							&& (session.getPayloadResource().equals(this.payloadResource) 
							|| session.getPayloadResource().equals("all"))) {
						sendMessage(session.getSession());
					}
				}
				
			}
			
		}
	}

	/**
	 * Send message to client(online browser).
	 *
	 * @param session the session
	 */
	private void sendMessage(WebSocketSession session) {
		// The session can close between the check in run and this point, and even after this
		// check, so IOException is still handled below.
		if (session.isOpen()) {
			try {
				ApWebSocketMessage message = new ApWebSocketMessage();
				message.setChannel(targetChannel);
				message.setPayloadResource(payloadResource);
				// The data is stored as JSON text inside a string field, so clients must parse the
				// payload a second time.
				message.setPayload(jsonNode.toString());
				String wsMessage = new ObjectMapper().writeValueAsString(message);
				// Message send by WebSocket must be thread safe
				// You must synchronize on the session object and then call the
				// sendMessage method on the same session.
				synchronized (session) {
					session.sendMessage(new TextMessage(wsMessage));
					LOGGER.debug("send JSON Object entity to websocket.");
				}
			} catch (JsonProcessingException jpe) {
				LOGGER.error("exception when parsing web socket message to String format", jpe);
			} catch (IOException e) {
				LOGGER.error("Exception when sending JSON Object entity to websocket", e);
			} catch (Exception e) {
				LOGGER.error("Misc exception when publishing JSON Object entity to websocket", e);
			}

		}
	}

}
