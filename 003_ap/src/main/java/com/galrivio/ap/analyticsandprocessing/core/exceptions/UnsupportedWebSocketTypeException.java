package com.galrivio.ap.analyticsandprocessing.core.exceptions;

/**
 * This custom runtime exception will be thrown when an unsupported WebSocket type is found in the configuration file
 *
 */
public class UnsupportedWebSocketTypeException extends RuntimeException{

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; thrown from configure when the configured type matches neither RAW nor SOCKJS.
     */
    public UnsupportedWebSocketTypeException(String message){
        super(message);
    }
}
