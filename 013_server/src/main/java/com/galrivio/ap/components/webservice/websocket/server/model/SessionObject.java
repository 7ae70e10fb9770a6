package com.galrivio.ap.components.webservice.websocket.server.model;

import java.util.Map;
import java.util.Set;

import org.springframework.web.socket.WebSocketSession;

/**
 * One open websocket connection in the session map: the session, the channels it subscribed to,
 * its settings, and the payload resource it wants to receive.
 */
public class SessionObject {

	private WebSocketSession session;
	private Set<String> channels;
	private Map<String, Object> settings;
	private String payloadResource;

	public WebSocketSession getSession() {
		return session;
	}

	public void setSession(WebSocketSession session) {
		this.session = session;
	}

	public Set<String> getChannels() {
		return channels;
	}

	public void setChannels(Set<String> channels) {
		this.channels = channels;
	}

	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}

	public String getPayloadResource() {
		return payloadResource;
	}

	public void setPayloadResource(String payloadResource) {
		this.payloadResource = payloadResource;
	}
}
