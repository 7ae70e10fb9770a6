/*
 * Fills the shared heartbeat data bean with this host's address, time zone and deployment id, then
 * subscribes the configured MQTT client to up to four topics, each switched on by its own boolean
 * property. startUp stores the client configuration before anything else, because every subscribe
 * method reads the client from it. The subscribe methods can also be called on their own after
 * setClientConfig. Subscription errors are logged and end the remaining subscriptions, while
 * address lookup errors from the bean setup reach the caller.
 */
package com.galrivio.ap.services.mqttclient.configuration;

import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.HTTP;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.HTTPS;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.HTTPS_SERVER_PORT;
import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.HTTP_SERVER_PORT;

import com.galrivio.ap.globalformat.core.APDateTimeConvertor;
import com.galrivio.ap.network.NetworkUtil;
import com.galrivio.ap.services.mqttclient.dto.HeartBeatMessageData;
import com.galrivio.ap.services.mqttclient.service.IMqttClientBipService;
import com.galrivio.bip.components.mqtt.client.constant.QualityOfService;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.net.Inet4Address;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class MqttClientStartup {

    public static final Logger LOG = LoggerFactory.getLogger(MqttClientStartup.class);

    @Autowired
    private Environment env;
    
    @Autowired
    IMqttClientBipService mqttClientBipService;
    
    @Autowired
    private MqttClientProperties properties;
    
    @Autowired
    private ApplicationContext context;

    /**
     * Set by setClientConfig or startUp; every subscribe method dereferences it, so it must be
     * non-null before any of them runs.
     */
    private BIPMqttClientConfiguration clientConfig;
    
    /**
     * These three flags have no default, so Spring cannot create the component unless each
     * property is defined.
     */
    @Value("${SUBSCRIBE_HEART_BEAT_ENABLED}")
    private boolean enableSubscribeHeartBeat;
    
    @Value("${SUBSCRIBE_RESPONSE_TOPIC}")
    private boolean subscribeResponseTopic;
    
    /**
     * Read only by startUp; calling subscribeRequestTopic directly does not check this flag.
     */
    @Value("${SUBSCRIBE_REQUEST_TOPIC}")
    private boolean subscribeRequestTopic;
    
  //subscribe MQTT topic to periodic heartbeat messages
    @Value("${SUBSCRIBE_NEW_HEARTBEAT_TOPIC:false}")
    private boolean subscribeNewHeartBeatTopic;
    

    public void setClientConfig(BIPMqttClientConfiguration clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * The bean setup runs before any subscription, so a socket or host lookup error leaves every
     * topic unsubscribed. The flags are checked in a fixed order under one catch. For example,
     * with the heartbeat and request flags both true, an MqttException from the heartbeat
     * subscription skips the request topic too.
     */
    public void startUp(BIPMqttClientConfiguration clientConfig) throws SocketException, UnknownHostException {
        this.clientConfig = clientConfig;
        initializeHeartBeatDataBean();
        try {
            if (enableSubscribeHeartBeat) {
                subscribeHeartBeat();
            }
            if (subscribeResponseTopic) {
                subscribeResponseTopic();
            }
            if (subscribeRequestTopic) {
                subscribeRequestTopic();
            }    
          //subscribe MQTT topic to periodic heartbeat messages
            if (subscribeNewHeartBeatTopic) {
                subscribeNewHeartBeatTopic();
            }
        } catch (EmptyTopicException | ClientNotFoundException | MqttException e) {
            // Nothing is rethrown, so startUp returns normally even when some topics were not
            // subscribed.
            LOG.error("Error while subscribing heartBeat {}", e);
        }
    }

    /**
     * Fixed topic at QoS zero; returns without subscribing when the configuration holds no client.
     */
    public void subscribeNewHeartBeatTopic() throws EmptyTopicException, ClientNotFoundException, MqttException {
        if (this.clientConfig.getBipMqttClient() != null) {
            mqttClientBipService.subscribeTopic(QualityOfService.ZERO.getValue(), "MQTT/NEWHEARTBEAT", this.clientConfig.getBipMqttClient());
        }
    }
    
    public void subscribeHeartBeat() throws EmptyTopicException, ClientNotFoundException, MqttException {
        if (this.clientConfig.getBipMqttClient() != null) {
            // The topic name is looked up in the environment on each call, not cached at startup.
            mqttClientBipService.subscribeTopic(QualityOfService.ZERO.getValue(), env.getProperty("HEART_BEAT_TOPIC"), this.clientConfig.getBipMqttClient());
        }
    }
    
    public void subscribeResponseTopic() throws EmptyTopicException, ClientNotFoundException, MqttException {
        if (this.clientConfig.getBipMqttClient() != null) {
            // Unlike the two heartbeat topics, the QoS here comes from the client properties.
            mqttClientBipService.subscribeTopic(properties.getQos(), "MQTT/RESPONSE", this.clientConfig.getBipMqttClient());
        }
    }
    
    public void subscribeRequestTopic() throws EmptyTopicException, ClientNotFoundException, MqttException {
        if (this.clientConfig.getBipMqttClient() != null) {
            mqttClientBipService.subscribeTopic(properties.getQos(), "MQTT/REQUEST", this.clientConfig.getBipMqttClient());
        }
    }

    /**
     * Initialize Heart Beat Data Bean
     * 
     * @throws SocketException
     * @throws UnknownHostException
     */
    private void initializeHeartBeatDataBean() throws SocketException, UnknownHostException {
        // The bean is looked up by name and cast, so any bean registered as heartBeatMessageData
        // must be a HeartBeatMessageData or this throws ClassCastException.
        HeartBeatMessageData heartBeatMessageData = (HeartBeatMessageData) context.getBean("heartBeatMessageData");
        // The heartbeat time starts as the current local date-time converted to milliseconds.
        heartBeatMessageData.setHeartBeatTime(APDateTimeConvertor.convertToMillis(LocalDateTime.now()));
        heartBeatMessageData.setTimeZoneId(TimeZone.getDefault().getID());
        heartBeatMessageData.setDeploymentId(properties.getDeploymentId());
        // Both this result and the getLocalHost fallback are cast to Inet4Address.
        Inet4Address domainAddress = (Inet4Address) NetworkUtil.getFirstNonLoopBackAddress();
        if (domainAddress == null) {
            LOG.info("Machine not connected to network, so set as localhost");
            domainAddress = (Inet4Address) Inet4Address.getLocalHost();
        } else {
            LOG.debug("initializeHeartBeatAddress: {}", domainAddress.getHostAddress());
        }
        if (domainAddress.getHostAddress() != null) {
            heartBeatMessageData
                    .setHttpsUrl(HTTPS + domainAddress.getHostAddress() + ":" + env.getProperty(HTTPS_SERVER_PORT));
            heartBeatMessageData
                    .setHttpUrl(HTTP + domainAddress.getHostAddress() + ":" + env.getProperty(HTTP_SERVER_PORT));
        }

    }

}
