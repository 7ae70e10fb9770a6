/*
 * End-to-end test of the data acquisition example. It starts the application with a free TCP
 * listener port and subscribes SockJS clients per channel. SVP messages are then fed in through
 * the simulator CLI and through HTTP posts, and the test asserts which collectors receive them.
 * The static block sets system properties when the class is initialised, before the Spring context
 * is created, so the application sees them.
 */
package com.galrivio.ap.examples.dacq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.webservice.websocket.client.api.WebSocketClientSessionFactory;
import com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient;
import com.galrivio.ap.components.webservice.websocket.client.handler.AbstractWebSocketClientHandler;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientType;
import com.galrivio.ap.tools.svpprotocolsimulator.SosaBatchClient;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * The example as a user runs it: SVP messages sent by the simulator over TCP and posted over HTTP
 * reach a websocket client subscribed to their channel; the websocket protocol events; the
 * statistics log.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = DacqExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "spring.config.name=dacq-example")
class DacqExampleTest {

	/**
	 * A port the OS reported free, handed to the application's TCP listener through
	 * tcp.server.ports.
	 */
	static final int TCP_PORT = freePort();

	static {
		System.setProperty("tcp.server.ports", String.valueOf(TCP_PORT));
		// A short statistics interval, so the DacqStatsLogger lines asserted at the end appear
		// during the test.
		System.setProperty("dataacqandctrl.log.health.statistics.frequency", "300");
	}

	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ignores connection and transport events and keeps only text payloads, in arrival order.
	 */
	static class Collector extends AbstractWebSocketClientHandler {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();

		@Override
		public void afterConnectionEstablished(WebSocketSession session) {
		}

		@Override
		protected void handleTextMessage(WebSocketSession session, TextMessage message) {
			got.add(message.getPayload());
		}

		@Override
		public void handleTransportError(WebSocketSession session, Throwable exception) {
		}
	}

	@LocalServerPort
	int port;

	@Autowired
	TestRestTemplate rest;

	private APWebSocketClient<?> subscribe(Collector handler, String channel, String payloadResource) throws Exception {
		APWebSocketClient<?> client = new WebSocketClientSessionFactory.Builder().channel(channel)
				.payloadResource(payloadResource).endPoint("http://127.0.0.1:" + port + "/dacq/ws").handler(handler)
				.build().getWebSocketClient(WebSocketClientType.SOCKJS);
		// The pool request is a round trip: its reply shows the subscription is live before data
		// is sent. Consuming the reply here means later polls see only data.
		client.sendMessage("getpayloadresourcepool", null);
		assertTrue(handler.got.poll(10, TimeUnit.SECONDS).contains("payloadresource pool"));
		return client;
	}

	private String post(String path, String xml) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_XML);
		return rest.postForObject(path, new HttpEntity<>(xml, headers), String.class);
	}

	@Test
	void tcpAndHttpInputReachSubscribers(CapturedOutput output) throws Exception {
		Collector objects = new Collector();
		APWebSocketClient<?> client = subscribe(objects, "OBJECT_DATA_TYPE", "all");
		Collector heartbeats = new Collector();
		subscribe(heartbeats, "HEARTBEAT_DATA_TYPE", "SYS7");

		// The TCP listener may not accept yet, so it is probed up to 100 times, 100 ms apart
		// (about 10 s), before the simulator sends.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", TCP_PORT)) {
				break;
			} catch (Exception listenerNotUpYet) {
				Thread.sleep(100);
			}
		}
		// /TUNNEL SYS7 renames the device in each message of the data file. That is why both
		// objects carry payloadResource SYS7 and the heartbeat reaches the SYS7 subscriber.
		SosaBatchClient.main(new String[] { "data/svp-messages.txt", "/IP", "127.0.0.1", "/PORT",
				String.valueOf(TCP_PORT), "/TUNNEL", "SYS7" });
		for (String oi : new String[] { "000001", "000002" }) {
			String msg = objects.got.poll(10, TimeUnit.SECONDS);
			// The published entity is JSON nested as a string inside the frame, hence the escaped
			// quotes in the oi check.
			assertTrue(msg.startsWith("{\"event\":null,\"channel\":\"OBJECT_DATA_TYPE\",\"payloadResource\":\"SYS7\""), msg);
			assertTrue(msg.contains("\\\"oi\\\":\\\"" + oi + "\\\""), msg);
		}
		assertTrue(heartbeats.got.poll(10, TimeUnit.SECONDS).contains("\\\"state\\\":\\\"running\\\""));

		String xml = "<objectdata><devicename>WEB1</devicename><tokenid>W:1</tokenid></objectdata>";
		assertEquals("Object Queued", post("/svp/data-input", xml));
		// The plain and the versioned data-input paths both queue the object, so two WEB1 messages
		// reach the "all" subscriber.
		assertEquals("Object Queued", post("/svp/2.1/data-input", xml));
		for (int i = 0; i < 2; i++) {
			assertTrue(objects.got.poll(10, TimeUnit.SECONDS).contains("\"payloadResource\":\"WEB1\""));
		}
		// Neither post is a heartbeat, so the heartbeat channel must stay silent for 300 ms.
		assertNull(heartbeats.got.poll(300, TimeUnit.MILLISECONDS));

		// After unsubscribe, the channel pool reply is the last message this client gets; the next
		// post must not arrive within one second.
		client.sendMessage("unsubscribe", null);
		client.sendMessage("getchannelpool", null);
		assertTrue(objects.got.poll(10, TimeUnit.SECONDS).contains("channel pool"));
		post("/svp/data-input", xml);
		assertNull(objects.got.poll(1, TimeUnit.SECONDS));

		// Shows that the statistics logger ran with the short frequency set in the static block.
		assertTrue(output.getOut().contains("DacqStatsLogger"));
		assertTrue(output.getOut().contains("ENQ = "));
	}

	@Test
	void unknownChannelClosesTheSession() throws Exception {
		APWebSocketClient<?> client = new WebSocketClientSessionFactory.Builder().channel("NO_SUCH_CHANNEL")
				.payloadResource("all").endPoint("http://127.0.0.1:" + port + "/dacq/ws").handler(new Collector())
				.build().getWebSocketClient(WebSocketClientType.SOCKJS);
		// Waits up to 50 times 100 ms for the server to close a session subscribed to a channel it
		// does not know.
		for (int i = 0; i < 50 && client.isOpen(); i++) {
			Thread.sleep(100);
		}
		assertFalse(client.isOpen());
	}
}
