package com.galrivio.ap.components.connection.sopasair;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * Interface for making a connection to and from a SICK AIR compliant equipment
 */

public interface ISOPASAirClient {
    Logger getLogger();

    String getDeviceIP();

    String getDevicePort();

    String getDeviceUserName();

    String getDevicePassword();

    String getHttpScheme();

    String getSopasURL();

    String getDataURL();

    RestTemplate getRestTemplate();

    /**
     * used to get the token that must be used as part of an API request prior to authentication
     *
     * @return the response data returned from the device
     */
    default SOPASAirChallengeData getChallenge() {
        // The challenge request is a POST with no body. Only the nested challenge is returned; the
        // header and data of the wrapper are dropped.
        SOPASAirChallengeResponse challenge = getRestTemplate().postForObject(
                getHttpScheme() + "://" + getDeviceIP() + ":" + getDevicePort() + "/api/getChallenge", null,
                SOPASAirChallengeResponse.class);
        return challenge.getChallenge();
    }

    /**
     * used to calculate the hash value for the challenge
     *
     * @param challenge   the challenge itself
     * @param username    the username to use in the hashing
     * @param password    the password to use in the hashing
     * @param dataUrl     the URL to hashing
     * @param httpMethod  the http method used
     * @return the hash
     */
    default String getResponseHash(SOPASAirChallengeData challenge,
                                   String username, String password,
                                   String dataUrl, String httpMethod) {

        String nonce = challenge.getNonce();
        String realm = challenge.getRealm();

        // Digest-style response: HA1 = sha256(username:realm:password), HA2 = sha256(method:url),
        // result = sha256(HA1:nonce:HA2), all in lowercase hex. For example, user "u", realm "r"
        // and password "p" hash the string "u:r:p". The field order and the ':' separator must
        // match what the device computes, or the hash will not verify.
        String ha1 = DigestUtils.sha256Hex(String.join(":", username, realm, password));
        String ha2 = DigestUtils.sha256Hex(String.join(":", httpMethod, dataUrl));

        return DigestUtils.sha256Hex(String.join(":", ha1, nonce, ha2));
    }

    /**
     * used to make a generic request
     *
     * @param sopasUrl                  the url to use
     * @param responseType              the response type
     * @param request                   the request type
     * @param <T>                       the return type parameterized
     * @param <E>                       the response parameterized type
     * @param <F>                       the request parameterized type
     * @return the response object
     */
    default <T, E, F> T makeSOPASAirRequest(String sopasUrl,
                                            ParameterizedTypeReference<T> responseType,
                                            SOPASAirRequest<E, F> request) {
        // This always sends a POST to "/api/" plus sopasUrl, with the request object as the body.
        // The parameterized type lets generic response wrappers bind correctly.
        return getRestTemplate().exchange(
                getHttpScheme() + "://" + getDeviceIP() + ":" + getDevicePort() + "/api/" + sopasUrl,
                HttpMethod.POST,
                new HttpEntity(request),
                responseType).getBody();
    }
}
