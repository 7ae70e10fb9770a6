/*
 * Boots a Spring app with EnableAPWebSocketServer whose configurer registers a SockJS endpoint at
 * /ws, open to any origin, with one echo handler. Each test connects a Spring SockJsClient, once
 * over a websocket transport and once over the XHR transport, and checks three things: the echo
 * comes back, the injected session map holds the connection keyed by its session id with no
 * channels yet, and the entry disappears when the session closes.
 */
package com.galrivio.ap.components.webservice.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.webservice.websocket.server.annotation.EnableAPWebSocketServer;
import com.galrivio.ap.components.webservice.websocket.server.config.IAPWebSocketServerConfigurer;
import com.galrivio.ap.components.webservice.websocket.server.config.IAPWebSocketServerRegistry;
import com.galrivio.ap.components.webservice.websocket.server.handler.AbstractTextMessageHandler;
import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketType;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.sockjs.client.RestTemplateXhrTransport;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * The configurer's SockJS endpoint is registered; a connection (over websocket or the XHR
 * fallback) enters the session map, its text reaches the handler, and closing removes it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, classes = WebSocketServerRegistrationTest.App.class)
class WebSocketServerRegistrationTest {

	@Configuration
	@EnableAutoConfiguration
	@EnableAPWebSocketServer
	static class App implements IAPWebSocketServerConfigurer {
		/**
		 * Calling echoHandler() from configure goes through the Configuration proxy, so the
		 * registry gets the context's single EchoHandler bean.
		 */
		@Bean
		EchoHandler echoHandler() {
			return new EchoHandler();
		}

		@Override
		public void configure(IAPWebSocketServerRegistry registry) {
			// The allowed origin "*" lets the test client connect without sending a matching
			// Origin header.
			registry.setWebSocketType(WebSocketType.SOCKJS).setEndPoint("/ws").setAllowedOrigins(List.of("*"))
					.addHandler(echoHandler());
		}
	}

	static class EchoHandler extends AbstractTextMessageHandler {
		@Override
		public void handleTextMessage(WebSocketSession session, TextMessage message) {
			try {
				session.sendMessage(new TextMessage("echo:" + message.getPayload()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@LocalServerPort
	int port;

	/**
	 * The map the server fills with one SessionObject per open connection, keyed by session id.
	 */
	@Autowired
	ConcurrentMap<String, SessionObject> webSocketSessionMap;

	/**
	 * JUnit creates a new test instance per test by default, so each test starts with an empty
	 * queue.
	 */
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	/** Starts the client and connects it to the endpoint; what the server sends goes to received. */
	WebSocketSession connect(SockJsClient client) throws Exception {
		// The client must be started before the handshake; the handshake future below is awaited
		// at most ten seconds.
		client.start();
		return client.doHandshake(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession s, TextMessage m) {
				received.add(m.getPayload());
			}
		}, new WebSocketHttpHeaders(), java.net.URI.create("http://127.0.0.1:" + port + "/ws")).get(10, TimeUnit.SECONDS);
	}

	@Test
	void sockJsSessionIsTrackedAndAnswered() throws Exception {
		SockJsClient client = new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient())));
		WebSocketSession session = connect(client);

		session.sendMessage(new TextMessage("hi"));
		assertEquals("echo:hi", received.poll(10, TimeUnit.SECONDS));
		// Exactly one entry, since this is the only connection open.
		assertEquals(1, webSocketSessionMap.size());
		SessionObject so = webSocketSessionMap.values().iterator().next();
		// A session that has sent no SUBSCRIBE has an empty channel set, not null.
		assertTrue(so.getChannels().isEmpty());

		session.close();
		// The server removes the entry after the close reaches it, so the map is polled every 50
		// ms for up to five seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!webSocketSessionMap.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(webSocketSessionMap.isEmpty());
		client.stop();
	}

	@Test
	void sockJsXhrSessionIsTrackedAndAnswered() throws Exception {
		// With only the XHR transport, SockJS has to use its HTTP fallback.
		SockJsClient client = new SockJsClient(List.of(new RestTemplateXhrTransport()));
		WebSocketSession session = connect(client);

		session.sendMessage(new TextMessage("hi"));
		assertEquals("echo:hi", received.poll(10, TimeUnit.SECONDS));
		// The client's SockJS session id is the server's.
		SessionObject so = webSocketSessionMap.get(session.getId());
		assertTrue(so.getChannels().isEmpty());

		// An HTTP session learns of a client going away only later; the server closes it here.
		so.getSession().close();
		// Checked at once, without polling: closing on the server side has already removed the
		// entry.
		assertFalse(webSocketSessionMap.containsKey(session.getId()));
		client.stop();
	}
}
