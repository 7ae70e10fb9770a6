/*
 * Holds the six reconnect settings for one WebSocket client. The constructor sets them once, and
 * they are only read afterward through getters, since there are no setters.
 */
package com.galrivio.ap.components.webservice.websocket.client.model;

public class WebSocketClientInfo {

	/**
	 * These initial values are never seen, because the only constructor assigns all six fields.
	 */
	private String  channel             = null;
	private String  endPoint            = null;
	private String  event               = null;
	private String  payloadResource     = null;
	/**
	 * Not checked here, so zero or negative values reach the reconnect call as given.
	 */
	private int     retryInterval       = 0;
	private boolean keepConnectionAlive = true;

	/**
	 * The event is stored as given. keepConnectionAlive decides
	 * whether an abnormal close reconnects, and retryInterval is passed unchanged to the reconnect
	 * call.
	 */
	public WebSocketClientInfo(String channel, String endPoint, String event, String payloadResource, int retryInterval,	boolean keepConnectionAlive) {
		super();
		this.channel             = channel;
		this.endPoint            = endPoint;
		this.event               = event;
		this.payloadResource     = payloadResource;
		this.retryInterval       = retryInterval;
		this.keepConnectionAlive = keepConnectionAlive;
	}

	public String getChannel() {
		return channel;
	}


	public String getEndPoint() {
		return endPoint;
	}


	public String getEvent() {
		return event;
	}


	public String getPayloadResource() {
		return payloadResource;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public boolean isKeepConnectionAlive() {
		return keepConnectionAlive;
	}
}
