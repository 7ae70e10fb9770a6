/*
 * Generic Jackson-mapped envelope holding a typed data payload and a response header; subclasses
 * add endpoint-specific fields, and JSON properties without a matching setter are ignored rather
 * than failing deserialization.
 */
package com.galrivio.ap.components.connection.sopasair;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Class to extend to define the data for a generic SOPAS response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SOPASAirResponse<T> {

    /**
     * Protected so subclasses can read it directly, as SOPASAirChallengeResponse does in its
     * toString.
     */
    protected T data;

    protected SOPASAirResponseHeader header;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public SOPASAirResponseHeader getHeader() {
        return header;
    }

    public void setHeader(SOPASAirResponseHeader header) {
        this.header = header;
    }

    @Override
    public String toString() {
        return "SOPASAirResponse [data=" + data + ", header=" + header + "]";
    }

}
