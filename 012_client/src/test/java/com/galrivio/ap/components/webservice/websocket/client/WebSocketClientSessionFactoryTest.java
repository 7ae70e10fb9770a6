/*
 * Boots a Spring server on a random port whose SockJS endpoint at /ws records each text it gets in
 * a shared queue and answers with the session id, then drives clients from
 * WebSocketClientSessionFactory.Builder against it. Messages flow both ways through blocking
 * queues, and the tests poll with timeouts because delivery is asynchronous. Failure cases use a
 * path with no handler (/none) or a plain JDK HttpServer that never finishes the SockJS handshake.
 * The last test runs the persistent client on its own thread and interrupts it while it waits
 * between attempts.
 */
package com.galrivio.ap.components.webservice.websocket.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.galrivio.ap.components.webservice.websocket.client.api.WebSocketClientSessionFactory;
import com.galrivio.ap.components.webservice.websocket.client.core.APPersistantWebsocketClientThread;
import com.galrivio.ap.components.webservice.websocket.client.core.APSockJSWebSocketClient;
import com.galrivio.ap.components.webservice.websocket.client.core.APWebSocketClient;
import com.galrivio.ap.components.webservice.websocket.client.exception.HandshakeException;
import com.galrivio.ap.components.webservice.websocket.client.exception.InsufficientParameterException;
import com.galrivio.ap.components.webservice.websocket.client.exception.TransportException;
import com.galrivio.ap.components.webservice.websocket.client.handler.AbstractWebSocketClientHandler;
import com.galrivio.ap.components.webservice.websocket.client.model.TransportType;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientType;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * The client connects to a SockJS endpoint, sends its SUBSCRIBE message as ChannelMessage JSON
 * and hands the server's messages to the caller's handler; a handshake that never completes fails
 * within seconds, and a retrying client stops when interrupted.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, classes = WebSocketClientSessionFactoryTest.Server.class)
class WebSocketClientSessionFactoryTest {

	/**
	 * Static because the server handler is built inside the Spring context while the test methods
	 * read from it; it holds each text the server received, in order of arrival.
	 */
	static final BlockingQueue<String> SERVER_GOT = new LinkedBlockingQueue<>();

	@Configuration
	@EnableAutoConfiguration
	@EnableWebSocket
	static class Server implements WebSocketConfigurer {
		/**
		 * Only /ws is registered, with SockJS enabled so /ws/info and the SockJS transports are
		 * served; any other path, like /none below, makes the handshake fail.
		 */
		@Override
		public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
			registry.addHandler(new TextWebSocketHandler() {
				@Override
				protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
					SERVER_GOT.add(message.getPayload());
					// The reply includes the server session id, which changes on each run, so the
					// client test checks only the "data for " prefix.
					session.sendMessage(new TextMessage("data for " + session.getId()));
				}
			}, "/ws").withSockJS();
		}
	}

	/**
	 * Client-side handler whose connect and error callbacks do nothing; only incoming text is
	 * kept, in got, for the test to poll.
	 */
	static class Handler extends AbstractWebSocketClientHandler {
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

	@Test
	void subscribesAndReceives() throws Exception {
		Handler handler = new Handler();
		// The builder takes channel, payload resource, endpoint and handler, and
		// getWebSocketClient(SOCKJS) connects; the server then receives the SUBSCRIBE message,
		// which the next line waits up to ten seconds for.
		APWebSocketClient<?> client = new WebSocketClientSessionFactory.Builder().channel("objectdata")
				.payloadResource("all").endPoint("http://127.0.0.1:" + port + "/ws").handler(handler).build()
				.getWebSocketClient(WebSocketClientType.SOCKJS);

		// The expected JSON fixes the field order payloadResource, channel, event, payload, and
		// shows that a null payload is written as null rather than left out.
		assertEquals("{\"payloadResource\":\"all\",\"channel\":\"objectdata\",\"event\":\"SUBSCRIBE\",\"payload\":null}",
				SERVER_GOT.poll(10, TimeUnit.SECONDS));
		assertEquals(true, handler.got.poll(10, TimeUnit.SECONDS).startsWith("data for "));
		client.close();
		client.stop();
	}

	@Test
	void refusesBadParametersAndFailedHandshakes() {
		// Fails in the constructor, before any connection is tried.
		assertThrows(TransportException.class,
				() -> new APSockJSWebSocketClient(null, TransportType.JETTY_WEBSOCKET_CLIENT));
		// Building without a channel succeeds; the InsufficientParameterException comes only from
		// getWebSocketClient.
		WebSocketClientSessionFactory noChannel = new WebSocketClientSessionFactory.Builder().payloadResource("all")
				.endPoint("http://127.0.0.1:" + port + "/ws").handler(new Handler()).build();
		assertThrows(InsufficientParameterException.class, () -> noChannel.getWebSocketClient(WebSocketClientType.SOCKJS));
		// The server has no handler at /none, so the handshake is refused and reported as
		// HandshakeException.
		WebSocketClientSessionFactory wrongPath = new WebSocketClientSessionFactory.Builder().channel("c").payloadResource("all")
				.endPoint("http://127.0.0.1:" + port + "/none").handler(new Handler()).build();
		assertThrows(HandshakeException.class, () -> wrongPath.getWebSocketClient(WebSocketClientType.SOCKJS));
	}

	@Test
	void handshakeThatNeverCompletesFailsWithinSeconds() throws Exception {
		// The server answers the SockJS info request (XHR only) and leaves every other request open.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/ws/info")) {
				// The info answer says websocket is false, so the client has to fall back to an
				// HTTP transport, whose request then hangs.
				byte[] info = "{\"entropy\":1,\"origins\":[\"*:*\"],\"cookie_needed\":false,\"websocket\":false}"
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, info.length);
				exchange.getResponseBody().write(info);
				exchange.close();
			}
		});
		server.start();
		try {
			WebSocketClientSessionFactory hanging = new WebSocketClientSessionFactory.Builder().channel("c")
					.payloadResource("all").endPoint("http://127.0.0.1:" + server.getAddress().getPort() + "/ws")
					.handler(new Handler()).build();
			// The call runs on another thread and the test fails after 20 seconds, so a client
			// without its own handshake timeout fails the test instead of blocking it.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(HandshakeException.class,
					() -> hanging.getWebSocketClient(WebSocketClientType.SOCKJS)));
		} finally {
			// A delay of 0 stops at once, without waiting for the exchanges the handler left open.
			server.stop(0);
		}
	}

	@Test
	void persistentClientStopsRetryingWhenInterrupted() throws Exception {
		// Points at /none, where every connection attempt fails, so the thread keeps retrying.
		APPersistantWebsocketClientThread retrying = new APPersistantWebsocketClientThread("c",
				"http://127.0.0.1:" + port + "/none", null, "all", new Handler(), 1);
		Thread thread = new Thread(retrying);
		// A daemon thread cannot keep the JVM alive if it ignores the interrupt.
		thread.setDaemon(true);
		thread.start();
		// Waits until the thread sleeps between attempts, so the interrupt lands during that wait
		// and not during a connection attempt.
		while (thread.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		thread.interrupt();
		// Waits at most five seconds; a dead thread and a null client show that the interrupt
		// ended the retries without leaving a connection.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNull(retrying.getWsClient());
	}
}
