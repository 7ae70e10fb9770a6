package com.galrivio.ap.components.loginmodule.settings.response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Builds the common response body of the login module: data, message and status.
 */
@Component
public class ApLoginDefaultResponseAttributes {

    public Map<String, Object> getResponseAttributes(Object data, String message, HttpStatus status) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("data", data);
        response.put("message", message);
        response.put("status", status.value());
        return response;
    }
}
