/*
 * Spring configuration bean whose setters receive TCP server, incoming-queue and FTP settings from
 * properties/connection.properties through @Value placeholders. The getters return what was
 * injected. PropertyLoader builds the context that creates and fills this bean.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = { "classpath:properties/connection.properties" })
public class ConnectionProperties {

	/**
	 * Status to enable queue Connection
	 */
	private boolean queueConnectionStatus;

	public final boolean getQueueConnectionStatus() {
		return queueConnectionStatus;
	}

	// Reads tcp.server.status, not a queue key. When that key is absent the flag becomes false.
	@Value("${tcp.server.status:false}")
	public final void setQueueConnectionStatus(boolean queueConnectionStatus) {
		this.queueConnectionStatus = queueConnectionStatus;
	}

	/**
	 * TCP Server Ports
	 */
	private String tcpServerPorts;

	public final String getTcpServerPorts() {
		return tcpServerPorts;
	}

	// Kept as the raw property string; no parsing into single ports happens here.
	@Value("${tcp.server.ports}")
	public final void setTcpServerPorts(String tcpServerPorts) {
		this.tcpServerPorts = tcpServerPorts;
	}

	/**
	 * TCP Server IP address
	 */
	private String tcpHostIPAddress;

	public final String getTcpHostIPAddress() {
		return tcpHostIPAddress;
	}

	@Value("${tcp.server.ip}")
	public final void setTcpHostIPAddress(String tcpHostIPAddress) {
		this.tcpHostIPAddress = tcpHostIPAddress;
	}

	/**
	 * TCP Server backlog queue size
	 */
	private Integer tcpServerBacklogQueueSize;

	public final Integer getTcpServerBacklogQueueSize() {
		return tcpServerBacklogQueueSize;
	}

	// Unlike tcp.server.status, this and the remaining placeholders have no default, so a missing
	// key makes placeholder resolution fail when the context starts.
	@Value("${tcp.server.backlog.size}")
	public final void setTcpServerBacklogQueueSize(Integer tcpServerBacklogQueueSize) {
		this.tcpServerBacklogQueueSize = tcpServerBacklogQueueSize;
	}

	/**
	 * TCP Server IO thread count
	 */
	private Integer tcpServerIoThreadsSize;

	public final Integer getTcpServerIoThreadsSize() {
		return tcpServerIoThreadsSize;
	}

	@Value("${tcp.server.iothreads}")
	public final void setTcpServerIoThreadsSize(Integer tcpServerIoThreadsSize) {
		this.tcpServerIoThreadsSize = tcpServerIoThreadsSize;
	}

	/**
	 * TCP Server read buffer size
	 */
	private Integer tcpServerReadBufferSize;

	public final Integer getTcpServerReadBufferSize() {
		return tcpServerReadBufferSize;
	}

	@Value("${tcp.server.readbuffer.size}")
	public final void setTcpServerReadBufferSize(Integer tcpServerReadBufferSize) {
		this.tcpServerReadBufferSize = tcpServerReadBufferSize;
	}

	/**
	 * Incoming Message Queue WarningSize Threshold
	 */
	private Integer connectionQueueBacklogSizeWarningThreshold;

	public final Integer getConnectionQueueBacklogSizeWarningThreshold() {
		return connectionQueueBacklogSizeWarningThreshold;
	}

	// The Integer fields are filled by converting the property text, so a non-numeric value fails
	// at that same point.
	@Value("${conn.queue.warnthreshold}")
	public final void setConnectionQueueBacklogSizeWarningThreshold(Integer connectionQueueBacklogSizeWarningThreshold) {
		this.connectionQueueBacklogSizeWarningThreshold = connectionQueueBacklogSizeWarningThreshold;
	}

	/**
	 * Enable/Disable FTP Server
	 */
	private boolean enableFtpServer;

	public final boolean isEnableFtpServer() {
		return enableFtpServer;
	}

	// Injection runs through setters after construction, so the field reads false until the setter
	// has been called.
	@Value("${ftp.server.enable}")
	public final void setEnableFtpServer(boolean enableFtpServer) {
		this.enableFtpServer = enableFtpServer;
	}

}
