/*
 * Spring Boot binds settings under the prefix iolink.modbus.tcp into this bean: an enable flag,
 * the master address and a map of named pollers. Each is filled through its setter from keys such
 * as iolink.modbus.tcp.enabled.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties
@ConfigurationProperties( prefix = "iolink.modbus.tcp" )
public class ModbusConnectionProperties {
	
	/**
	 * Stays false when no enabled key is bound.
	 */
	private boolean enabled;
	/**
	 * "host" (Modbus port 502) or "host:port" of the IO-Link master.
	 */
	private String masterip;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getMasterip() {
		return masterip;
	}
	
	public void setMasterip(String masterip) {
		this.masterip = masterip;
	}
	
	public Map<String, String> getPollers() {
		return pollers;
	}
	
	public void setPollers(Map<String, String> pollers) {
		this.pollers = pollers;
	}

	/**
	 * Entries come from keys under iolink.modbus.tcp.pollers, each name mapping to a string value.
	 */
	private Map<String,String> pollers;
	
	
	
}
