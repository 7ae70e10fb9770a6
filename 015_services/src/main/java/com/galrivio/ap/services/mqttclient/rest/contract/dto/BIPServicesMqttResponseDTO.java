/*
 * Carries one answer back over MQTT: the request and deployment it answers, the client and server
 * that produced it, the request's endpoint, method and content type, and the body. It is a mutable
 * bean without checks. isResponseBodyCompressed sits next to the two body fields, but nothing here
 * keeps the three consistent, so whoever fills the object must set the flag and the matching field
 * together.
 */
package com.galrivio.ap.services.mqttclient.rest.contract.dto;

/**
 * The answer to a request received over MQTT, published on the response topic. The body is either
 * in responseBody or, gzip-compressed JSON, in compressedResponse.
 */
public class BIPServicesMqttResponseDTO {

    private String responseId;
    private String deploymentId;
    /**
     * Boxed, so it is null until set; compare it with Boolean.TRUE.equals rather than unboxing it.
     */
    private Boolean isRestResponse;
    private String mqttClientId;
    private String requestContentType;
    private String requestEndPoint;
    /**
     * Held as a String, unlike the RestRequestMethod enum of the request DTO, so any method name
     * fits here.
     */
    private String requestMethod;
    private String serverName;
    /**
     * Boxed, so null when unset; reading it through unboxing would fail with a
     * NullPointerException in that case.
     */
    private Boolean isResponseBodyCompressed;
    /**
     * The getter and setter pass the same array reference in and out, so changes made to the array
     * after setting it show through.
     */
    private byte[] compressedResponse;
    /**
     * Declared as Object, so its serialized form follows the runtime type of whatever was set.
     */
    private Object responseBody;

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public Boolean getIsRestResponse() {
        return isRestResponse;
    }

    public void setIsRestResponse(Boolean isRestResponse) {
        this.isRestResponse = isRestResponse;
    }

    public String getMqttClientId() {
        return mqttClientId;
    }

    public void setMqttClientId(String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    /**
     * JSON, or STREAM for the lines of an exported file.
     */
    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getRequestEndPoint() {
        return requestEndPoint;
    }

    public void setRequestEndPoint(String requestEndPoint) {
        this.requestEndPoint = requestEndPoint;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Boolean getIsResponseBodyCompressed() {
        return isResponseBodyCompressed;
    }

    public void setIsResponseBodyCompressed(Boolean isResponseBodyCompressed) {
        this.isResponseBodyCompressed = isResponseBodyCompressed;
    }

    public byte[] getCompressedResponse() {
        return compressedResponse;
    }

    public void setCompressedResponse(byte[] compressedResponse) {
        this.compressedResponse = compressedResponse;
    }

    public Object getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(Object responseBody) {
        this.responseBody = responseBody;
    }
}
