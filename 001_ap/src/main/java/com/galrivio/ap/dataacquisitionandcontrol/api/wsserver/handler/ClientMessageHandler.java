/*
 * Parses each text frame from a client as JSON into an ApWebSocketMessage and dispatches on its
 * lowercased event: subscribe, unsubscribe, or a reply carrying the channel pool or
 * payload-resource pool. Subscriptions live in the sessionMap entry keyed by session id, whose
 * channel set gains or loses a channel and whose single payload resource is replaced or cleared.
 * Replies are serialized and sent while holding the session's monitor, the same lock the publisher
 * threads take before sending. Failures are logged and never rethrown to the caller.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.webservice.websocket.server.handler.AbstractTextMessageHandler;
import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.WSServerConstants;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.message.ApWebSocketMessage;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util.ChannelAndPayloadResourcePool;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * The Class ClientMessageHandler which handles client events (all the events
 * which send by client side).
 */
@Component
public class ClientMessageHandler extends AbstractTextMessageHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galrivio.ap.components.webservice.websocket.server.handler.AbstractTextMessageHandler
	 * #handleTextMessage (org.springframework.web.socket.WebSocketSession,
	 * org.springframework.web.socket.TextMessage)
	 */
	@Override
	public void handleTextMessage(WebSocketSession session, TextMessage message) {
		// This catch-all covers invalid JSON, a missing event (toLowerCase on null throws), a
		// failed cast and JSONException from the pool replies; the client receives no error reply
		// in any of these cases.
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			ApWebSocketMessage wsMessage = objectMapper.readValue(message.getPayload(),
					ApWebSocketMessage.class);
			// Lowercasing makes the match case-insensitive, so "getChannelPool" reaches the
			// "getchannelpool" case.
			String eventType = wsMessage.getEvent().toLowerCase();
			switch (eventType) {
			case "subscribe":
				subscribe(session, wsMessage);
				break;
			case "unsubscribe":
				unsubscribe(session, wsMessage);
				break;
			case "getchannelpool":
				getChannelPool(session, wsMessage);
				break;
			case "getpayloadresourcepool":
				getPayloadResourcePool(session, wsMessage);
				break;
			default:
				LOG.error("Unsupported client event. Message: " + message.toString());
				break;
			}
		} catch (Exception e) {
			LOG.error(
					"Error occured in parsing client event. Message: " + message.toString() + ". Exception trace - " + e);
		}

	}


	/**
	 * Processes the getPayloadResourcePool event and send the payloadResource
	 * pool to the specific client.
	 *
	 * @param session
	 *            the session
	 * @param wsMessage
	 *            the ApWebSocketMessage
	 * @throws JSONException
	 *             the JSON exception
	 */
	private void getPayloadResourcePool(WebSocketSession session, ApWebSocketMessage wsMessage) throws JSONException {
		ApWebSocketMessage systemPoolMessage = new ApWebSocketMessage();
		// The reply echoes the event exactly as the client sent it, original casing included.
		systemPoolMessage.setEvent(wsMessage.getEvent());
		// The pool set becomes a JSON array under this key, and the payload is a string, so the
		// outgoing message carries the pool JSON as escaped text inside it.
		JSONObject payloadResourcePool = new JSONObject().put("payloadresource pool",
				ChannelAndPayloadResourcePool.getPayloadResourcePool());
		systemPoolMessage.setPayload(payloadResourcePool.toString());
		try {
			String message = new ObjectMapper().writeValueAsString(systemPoolMessage);
			// Concurrent sendMessage calls on one session are not allowed, so every sender locks
			// the session object first.
			synchronized (session) {
				session.sendMessage(new TextMessage(message));
				LOG.info("send system pool message to session-" + session.getId());
			}
		} catch (JsonProcessingException jpe) {
			LOG.error("Error occured in parsing system pool information", jpe);
		} catch (IOException e) {
			LOG.error("Error occured in sending system pool information", e);
		}
	}

	/**
	 * Processes the getChannelPool event and send the channel pool to the
	 * specific client.
	 *
	 * @param session
	 *            the session
	 * @param wsMessage
	 *            the ApWebSocketMessage
	 * @throws JSONException
	 *             the JSON exception
	 */
	private void getChannelPool(WebSocketSession session, ApWebSocketMessage wsMessage) throws JSONException {
		ApWebSocketMessage channelPoolMessage = new ApWebSocketMessage();
		channelPoolMessage.setEvent(wsMessage.getEvent());
		JSONObject channelPool = new JSONObject().put("channel pool", ChannelAndPayloadResourcePool.getChannelPool());
		channelPoolMessage.setPayload(channelPool.toString());

		try {
			String message = new ObjectMapper().writeValueAsString(channelPoolMessage);
			synchronized (session) {
				session.sendMessage(new TextMessage(message));
				LOG.info("send channel pool message to session-" + session.getId());
			}
		} catch (JsonProcessingException jpe) {
			LOG.error("Error occured in parsing channel pool information", jpe);
		} catch (IOException e) {
			LOG.error("Error occured in sending channel pool information", e);
		}

	}

	/**
	 * Subscribe.
	 *
	 * @param session
	 *            the session
	 * @param wsMessage
	 *            the ApWebSocketMessage
	 */
	private void subscribe(WebSocketSession session, ApWebSocketMessage wsMessage) {
		String payloadResource = wsMessage.getPayloadResource();
		String channel = wsMessage.getChannel();

		// The channel pool also grows when the publisher validates a new data type, so a channel
		// becomes subscribable once data of that type has been published. An unknown or missing
		// channel closes the whole session rather than just rejecting the request.
		if (!ChannelAndPayloadResourcePool.getChannelPool().contains(channel)) {
			try {
				// A failure to close is ignored; the error is logged either way.
				session.close(CloseStatus.NORMAL.withReason(channel + " Channel not available."));
			} catch (IOException e) {
			}
			LOG.error("the channel not available to subscribe");
			return;
		} else {
			if (sessionMap.containsKey(session.getId())) {
				// The larger text size limit is applied again on every subscribe.
				session.setTextMessageSizeLimit(WSServerConstants.WS_MESSAGE_SIZE_LIMIT);
				@SuppressWarnings("unchecked")
				CopyOnWriteArraySet<String> channels = (CopyOnWriteArraySet<String>) sessionMap.get(session.getId())
						.getChannels();
				channels.add(wsMessage.getChannel());
				// A session holds one payload resource for all its channels, so a later subscribe
				// overwrites it: subscribing DATA with "pump" and then MEDIA with "all" leaves
				// "all" applying to both channels.
				sessionMap.get(session.getId()).setPayloadResource(payloadResource);
				LOG.info("Subscription added to channel-" + wsMessage.getChannel() + ", payload resource-"
						+ wsMessage.getPayloadResource() + " for session-" + session.getId());
			} else {
				LOG.error("WebSocket session already disconnected. " + session.getId());
			}

		}

	}

	/**
	 * Unsubscribe.
	 *
	 * @param session
	 *            the session
	 * @param wsMessage
	 *            the ApWebSocketMessage
	 */
	private void unsubscribe(WebSocketSession session, ApWebSocketMessage wsMessage) {
		if (sessionMap.containsKey(session.getId())) {
			@SuppressWarnings("unchecked")
			CopyOnWriteArraySet<String> channels = (CopyOnWriteArraySet<String>) sessionMap.get(session.getId())
					.getChannels();
			channels.remove(wsMessage.getChannel());
			// This clears the payload resource even if other channels stay subscribed, so the
			// publisher sends nothing to this session until a new subscribe sets a resource again.
			sessionMap.get(session.getId()).setPayloadResource(null);
			LOG.info("Unsubscribed from channel-" + wsMessage.getChannel() + " for session-" + session.getId());
		} else {
			LOG.error("WebSocket session already disconnected. " + session.getId());
		}

	}

}
