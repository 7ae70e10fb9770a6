/*
 * Carries the body of a challenge request, read by ISOPASAirClient.getChallenge through its own
 * challenge property rather than the inherited data field; unknown JSON properties are skipped
 * during mapping.
 */
package com.galrivio.ap.components.connection.sopasair;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SOPASAirChallengeResponse extends SOPASAirResponse<SOPASAirChallengeData> {

    /**
     * Filled by Jackson from the JSON "challenge" property through the setter, and null when the
     * response has none.
     */
    private SOPASAirChallengeData challenge;

    public SOPASAirChallengeData getChallenge() {
        return challenge;
    }

    public void setChallenge(SOPASAirChallengeData challenge) {
        this.challenge = challenge;
    }

    @Override
    public String toString() {
        return "SOPASAirChallengeResponse [challenge=" + challenge + ", data=" + data + ", header=" + header + "]";
    }

}
