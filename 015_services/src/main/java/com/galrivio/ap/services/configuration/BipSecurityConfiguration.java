/*
 * Switches on pre/post annotation checks for methods and supplies them with a custom expression
 * handler. The handler is built from the license feature service, the MQTT enabled flag, the
 * optional guest access control service and the MQTT client service. Setter-based @Lazy injection
 * lets the MQTT client service be resolved later instead of being required when this configuration
 * is created.
 */
package com.galrivio.ap.services.configuration;

import com.galrivio.ap.components.license.service.IGuestAccessControlService;
import com.galrivio.ap.components.license.service.ILicenseFeatureService;
import com.galrivio.ap.services.mqttclient.service.IMqttClientBipService;
import com.galrivio.ap.services.security.BipMethodSecurityExpressionHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class BipSecurityConfiguration extends GlobalMethodSecurityConfiguration{
	
	/**
	 * Falls back to false when the mqtt.enabled property is absent.
	 */
	@Value("${mqtt.enabled:false}")
	private Boolean mqttEnabled;
	
	@Autowired
    private ILicenseFeatureService licenseService;
	
	/**
	 * Stays null when no guest access control bean exists, and is passed to the handler as is.
	 */
	@Autowired(required = false)
	private IGuestAccessControlService guestAccessControl;
	
	private IMqttClientBipService mqttClientBipService;
	
	@Override
	protected MethodSecurityExpressionHandler createExpressionHandler() {
		// Reads the MQTT client through the getter, so the handler receives whatever the setter
		// injected, or null.
		return new BipMethodSecurityExpressionHandler(licenseService, mqttEnabled, guestAccessControl, getMqttClientBipService());
	}

	public IMqttClientBipService getMqttClientBipService() {
		return mqttClientBipService;
	}

	@Lazy
	@Autowired(required = false)
	public void setMqttClientBipService(IMqttClientBipService mqttClientBipService) {
		this.mqttClientBipService = mqttClientBipService;
	}
}
