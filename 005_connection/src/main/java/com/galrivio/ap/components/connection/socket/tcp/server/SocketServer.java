package com.galrivio.ap.components.connection.socket.tcp.server;

import org.apache.mina.transport.socket.SocketAcceptor;

/**
 * The {@link SocketServer} is responsible for creating a TCP server listening on a configured port for incoming data
 * and forwarding it for further processing.
 * 
 */
public class SocketServer {

    /** @deprecated use configuration instead */
    @Deprecated
    private Integer port;

    private SocketServer() {
        // default private, new port needed
    }

    /**
     * create new SocketServer bound to the given port
     * 
     * @param port introduce a port
     * @deprecated use {@link #initialize(String, Integer, Integer, Integer, Integer, Integer)}
     */
    @Deprecated
    public SocketServer(final int port) {
        this.port = port;
    }

    /**
     * initializes this SOCKET Server.
     * 
     * @deprecated use {@link #initialize(String, Integer, Integer, Integer, Integer, Integer)}
     */
    @Deprecated
    public final void init() {

        new SocketServerInitializer().initialize(null, this.getPort());
    }

    /**
     * initializes this SOCKET Server.
     * 
     * @param ipAddress IP of the address to bind to - if null, bind to all.
     * @param tcpServerPort port to bind to
     * @param tcpBacklogSize backlog size
     * @param ioThreads Number of thread which handles the connection
     * @param readBufferSize Size of buffer
     * @param tcpDataBackLogWarning queue size high water mark 
     * @return {@link SocketAcceptor}
     */
    public static SocketAcceptor initialize(String ipAddress,
            Integer tcpServerPort, Integer tcpBacklogSize, Integer ioThreads, Integer readBufferSize,
            Integer tcpDataBackLogWarning) {

        return new SocketServerInitializer().initialize(ipAddress,
                tcpServerPort, tcpBacklogSize, ioThreads, readBufferSize, tcpDataBackLogWarning);
    }
    
    /**
     * get port to bind this TCP server
     * @return port to bind this TCP server 
     * @deprecated use {@link #initialize(String, Integer, Integer, Integer, Integer, Integer)}
     */
    @Deprecated
    public int getPort() {
        return this.port;
    }
}
