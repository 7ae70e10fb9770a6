/*
 * Wraps an event-camera trigger header for JSON binding, and unknown JSON fields are ignored
 * instead of failing deserialization.
 */
package com.galrivio.ap.components.connection.eventcam;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)

public class EventCamTriggerRequest {
	private EventCamTriggerData header;

	public EventCamTriggerData getHeader() {
		return header;
	}

	public void setHeader(EventCamTriggerData header) {
		this.header = header;
	}

	@Override
	public String toString() {
		return "EventCamTriggerRequest [header=" + header + "]";
	}
	
	
	
	
}
