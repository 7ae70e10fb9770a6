/*
 * Builds six Mockito websocket sessions, each with one channel, a payload resource and an open
 * flag. It runs one WSDataPublisherThread and checks which sessions received a message. It then
 * checks how message types map to channels, and that an unknown type and its resource are added to
 * the channel and resource pools. The helper fills the shared sessions map in the order the
 * sessions are created.
 */
package com.galrivio.ap.dataacquisitionandcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util.ChannelAndPayloadResourcePool;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util.WSDataPublisher;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util.WSDataPublisherThread;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Published data reaches open sessions whose channel matches (any case) and whose payload
 * resource is the published one or "all"; message types map to their channels.
 */
class WSDataPublisherMatchingTest {

	private final Map<String, SessionObject> sessions = new LinkedHashMap<>();

	/**
	 * Each key is the map size before insertion, so the sessions get the keys "0", "1" and so on
	 * in creation order, and no session overwrites another.
	 */
	private WebSocketSession session(String channel, String payloadResource, boolean open) {
		WebSocketSession ws = mock(WebSocketSession.class);
		when(ws.isOpen()).thenReturn(open);
		SessionObject so = new SessionObject();
		so.setSession(ws);
		so.setChannels(new CopyOnWriteArraySet<>(java.util.List.of(channel)));
		so.setPayloadResource(payloadResource);
		sessions.put(String.valueOf(sessions.size()), so);
		return ws;
	}

	@Test
	void deliversByChannelAndPayloadResource() throws Exception {
		WebSocketSession all = session("OBJECT_DATA_TYPE", "all", true);
		WebSocketSession sameDevice = session("object_data_type", "SYS1", true);
		WebSocketSession otherDevice = session("OBJECT_DATA_TYPE", "SYS2", true);
		WebSocketSession otherChannel = session("HEARTBEAT_DATA_TYPE", "all", true);
		WebSocketSession unsubscribed = session("OBJECT_DATA_TYPE", null, true);
		WebSocketSession closed = session("OBJECT_DATA_TYPE", "all", false);

		// run() is called directly rather than start(), so all sends finish on the test thread
		// before the verifications.
		new WSDataPublisherThread("OBJECT_DATA_TYPE", "SYS1", new ObjectMapper().readTree("{\"a\":1}"), sessions).run();

		// The expected text has event null, the published channel and resource, and the payload as
		// a JSON string with its quotes escaped; the match works because TextMessage compares by
		// payload.
		verify(all).sendMessage(new TextMessage(
				"{\"event\":null,\"channel\":\"OBJECT_DATA_TYPE\",\"payloadResource\":\"SYS1\",\"payload\":\"{\\\"a\\\":1}\"}"));
		// "object_data_type" matches "OBJECT_DATA_TYPE" regardless of case, and "SYS1" equals the
		// published resource, so this session gets exactly one send.
		verify(sameDevice, times(1)).sendMessage(any());
		// Each of these sessions fails one condition: another resource, another channel, a null
		// resource, or a closed session.
		for (WebSocketSession none : new WebSocketSession[] { otherDevice, otherChannel, unsubscribed, closed }) {
			verify(none, never()).sendMessage(any());
		}

		// Known types map to their channels regardless of case; the unknown "alarms" comes back
		// unchanged, and together with "SYS3" it is added to the pools, as the assertions that
		// follow check.
		assertEquals("OBJECT_DATA_TYPE", WSDataPublisher.validateDataType("ObjectData", "SYS1"));
		assertEquals("HEARTBEAT_DATA_TYPE", WSDataPublisher.validateDataType("heartbeatdata", "SYS1"));
		assertEquals("alarms", WSDataPublisher.validateDataType("alarms", "SYS3"));
		assertTrue(ChannelAndPayloadResourcePool.getChannelPool().contains("alarms"));
		assertTrue(ChannelAndPayloadResourcePool.getPayloadResourcePool().contains("SYS3"));
	}
}
