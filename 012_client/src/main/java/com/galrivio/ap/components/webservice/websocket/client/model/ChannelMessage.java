package com.galrivio.ap.components.webservice.websocket.client.model;

/**
 * The message a client sends to the server: the event (for example SUBSCRIBE), the channel and
 * payload resource it is about, and an optional payload.
 */
public class ChannelMessage {

	private String payloadResource;
	private String channel;
	private String event;
	private Object payload;

	public String getPayloadResource() {
		return payloadResource;
	}

	public void setPayloadResource(String payloadResource) {
		this.payloadResource = payloadResource;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}
}
