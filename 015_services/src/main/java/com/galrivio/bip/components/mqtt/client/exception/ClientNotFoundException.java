package com.galrivio.bip.components.mqtt.client.exception;

/**
 * Thrown when no broker client is there to use. Unchecked, so it passes through callers that declare only IOException.
 */
public class ClientNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientNotFoundException(String message) {
        super(message);
    }
}
