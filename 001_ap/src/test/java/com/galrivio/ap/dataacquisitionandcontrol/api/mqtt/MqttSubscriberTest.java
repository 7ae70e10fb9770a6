/*
 * Needs an MQTT broker listening at BROKER. Subscribes to a unique topic tree, publishes four
 * messages with a separate Paho client, and reads three JSON objects back from the shared queue.
 * The invalid message must not be queued.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MQTT input against the Mosquitto broker on 127.0.0.1:1883: facility and system come from the
 * topic when missing; a too short topic or a payload that is no JSON does not drop the connection.
 */
class MqttSubscriberTest {

	private static final String BROKER = "tcp://127.0.0.1:1883";

	@TempDir
	Path persistence;

	@Test
	void jsonMessagesReachTheQueueWithFacilityAndSystem() throws Exception {
		// The random UUID keeps topics and client IDs apart from other runs against the same
		// broker.
		String base = "inputs-test-" + UUID.randomUUID();
		while (IncomingDataQueueClass.dequeue(0, TimeUnit.MILLISECONDS) != null);
		// Paho's default file persistence goes below user.dir; keep it out of the module folder.
		String userDir = System.getProperty("user.dir");
		// The finally block restores user.dir even if the constructor throws, so later code sees
		// the original value.
		System.setProperty("user.dir", persistence.toString());
		try {
			// The filter base + "/#" matches base itself and every topic below it.
			new MqttSubscriber(BROKER, base + "/#", 1, base + "-sub", "", null, false, 5, "", "");
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// MemoryPersistence keeps the publisher's state in memory, so it needs no user.dir change.
		MqttClient publisher = new MqttClient(BROKER, base + "-pub", new MemoryPersistence());
		publisher.connect();
		try {
			// "plant1" and "line2" are the second and third topic levels, and they should become
			// facility and system.
			publish(publisher, base + "/plant1/line2", "{\"v\":1}");
			// The bare base topic has only one level, so this message arrives without a facility.
			publish(publisher, base, "{\"v\":2}");
			// This payload is not JSON and must not be queued, so the third dequeue gets the
			// fourth message.
			publish(publisher, base + "/plant1/line2", "not json");
			// A facility and system already in the payload must be kept, not replaced by values
			// from the topic.
			publish(publisher, base + "/plant1/line2", "{\"v\":3,\"facility\":\"f\",\"system\":\"s\"}");

			JSONObject first = next();
			assertEquals("plant1", first.getString("facility"));
			assertEquals("line2", first.getString("system"));
			JSONObject shortTopic = next();
			assertEquals(2, shortTopic.getInt("v"));
			assertFalse(shortTopic.has("facility"));
			JSONObject complete = next();
			assertEquals("f", complete.getString("facility"));
			assertEquals("s", complete.getString("system"));
		} finally {
			publisher.disconnect();
			publisher.close();
		}
	}

	private static void publish(MqttClient publisher, String topic, String json) throws Exception {
		publisher.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
	}

	private static JSONObject next() throws InterruptedException {
		// Waits at most five seconds; on a timeout dequeue returns null, and the test then fails
		// with a NullPointerException.
		return new JSONObject(IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS).getDataString());
	}
}
