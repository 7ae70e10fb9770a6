package com.galrivio.bip.components.mqtt.client.exception;

/**
 * Thrown when a message to publish is empty. Unchecked, so it passes through callers that declare only IOException.
 */
public class EmptyMessegeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EmptyMessegeException(String message) {
        super(message);
    }
}
