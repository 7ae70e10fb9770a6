package com.galrivio.bip.components.mqtt.client.exception;

/**
 * Thrown when a topic is empty. Unchecked, so it passes through callers that declare only IOException.
 */
public class EmptyTopicException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EmptyTopicException(String message) {
        super(message);
    }
}
