/*
 * Answers each websocket text message on the same session with its payload and the size of the
 * inherited sessionMap. For example, "hello" with one entry gives "received 'hello' (1 client(s)
 * connected)".
 */
package com.galrivio.ap.examples.aap;

import com.galrivio.ap.components.webservice.websocket.server.handler.AbstractTextMessageHandler;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Answers each text message with what it received and how many clients are connected.
 */
@Component
public class AnswerHandler extends AbstractTextMessageHandler {

	@Override
	public void handleTextMessage(WebSocketSession session, TextMessage message) {
		String answer = "received '" + message.getPayload() + "' (" + sessionMap.size() + " client(s) connected)";
		try {
			// Locking the session means two threads answering it never send at once; a failed send
			// is only logged.
			synchronized (session) {
				session.sendMessage(new TextMessage(answer));
			}
		} catch (IOException e) {
			LOG.error("Could not answer session {}", session.getId(), e);
		}
	}
}
