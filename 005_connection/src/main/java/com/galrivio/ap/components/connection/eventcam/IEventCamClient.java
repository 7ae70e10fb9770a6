/*
 * Sends an event-camera trigger through the SOPAS Air client. It fetches a challenge and fills a
 * header with the challenge values, the device user and a response hash, then posts that header to
 * the data URL.
 */
package com.galrivio.ap.components.connection.eventcam;

import com.galrivio.ap.components.connection.sopasair.ISOPASAirClient;
import com.galrivio.ap.components.connection.sopasair.SOPASAirChallengeData;
import com.galrivio.ap.components.connection.sopasair.SOPASAirRequest;
import com.galrivio.ap.components.connection.sopasair.SOPASAirResponse;

import org.springframework.core.ParameterizedTypeReference;

public interface IEventCamClient extends ISOPASAirClient{

	/**
	 * Assume that the body is always non-existent because this is a request.
	 */
	public default Boolean triggerEventCam() {
		// The challenge comes first because its nonce, opaque and realm go into the header and
		// also feed the response hash.
		final SOPASAirChallengeData challenge = getChallenge();
		final EventCamTriggerData header = new EventCamTriggerData();
		header.setNonce(challenge.getNonce());
		header.setOpaque(challenge.getOpaque());
		header.setRealm(challenge.getRealm());
		header.setResponse(getResponseHash(challenge, getDeviceUserName(), getDevicePassword(), getDataURL(), "POST"));
		header.setUser(getDeviceUserName());
		
		SOPASAirRequest<EventCamTriggerData, Object> request = new SOPASAirRequest<>();
		request.setHeader(header);
		
		// The request carries only the header, with no body, and the response body is read as a
		// String.
		final SOPASAirResponse<String> response = makeSOPASAirRequest(getDataURL(), new ParameterizedTypeReference<SOPASAirResponse<String>>() {}, request);
		this.getLogger().debug("Trigger Response: {}", response);
		// Success depends only on whether the response header's message contains Ok.
		return response.getHeader().getMessage().contains("Ok");
	}

}
