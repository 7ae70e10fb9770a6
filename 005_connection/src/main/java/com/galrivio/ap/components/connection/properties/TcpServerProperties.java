/*
 * Reads TCP server settings from a bundled properties file, overlaid by an optional
 * ./config/tcpserver.properties whose keys win when both files define them. Most values are bound
 * once into fields. The STX/ETX wrapping flag is instead looked up in the Environment on each
 * call.
 */
package com.galrivio.ap.components.connection.properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.Environment;

@Configuration
@PropertySources({
	@PropertySource(value="classpath:properties/tcpserver.properties"),
	/*
	 * Note that the location prefixed with file: must specify the parent folder on
	 * the basis of the root folder under which the application was launched.
	 */
	@PropertySource(value="file:./config/tcpserver.properties", ignoreResourceNotFound=true)
})

public class TcpServerProperties {
	
	@Value("${tcp.incomingqueue.backlog.warning.threshold}")
	private int tcpDataBackLogWarning;
	
	@Autowired
	private Environment env;
	
	@Value("${tcp.server.status}")
	private boolean tcpServerStatus;
	
	// Falls back to false when the key is absent, while the two other @Value keys have no default
	// and must be present.
	@Value("${tcp.server.rawHex:false}")
	private boolean rawHex;
	
	public TcpServerProperties() {

	}
	
	public int getTcpDataBackLogWarning() {
		return tcpDataBackLogWarning;
	}

	public boolean getTcpServerStatus() {
		return tcpServerStatus;
	}

	public boolean getRawHex() {
		return rawHex;
	}
	
	// Defaults to true, and only a value that trims to false in any letter case turns wrapping
	// off. For example, " FALSE " gives false, while a missing value, an empty one or "no" gives
	// true.
	public boolean isStxEtxWrappedSourceMessage() {
		boolean stxEtxWrappedSourceMessage = true;
		String property = env.getProperty("tcp.messages.stxetx.wrapped");
		if (property != null && !property.isEmpty() && property.trim().equalsIgnoreCase("false")) {
			stxEtxWrappedSourceMessage = false;
		}
		return stxEtxWrappedSourceMessage;
	}
	
}
