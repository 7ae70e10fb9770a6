package com.galrivio.ap.examples.wsclient;

import com.galrivio.ap.components.webservice.websocket.client.api.WebSocketClientSessionFactory;
import com.galrivio.ap.components.webservice.websocket.client.handler.AbstractWebSocketClientHandler;
import com.galrivio.ap.components.webservice.websocket.client.model.WebSocketClientType;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Connects to a SockJS websocket endpoint, subscribes to a channel and prints every message that
 * arrives, until the process is stopped.
 * Arguments: endpoint URL, channel, payload resource (default "all").
 */
public class WebSocketClientExample {

	public static void main(String[] args) throws InterruptedException {
		String endPoint = args.length > 0 ? args[0] : "http://127.0.0.1:8080/dacq/ws";
		String channel = args.length > 1 ? args[1] : "OBJECT_DATA_TYPE";
		String payloadResource = args.length > 2 ? args[2] : "all";

		new WebSocketClientSessionFactory.Builder().endPoint(endPoint).channel(channel).payloadResource(payloadResource)
				.handler(new PrintingHandler()).build().getWebSocketClient(WebSocketClientType.SOCKJS);
		System.out.println("Subscribed to " + channel + " (" + payloadResource + ") at " + endPoint);
		Thread.currentThread().join();
	}

	/** The caller's part: what to do with each message. */
	static class PrintingHandler extends AbstractWebSocketClientHandler {

		@Override
		public void afterConnectionEstablished(WebSocketSession session) {
			System.out.println("Connected: " + session.getId());
		}

		@Override
		protected void handleTextMessage(WebSocketSession session, TextMessage message) {
			System.out.println(message.getPayload());
		}

		@Override
		public void handleTransportError(WebSocketSession session, Throwable exception) {
			System.out.println("Transport error: " + exception);
		}
	}
}
