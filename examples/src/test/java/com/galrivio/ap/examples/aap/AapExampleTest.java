/*
 * Boots the example application on a random port and connects a plain standard websocket client to
 * /aap/ws. It checks that a sent text comes back as the handler's answer. Payloads arrive on the
 * client's handler thread and go into a blocking queue. The test polls that queue with a timeout,
 * so a missing answer fails instead of hanging.
 */
package com.galrivio.ap.examples.aap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * A websocket client (from another origin) connects to the analytics endpoint and gets the
 * handler's answers.
 */
@SpringBootTest(classes = AapExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "spring.config.name=aap-example")
class AapExampleTest {

	@LocalServerPort
	int port;

	@Test
	void clientGetsAnswers() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
		// A foreign Origin header checks that the endpoint accepts handshakes from other origins.
		// If the handshake were refused, the get call would fail.
		headers.setOrigin("http://elsewhere.test");
		WebSocketSession session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession s, TextMessage m) {
				got.add(m.getPayload());
			}
		}, headers, URI.create("ws://127.0.0.1:" + port + "/aap/ws")).get(10, TimeUnit.SECONDS);
		session.sendMessage(new TextMessage("hello"));
		// Only this one session is open, so the count in the answer is 1.
		assertEquals("received 'hello' (1 client(s) connected)", got.poll(10, TimeUnit.SECONDS));
		session.close();
	}
}
