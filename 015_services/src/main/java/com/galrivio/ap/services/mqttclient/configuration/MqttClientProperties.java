/*
 * Supplies MQTT client settings from several sources. The enabled, secured and auto-reconnect
 * flags come from mqttClientConfig.properties under config.dir. That file is read again on every
 * call, and saveProperties writes back to the same path. Quality of service and time to wait come
 * from the Spring Environment, the deployment id from the license service, and the MAC address
 * from the network interfaces. These getters keep their result in a field so later calls skip the
 * lookup, except where a getter returns early. A value that cannot be resolved is logged and
 * replaced by a default or left null.
 */
package com.galrivio.ap.services.mqttclient.configuration;

import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.service.ILicenseService;
import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.ap.services.mqttclient.constants.MqttClientConstants;
import com.galrivio.bip.components.mqtt.client.constant.QualityOfService;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class MqttClientProperties {

    private static final Logger LOG = LoggerFactory.getLogger(MqttClientProperties.class);
    

    @Autowired
    private Environment env;

    @Autowired
    private ILicenseService licenseService;

    private Integer qos;
    private String deploymentId;
	private String macAddress;
	private Integer timeToWait;

    /**
     * Returns null when config.dir is not set. With config.dir=conf the path is
     * conf/mqttClientConfig.properties.
     */
    public String getMqttClientPropertiesFilePath() {
        String mqttConfigFilePath = null;
        if (env.containsProperty("config.dir")) {
            mqttConfigFilePath = env.getProperty("config.dir").concat("/").concat("mqttClientConfig.properties");
        }
        return mqttConfigFilePath;
    }

    public PropertiesConfiguration getProperties() {
        String mqttConfigFilePath = getMqttClientPropertiesFilePath();
        PropertiesConfiguration props = null;
        try {
            props = APFileUtils.readProperties(mqttConfigFilePath);
        }
        catch (ConfigurationException e) {
            // The exception is swallowed and null is returned, which the flag getters read as
            // false.
            LOG.error("Error in loading MqttClientProperties");
        }
        return props;
    }

    public void saveProperties(PropertiesConfiguration props) throws IOException, ConfigurationException {
        APFileUtils.writeProperties(props, getMqttClientPropertiesFilePath());
    }

    /**
     * A key missing from the file, or a file that cannot be read, reads as false.
     */
    public Boolean getIsMqttEnabled() {
        PropertiesConfiguration props = getProperties();
        return props != null && props.getBoolean(MqttClientConstants.MQTT_ENABLED, false);
    }

    public Boolean getIsMqttApisSecured() {
        PropertiesConfiguration props = getProperties();
        return props != null && props.getBoolean(MqttClientConstants.SECURE_MQTT_EXPOSED_APIS, false);
    }

    public Boolean getIsAutoReconnect() {
        PropertiesConfiguration props = getProperties();
        return props != null && props.getBoolean(MqttClientConstants.MQTT_CLIENT_AUTO_RECONNECT, false);
    }

    public Integer getQos() {
        // Only the default is stored in qos. A value matching a QualityOfService entry is returned
        // at once, so the environment is read again on each call. A non-numeric value, or a number
        // with no matching entry, falls through to DEFAULT_QOS.
        if (qos == null) {
            String qosStr = env.getProperty(MqttClientConstants.QUALITY_OF_SERVICE);
            if (!StringUtils.isEmpty(qosStr)) {
                try {
                    int qosInt = Integer.parseInt(qosStr);
                    for (QualityOfService q : QualityOfService.values()) {
                        if (q.getValue() == qosInt) {
                            return q.getValue();
                        }
                    }
                }
                catch (NumberFormatException e) {
                    LOG.error("Quality of service cannot be resolved. Defaulting to 0");
                }
            }
            this.qos = MqttClientConstants.DEFAULT_QOS;
        }
        return qos;
    }

    public String getDeploymentId() {
        // The id stays null while the license has none, so each call asks the license service
        // again and logs a warning.
        if (null == deploymentId) {
            LicenseDTO licenseDTO = (null != licenseService) ? licenseService.getLicenseInstance() : null;
            if (null == licenseDTO || null == licenseDTO.getId()) {
                LOG.warn("Unable to obtain deployment id from license information.");
            }
            else {
                deploymentId = licenseDTO.getId();
            }
        }
        return deploymentId;
    }
    
	public String getMacAddress() {
		if (null == macAddress) {
			try {
				// The first interface in enumeration order that reports a hardware address is
				// used, and interfaces without one are skipped. If none has one, macAddress stays
				// null and the search repeats on the next call.
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				while (networkInterfaces.hasMoreElements()) {
					NetworkInterface network = NetworkInterface
							.getByName(networkInterfaces.nextElement().getName());
					byte[] mac = network.getHardwareAddress();
					if (null != mac) {
						processMac(mac);
						break;
					}
				}
			} catch (SocketException socExcep) {
				LOG.warn("Unable to obtain network information.", socExcep);
			}
		}
		return macAddress;
	}

	private void processMac(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
	        // Each byte prints as two upper-case hex digits, with a dash between bytes but none
	        // after the last. For example, bytes 0x00, 0x1A and 0xFF give 00-1A-FF.
	        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));		        
	    }
		macAddress = sb.toString();
	}
	
    public Integer getTimeToWait() {
		// The parsed value is cached. A missing or non-numeric property caches
		// DEFAULT_MQTT_CLIENT_TIME_TO_WAIT, which is -1, instead.
		if (null == timeToWait) {
			String timeToWaitStr = env.getProperty(MqttClientConstants.MQTT_CLIENT_TIME_TO_WAIT);
			if (!StringUtils.isEmpty(timeToWaitStr)) {
				try {
					timeToWait = Integer.parseInt(timeToWaitStr);
					return timeToWait;
				} catch (NumberFormatException e) {
					LOG.error("MQTT_CLIENT_TIME_TO_WAIT cannot be resolved. Applying default value -1");
				}
			}
			timeToWait = MqttClientConstants.DEFAULT_MQTT_CLIENT_TIME_TO_WAIT;
		}
		return timeToWait;
	}
}
