/*
 * Exercises MqttClientBipService directly, without a Spring context: setUp injects the service's
 * private properties and env fields by reflection, and each test then calls the service. One test
 * needs a live broker on the local port. It connects, subscribes, publishes, waits for its own
 * message to come back, then closes. The other two need no network: one checks the guard
 * exceptions of publish and subscribe, the other the URL check and the broker-host extraction.
 */
package com.galrivio.ap.services.mqttclient.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.galrivio.ap.services.mqttclient.configuration.BipMqttClient;
import com.galrivio.ap.services.mqttclient.configuration.BipServicesMqttClientCallback;
import com.galrivio.ap.services.mqttclient.configuration.MqttClientConfiguration;
import com.galrivio.ap.services.mqttclient.configuration.MqttClientProperties;
import com.galrivio.ap.services.mqttclient.dto.BipMqttClientConfigDTO;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.InvalidAttributeValueException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The broker connection against Mosquitto on 127.0.0.1:1883, and the rules it rests on.
 */
class MqttClientBipServiceTest {

    /**
     * JUnit Jupiter creates a new test instance per test method by default, so each test gets a
     * fresh service. The service is built with plain new, so nothing is injected until setUp runs.
     */
    private final MqttClientBipService service = new MqttClientBipService();

    @BeforeEach
    void setUp() {
        MqttClientProperties properties = mock(MqttClientProperties.class);
        // Only the auto-reconnect getter is stubbed, to false. Every other getter of the mock
        // returns Mockito's default: null, false or zero.
        when(properties.getIsAutoReconnect()).thenReturn(false);
        // The field names must match the service's private fields exactly; ReflectionTestUtils
        // throws at run time if no such field exists.
        ReflectionTestUtils.setField(service, "properties", properties);
        // An empty MockEnvironment, so any property the service looks up has no value.
        ReflectionTestUtils.setField(service, "env", new MockEnvironment());
    }

    @Test
    void connectsSubscribesAndPublishesOverMosquitto() throws Exception {
        // Paho calls the callback on its own thread, so messages reach the test thread through a
        // thread-safe blocking queue.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        BipServicesMqttClientCallback callback = new BipServicesMqttClientCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Stores topic and payload as one string, e.g. "test/mqttclient/<uuid> hello",
                // which the assertion compares whole.
                received.add(topic + " " + new String(message.getPayload(), UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        };
        // A random topic and a random client id keep runs apart on a shared broker. A message from
        // another run on the same topic, or a second connection with the same client id, would
        // otherwise disturb this one.
        String topic = "test/mqttclient/" + UUID.randomUUID();
        MqttClientConfiguration configuration = new MqttClientConfiguration(0, null, "tcp://127.0.0.1:1883",
                "test-" + UUID.randomUUID(), false, "", "", false, true, null);
        BipMqttClient client = service.createMqttClientConnection(configuration, callback);
        try {
            // The subscription must exist before publishing, because MQTT does not deliver a
            // non-retained message to a subscription made after it was sent.
            assertTrue(service.subscribeTopic(1, topic, client));
            assertTrue(service.publishTopic(1, topic, client, "hello".getBytes(UTF_8), false));
            // poll waits up to five seconds and returns null on timeout, so a lost message fails
            // assertEquals instead of hanging the test.
            assertEquals(topic + " hello", received.poll(5, SECONDS));
        } finally {
            // Runs even when an assertion fails, so the connection is closed; close(true) then
            // force-releases the Paho client's resources.
            service.closeConnection(client);
            client.getClient().close(true);
        }
        assertFalse(client.getClient().isConnected());
    }

    @Test
    void refusesEmptyTopicEmptyMessageAndMissingClient() {
        // A mocked Paho client is enough, because every call below must fail its argument check
        // before using the client, as verifyNoInteractions confirms.
        BipMqttClient client = new BipMqttClient(mock(MqttClient.class));
        assertThrows(EmptyTopicException.class, () -> service.publishTopic(0, "", client, new byte[] { 1 }, false));
        assertThrows(EmptyMessegeException.class, () -> service.publishTopic(0, "t", client, new byte[0], false));
        // A null payload must be reported as an empty message, not surface as a
        // NullPointerException.
        assertThrows(EmptyMessegeException.class, () -> service.publishTopic(0, "t", client, null, false));
        // Topic and payload are valid here, so only the null client can cause
        // ClientNotFoundException.
        assertThrows(ClientNotFoundException.class, () -> service.publishTopic(0, "t", null, new byte[] { 1 }, false));
        // A topic of one space counts as empty for subscribe too, so a blank topic is refused, not
        // just a zero-length one.
        assertThrows(EmptyTopicException.class, () -> service.subscribeTopic(0, " ", client));
        verifyNoInteractions(client.getClient());
    }

    @Test
    void acceptsOnlyHttpUrlsWithAHostAndTakesTheBrokerHostFromTheEnterpriseAddress() throws Exception {
        // Only http and https URLs with a host pass, and a port or path is allowed. Another
        // scheme, a URL without a host, plain text and null all give false rather than an
        // exception.
        assertTrue(service.isValidUrl("https://127.0.0.1:8443"));
        assertTrue(service.isValidUrl("http://localhost/app"));
        assertFalse(service.isValidUrl("ftp://host.example"));
        assertFalse(service.isValidUrl("http://"));
        assertFalse(service.isValidUrl("not a url"));
        assertFalse(service.isValidUrl(null));

        BipMqttClientConfigDTO dto = new BipMqttClientConfigDTO();
        dto.setEnterpriseAddress("https://enterprise.example:8443/app");
        assertEquals("enterprise.example", service.extractBrokerHostAddress(dto));
        dto.setEnterpriseAddress("");
        // An empty address raises InvalidAttributeValueException instead of yielding an empty
        // host.
        assertThrows(InvalidAttributeValueException.class, () -> service.extractBrokerHostAddress(dto));
    }
}
