package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A websocket message in both directions: a client's event (subscribe, unsubscribe,
 * getchannelpool, getpayloadresourcepool) with its channel and payload resource, and the
 * server's reply or published data, whose payload is JSON text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApWebSocketMessage {

	private String event;
	private String channel;
	private String payloadResource;
	private String payload;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getPayloadResource() {
		return payloadResource;
	}

	public void setPayloadResource(String payloadResource) {
		this.payloadResource = payloadResource;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
