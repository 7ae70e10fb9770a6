/*
 * Connects to an MQTT broker as soon as an instance is built, and subscribes to one topic. Each
 * arriving payload is parsed as JSON, gets facility and system filled in from the topic path when
 * either is missing, and is put on the shared incoming queue as a STRING object tagged with the
 * broker host and port. Connection or URI failures are only logged, so a constructor that returns
 * normally may leave the subscriber without a connection.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.mqtt;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttSubscriber {

  private static final Logger LOGGER = LoggerFactory.getLogger(MqttSubscriber.class);

  private MqttClient client;

  private String topic;

  private int qos;

  private String clientId;

    private String userName;

    private char[] password;

    private String url;

  private boolean reconnect;

    private int connectWait;

    private String ksPath;

    private String ksPass;


  public MqttSubscriber(String url, String topic, int qos, String clientId, String username, char[] password,
                        boolean reconnect, int connectWait, String ksPath, String ksPass) {
        this.url = url;
        this.topic = topic;
        this.qos = qos;
        this.clientId = clientId;
        this.userName = username;
        this.password = password;
        this.reconnect = reconnect;
        this.connectWait = connectWait;
        this.ksPass = ksPass;
        this.ksPath = ksPath;
        // Runs last so every field that subscribe reads is already set.
        subscribe();
  }

  public void subscribe() {

    try {

      client = new MqttClient(url, clientId);

      MqttConnectOptions login = new MqttConnectOptions();
      // Credentials are sent only when a non-empty user name and a non-null password are both
      // given; otherwise the connection is made anonymously.
      if (!this.userName.equals("") && this.password != null) {

        login.setUserName(this.userName);
        login.setPassword(this.password);

      }
      if(this.url.split(":")[0].equals("ssl"))
      {
        Properties sslProperties = new Properties();
        // One PKCS12 file and one password serve as both the key store and the trust store.
        sslProperties.put("com.ibm.ssl.keyStore", this.ksPath);
        sslProperties.put("com.ibm.ssl.keyStorePassword", this.ksPass);
        sslProperties.put("com.ibm.ssl.keyStoreType", "PKCS12");
        sslProperties.put("com.ibm.ssl.trustStore", this.ksPath);
        sslProperties.put("com.ibm.ssl.trustStorePassword", this.ksPass);
        sslProperties.put("com.ibm.ssl.trustStoreType", "PKCS12");
        login.setSSLProperties(sslProperties);

      }

      login.setAutomaticReconnect(this.reconnect);

      // Paho reads this timeout in seconds.
      login.setConnectionTimeout(this.connectWait);

      client.connect(login);

      // The URL is parsed only after connecting, and only for the host and port recorded on each
      // message; getPort returns -1 when the URL has no explicit port.
      URI uri = new URI(url);
      String address = uri.getHost();
      int port = uri.getPort();

      // The callback's topic parameter hides the field and holds the topic the message actually
      // arrived on.
      client.subscribe(topic, this.qos, (topic, msg) -> {
        String data = msg.toString();
        // A payload that is not a JSON object is skipped: a throw inside the callback would make
        // Paho drop the connection and with it the subscription.
        JSONObject json;
        try {
          json = new JSONObject(data);
        } catch (JSONException e) {
          LOGGER.error("MQTT message on {} is not a JSON object, skipped: {}", topic, e.getMessage());
          return;
        }
        // Missing facility/system are taken from the topic levels
        String[] topicLevels = topic.split("/");
        if((!json.has("system") || !json.has("facility")) && topicLevels.length > 2)
        {
          // If either key is missing, both are overwritten from topic levels 1 and 2. For example,
          // "plant/f1/s1" gives facility "f1" and system "s1". A topic with fewer than three
          // levels leaves the message as it is, as a throw here would drop the connection.
          json.put("facility", topicLevels[1]);
          json.put("system", topicLevels[2]);

          // Re-serialising is needed because the JSON object is a copy; without it the added keys
          // would be lost.
          data = json.toString();
        }
        IncomingDataObject incomingDataObject = new IncomingDataObject(data,
                address, port, IncomingTcpDataType.STRING);

        IncomingDataQueueClass.enqueue(incomingDataObject);

      });

    } catch (MqttException | URISyntaxException e) {
      LOGGER.error("Encountered Exception Connecting to MQTT broker{}", e.getMessage(), e);
    }

  }

}
