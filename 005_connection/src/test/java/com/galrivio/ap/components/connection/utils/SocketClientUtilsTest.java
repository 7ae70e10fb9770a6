package com.galrivio.ap.components.connection.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * A refused connect and a write to a connection the peer has reset reach the caller.
 */
class SocketClientUtilsTest {

	@Test
	void refusedConnectThrows() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertThrows(ConnectException.class, () -> new SocketClientUtils("127.0.0.1", port, 1));
	}

	@Test
	void writeToResetConnectionThrows() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			SocketClientUtils client = new SocketClientUtils("127.0.0.1", server.getLocalPort(), 1);
			try (Socket peer = server.accept()) {
				// Closing with linger 0 resets the connection.
				peer.setSoLinger(true, 0);
			}
			Thread.sleep(200);
			assertThrows(IOException.class, () -> client.writeToServer("<a/>"));
			client.disconnect();
		}
	}
}
