/*
 * Binds the iolink.sig200.* settings into one Spring component: an on/off switch, the device
 * address and port, the REST URL scheme, and the table of pollers. Spring Boot fills the fields
 * through the setters after construction. Until binding runs, and for any key that is absent, a
 * field keeps its Java default: false, null or 0.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties
@ConfigurationProperties( prefix = "iolink.sig200" )
public class Sig200ConnectionProperties {

	private boolean enabled;
	private String ip;
	private int port;
	/**
	 * URL scheme of the device's REST API, http or https.
	 */
	private String protocol;
	/**
	 * Device name to "ioLinkPort:delayMs".
	 */
	private Map<String,String> pollers;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Returns the bound map itself, not a copy, so changes made by a caller are seen by every
	 * other reader of this bean.
	 */
	public Map<String, String> getPollers() {
		return pollers;
	}

	public void setPollers(Map<String, String> pollers) {
		this.pollers = pollers;
	}
}
