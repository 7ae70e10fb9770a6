package com.galrivio.ap.components.connection.sig200R;

import com.galrivio.ap.components.connection.sopasair.ISOPASAirClient;
import com.galrivio.ap.components.connection.sopasair.SOPASAirChallengeData;
import com.galrivio.ap.components.connection.sopasair.SOPASAirRequest;
import com.galrivio.ap.components.connection.sopasair.SOPASAirResponse;
import com.galrivio.ap.components.connection.utils.IPoller;

import org.json.JSONObject;
import org.springframework.core.ParameterizedTypeReference;

/**
 * The basic API of a SIG200 device.
 * 
 */
public interface ISIG200Client extends ISOPASAirClient {

	public String getLogicEditorRestOutUrl();

	/**
	 * Read process data on an IO-Link port of the SIG200 device.
	 * 
	 * @param port
	 * @param fromLogicEditor
	 *            use the Logic Editor REST interface instead of SOPAS Air
	 * @return content of the process data, or the response header message if
	 *         the device did not answer with "Ok".
	 */
	default public String readProcessData(final int port, final boolean fromLogicEditor) {

		// using the rest interface in cases of LogicEditor connection
		if (fromLogicEditor) {
			// Example: port 2 posts the body {"data":{"Offset":2}}, and the raw response body is
			// returned without any status check.
			final JSONObject body = new JSONObject().put("data", new JSONObject().put("Offset", port));
			return getRestTemplate().postForEntity(
					getHttpScheme() + "://" + getDeviceIP() + ":" + getDevicePort() + getLogicEditorRestOutUrl(),
					body.toString(), String.class).getBody();
		} else { // sopas fallback
			// A fresh challenge is fetched on every call; its nonce, opaque and realm travel with
			// the hash computed from it.
			final SOPASAirChallengeData challenge = this.getChallenge();
			final SIG200RequestHeader requestHeader = new SIG200RequestHeader();
			requestHeader.setNonce(challenge.getNonce());
			requestHeader.setOpaque(challenge.getOpaque());
			requestHeader.setRealm(challenge.getRealm());
			// The hash is built for method "POST" on getSopasURL(), the same URL the request below
			// is sent to.
			requestHeader.setResponse(this.getResponseHash(challenge, this.getDeviceUserName(),
					this.getDevicePassword(), this.getSopasURL(), "POST"));

			final SIG200PDIRequestData data = new SIG200PDIRequestData();
			data.setIsPost(true);
			data.setUrl(this.getDataURL());
			// The device request travels as a JSON string; port 1 gives
			// {"header":{"portNumber":1},"data":{"processData":"in"}}.
			data.setContent("{\"header\":{\"portNumber\":" + port + "},\"data\":{\"processData\":\"in\"}}");

			final SOPASAirRequest<SIG200RequestHeader, SIG200PDIRequestData> request = new SOPASAirRequest<>();
			request.setHeader(requestHeader);
			request.setData(data);

			final SOPASAirResponse<SIG200PDIResponseData> response = this.makeSOPASAirRequest(this.getSopasURL(),
					(new ParameterizedTypeReference<SOPASAirResponse<SIG200PDIResponseData>>() {
					}), request);

			this.getLogger().debug("ProcessData: {}", response);
			// This is a substring match: any message containing "Ok" yields the content, otherwise
			// the message itself is returned, so callers get a String either way.
			return response.getHeader().getMessage().contains("Ok") ? response.getData().getContent()
					: response.getHeader().getMessage();
		}
	}

	/**
	 * Creates poller to query periodically process data from SIG200.
	 * 
	 * @param port                 Port number of SIG200 device the request is made for.
	 * @param fromLogicEditor      Boolean determining if request is made from logic editor.
	 * @param delayBetweenRequests Delay between requests [ms].
	 * @return Configured SIG200-poller.
	 */
	default public IPoller createDevicePoller(final int port, final boolean fromLogicEditor,
			final int delayBetweenRequests) {
		return new Sig200Poller(this, port, fromLogicEditor, delayBetweenRequests);
	}

}
