package com.galrivio.ap.components.connection.socket.tcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;

import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.SocketAcceptor;
import org.junit.jupiter.api.Test;

/**
 * With the shipped tcpserver.properties (tcp.server.status=false) every STX/ETX frame becomes one
 * queued object: several frames in one chunk are split, a frame spread over chunks is joined, and
 * data without STX/ETX is queued as it came. A port already in use fails the start.
 */
class SocketServerFramingTest {

	@Test
	void framesAreSplitJoinedAndQueued() throws Exception {
		SocketAcceptor acceptor = SocketServer.initialize("127.0.0.1", 0, null, 1, null, null);
		int port = ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			send(out, "\u0002<a>1</a>\u0003\u0002<b>2</b>\u0003\u0002<c>");
			send(out, "3</c>\u0003");
			send(out, "plain");

			IncomingDataObject first = IncomingDataQueueClass.dequeue(10, TimeUnit.SECONDS);
			assertEquals("<a>1</a>", first.getDataString());
			assertEquals(IncomingTcpDataType.IOBUFFER, first.getDataType());
			assertEquals(port, first.getSocketPort());
			assertEquals("<b>2</b>", IncomingDataQueueClass.dequeue(10, TimeUnit.SECONDS).getDataString());
			assertEquals("<c>3</c>", IncomingDataQueueClass.dequeue(10, TimeUnit.SECONDS).getDataString());
			assertEquals("plain", IncomingDataQueueClass.dequeue(10, TimeUnit.SECONDS).getDataString());
			assertNull(IncomingDataQueueClass.dequeue(300, TimeUnit.MILLISECONDS));
		} finally {
			acceptor.dispose();
		}
	}

	@Test
	void portInUseThrows() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			assertThrows(UncheckedIOException.class,
					() -> SocketServer.initialize("127.0.0.1", taken.getLocalPort(), null, 1, null, null));
		}
	}

	private static void send(OutputStream out, String chunk) throws Exception {
		out.write(chunk.getBytes(StandardCharsets.UTF_8));
		out.flush();
		Thread.sleep(300);
	}
}
