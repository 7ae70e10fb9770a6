package com.galrivio.bip.components.mqtt.client.constant;

/**
 * MQTT quality of service levels: at most once, at least once, exactly once.
 */
public enum QualityOfService {

    ZERO(0), ONE(1), TWO(2);

    private final int value;

    QualityOfService(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
