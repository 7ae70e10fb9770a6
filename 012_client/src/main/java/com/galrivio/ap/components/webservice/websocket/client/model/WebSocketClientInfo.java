package com.galrivio.ap.components.webservice.websocket.client.model;

public class WebSocketClientInfo {

	private String  channel             = null;
	private String  endPoint            = null;
	private String  event               = null;
	private String  payloadResource     = null;
	private int     retryIntervel       = 0;
	private boolean keepConnectionAlive = true;

	/**
	 * The resource argument is stored and returned as the event. keepConnectionAlive decides
	 * whether an abnormal close reconnects, and retryIntervel is passed unchanged to the reconnect
	 * call.
	 */
	public WebSocketClientInfo(String channel, String endPoint, String resource, String payloadResource, int retryIntervel,	boolean keepConnectionAlive) {
		super();
		this.channel             = channel;
		this.endPoint            = endPoint;
		this.event               = resource;
		this.payloadResource     = payloadResource;
		this.retryIntervel       = retryIntervel;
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

	public int getRetryIntervel() {
		return retryIntervel;
	}

	public boolean isKeepConnectionAlive() {
		return keepConnectionAlive;
	}
}
