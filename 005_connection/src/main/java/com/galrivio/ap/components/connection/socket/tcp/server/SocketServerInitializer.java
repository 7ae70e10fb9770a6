package com.galrivio.ap.components.connection.socket.tcp.server;

import com.galrivio.ap.components.connection.utils.Constants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SocketServerInitializer} is responsible for creating a TCP server listening on a configured port for incoming data.
 */
public class SocketServerInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServer.class);

    /**
     * @param address Hostname or IP to listen on.
     * @param port TCP port to listen on
     */
    protected final void initialize(final String address, final Integer port) {
        this.initialize(address, port, null, null, null, null);
    }

    /**
     * initializes this SOCKET Server.
     * 
     * @param address Hostname or IP to listen on.
     * @param port TCP port to listen on
     * @param tcpBacklogSize number of TCP connections to backlog
     * @param ioThreadsSize number of threads to process message data
     * @param readBufferSize read buffer size in bytes for each TCP connection
     * @param localTcpQueueSizeWarning queue size high water mark
     * @return SocketAcceptor to support connections
     * @throws UncheckedIOException if the address cannot be bound, e.g. the port is in use
     */
    protected final SocketAcceptor initialize(final String address, final Integer port, Integer tcpBacklogSize, Integer ioThreadsSize, Integer readBufferSize, Integer localTcpQueueSizeWarning) {
        
        // create acceptor
        SocketAcceptor acceptor = new NioSocketAcceptor(ioThreadsSize == null ? Constants.DEFAULT_IO_THREADS : ioThreadsSize);
        final SocketSessionConfig config = acceptor.getSessionConfig();
        config.setReuseAddress(true);
        config.setReadBufferSize(readBufferSize == null ? Constants.DEFAULT_READ_BUFFER_SIZE : readBufferSize);

        // set socket accept parameters
        acceptor.setBacklog(tcpBacklogSize == null ? Constants.DEFAULT_TCP_BACKLOG_SIZE : tcpBacklogSize);
        config.setKeepAlive(true);
        acceptor.setCloseOnDeactivation(true);
        acceptor.setReuseAddress(true);

        // set handler
        acceptor.setHandler(new SocketServerHandler(localTcpQueueSizeWarning));
        int tcpServerPort = port == null?Constants.DEFAULT_TCP_SERVER_PORT:port;

        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("binding to {}:{}", address, tcpServerPort);
            }
            if (address != null) {
                acceptor.bind(new InetSocketAddress(address, tcpServerPort));
            } else {
                acceptor.bind(new InetSocketAddress(tcpServerPort));
            }

        } catch (IOException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Exception binding to {}:{}", address, tcpServerPort, e);
            }
            acceptor.dispose();
            throw new UncheckedIOException(e);
        }

        return acceptor;
    }
}
