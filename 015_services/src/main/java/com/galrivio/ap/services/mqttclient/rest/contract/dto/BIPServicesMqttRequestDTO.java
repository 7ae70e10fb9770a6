/*
 * Holds one request taken from an MQTT message: its id, the deployments it targets, the method,
 * endpoint path, query parameters and body, and two flags. It is a plain mutable bean with no
 * checks of its own; every field starts as null except requestForCompressResponse, which starts as
 * false.
 */
package com.galrivio.ap.services.mqttclient.rest.contract.dto;

import com.galrivio.ap.services.mqttclient.rest.contract.constants.RestRequestMethod;

import java.util.Map;
import java.util.Set;

/**
 * A REST request sent over MQTT on the request topic, for the deployments it names or, when it
 * names none, for all of them.
 */
public class BIPServicesMqttRequestDTO {

    private String requestId;
    /**
     * A Set, so a deployment named twice is held only once.
     */
    private Set<String> requestDeploymentId;
    private RestRequestMethod requestMethod;
    private String restRequestEndPoint;
    /**
     * Maps each parameter name to a single value, so a repeated parameter can keep only one of its
     * values.
     */
    private Map<String, String> requestParamMap;
    /**
     * Declared as Object, so its runtime type depends on how the message was decoded.
     */
    private Object requestBody;
    /**
     * Boxed, unlike the flag below: it stays null when the message leaves it out, so readers must
     * allow for null, for example with Boolean.TRUE.equals.
     */
    private Boolean isRestRequest;
    /**
     * Primitive, so a message without it reads as false; MqttClientBipService.checkForCompression
     * only logs this flag.
     */
    private boolean requestForCompressResponse;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Set<String> getRequestDeploymentId() {
        return requestDeploymentId;
    }

    public void setRequestDeploymentId(Set<String> requestDeploymentId) {
        this.requestDeploymentId = requestDeploymentId;
    }

    public RestRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(RestRequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Path below the REST API URL, e.g. /api/v1/mqtt/config.
     */
    public String getRestRequestEndPoint() {
        return restRequestEndPoint;
    }

    public void setRestRequestEndPoint(String restRequestEndPoint) {
        this.restRequestEndPoint = restRequestEndPoint;
    }

    public Map<String, String> getRequestParamMap() {
        return requestParamMap;
    }

    public void setRequestParamMap(Map<String, String> requestParamMap) {
        this.requestParamMap = requestParamMap;
    }

    public Object getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(Object requestBody) {
        this.requestBody = requestBody;
    }

    public Boolean getIsRestRequest() {
        return isRestRequest;
    }

    public void setIsRestRequest(Boolean isRestRequest) {
        this.isRestRequest = isRestRequest;
    }

    public boolean isRequestForCompressResponse() {
        return requestForCompressResponse;
    }

    public void setRequestForCompressResponse(boolean requestForCompressResponse) {
        this.requestForCompressResponse = requestForCompressResponse;
    }
}
