/*
 * Runnable that starts the TCP socket server for one port on its own thread, named after that
 * port. It reads the host address and the optional backlog, IO thread, read buffer and
 * backlog-warning settings from the connection properties and passes them all to
 * SocketServer.initialize. The starter creates one per configured port.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.starter;

import com.galrivio.ap.components.connection.socket.tcp.server.SocketServer;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.properties.PropertyLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionStarterThread implements Runnable{

	Logger logger = LoggerFactory.getLogger(ConnectionStarterThread.class); 
	
	int port;
	
	public ConnectionStarterThread(int port) {
		this.port = port;
	}
	
	
	public void run() {
		Thread.currentThread().setName("TCPSocketListner_Port_"+ port);
		if(logger.isDebugEnabled()) logger.debug("Running TCP Socket Listner Thread named:" + Thread.currentThread().getName());
		
		// An empty value or "localhost" in any letter case leaves this null; any other value is
		// passed on as is.
		String ipAddress =  null;
		if (!StringUtils.isEmpty(PropertyLoader.getConnectionProperties().getTcpHostIPAddress()) &&
				!PropertyLoader.getConnectionProperties().getTcpHostIPAddress().equalsIgnoreCase("localhost"))
			ipAddress = PropertyLoader.getConnectionProperties().getTcpHostIPAddress();
		
		// Each optional setting stays null when unconfigured and is passed to initialize as null.
		Integer tcpBacklogSize = null;
		if (PropertyLoader.getConnectionProperties().getTcpServerBacklogQueueSize() != null)
			tcpBacklogSize = PropertyLoader.getConnectionProperties().getTcpServerBacklogQueueSize();
		
		Integer ioThreads = null;
		if (PropertyLoader.getConnectionProperties().getTcpServerIoThreadsSize() != null)
			ioThreads = PropertyLoader.getConnectionProperties().getTcpServerIoThreadsSize();
		
		Integer readBufferSize = null;
		if (PropertyLoader.getConnectionProperties().getTcpServerReadBufferSize() != null)
			readBufferSize = PropertyLoader.getConnectionProperties().getTcpServerReadBufferSize();
		
		Integer connectionQueueBacklogSizeWarningThreshold = null;
		if (PropertyLoader.getConnectionProperties().getConnectionQueueBacklogSizeWarningThreshold() != null)
			connectionQueueBacklogSizeWarningThreshold = PropertyLoader.getConnectionProperties().getConnectionQueueBacklogSizeWarningThreshold();
		
			
		// The debug message after this is logged only once initialize returns, and then the thread
		// ends.
		SocketServer.initialize(ipAddress, port, tcpBacklogSize, ioThreads, readBufferSize, connectionQueueBacklogSizeWarningThreshold);
		if(logger.isDebugEnabled()) logger.debug("Terminating TCP Socket Listner Thread named:" + Thread.currentThread().getName());
	}

}
