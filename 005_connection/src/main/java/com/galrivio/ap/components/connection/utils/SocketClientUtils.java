/*
 * Opens one TCP socket at construction with a connect timeout, then sends strings over it until
 * disconnect closes it. Connect and write failures are logged and rethrown; close failures are
 * only logged.
 */
package com.galrivio.ap.components.connection.utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketClientUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SocketClientUtils.class);
  Socket socket = null;

  /**
   * Being private, this leaves the timed constructor as the only way to get an instance, so the
   * socket is always connected first.
   */
  private SocketClientUtils() {

  }

  /**
   * timeout is in seconds; 5 gives a 5000 ms connect timeout. A failed connect is rethrown.
   */
  public SocketClientUtils(String host, int port, int timeout) throws IOException {
    this.socket = createSocket(host, port, timeout);
  }

  /**
   * Each call wraps the socket stream anew with the platform default charset, flushing the writer
   * then the buffered stream so the bytes leave before returning.
   */
  public void writeToServer(String message) throws IOException {
    BufferedOutputStream bos;
    try {
      bos = new BufferedOutputStream(socket.getOutputStream());

    OutputStreamWriter out = new OutputStreamWriter(bos);
    String timeStamp = new Date().toString();
    LOGGER.info("Calling the Socket Server at " + timeStamp);
    LOGGER.debug("Socket Client writing to server : " + message);
    out.write(message);
    out.flush();
    bos.flush();
    } catch (IOException e) {
      LOGGER.error("Exception occured while writing to socket server", e);
      throw e;
    } 
  }

  private Socket createSocket(String server, int port, int timeout)  throws IOException {
    try {
      // Resolving an unknown host throws UnknownHostException, an IOException handled by the
      // second catch.
      InetAddress inetAddress = InetAddress.getByName(server);
      SocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
   
      // Create your socket
      socket = new Socket();
      // Connect with the given timeout, converted from seconds
      int timeoutInMs = timeout * 1000;
      // A timeout of 0 seconds gives 0 ms, which Socket.connect treats as waiting without limit.
      socket.connect(socketAddress, timeoutInMs);
    
      return socket;
    } catch (  SocketTimeoutException ste) {
		LOGGER.error("Timed out waiting for the socket.", ste);
		throw ste;
	} catch (IOException e) {
      LOGGER.error("Error occured during Socket Client connection", e);
      throw e;
    }
  }

  public void disconnect() {

    try {
      socket.close();
    } catch (IOException e) {
      LOGGER.error("Error occured during Socket Client disconnect", e);
    }
  }

}
