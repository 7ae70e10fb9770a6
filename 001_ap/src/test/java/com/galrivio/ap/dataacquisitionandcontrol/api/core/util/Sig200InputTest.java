package com.galrivio.ap.dataacquisitionandcontrol.api.core.util;

import static com.galrivio.ap.dataacquisitionandcontrol.api.core.util.ModbusInputTest.assertPdi;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.sig200.IOLinkClientREST;
import com.galrivio.ap.components.connection.utils.IPoller;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SIG200 input: IOLinkClientREST polls /api/readPort of a loopback HTTP server; port 2 answers
 * process data, any other port a nonzero status.
 */
class Sig200InputTest {

	private final AtomicInteger value = new AtomicInteger(1);
	private HttpServer device;
	private int port;
	private IPoller poller;

	@BeforeEach
	void startDevice() throws Exception {
		startDevice(0);
		port = device.getAddress().getPort();
		while (IncomingDataQueueClass.dequeue(0, TimeUnit.MILLISECONDS) != null);
	}

	private void startDevice(int onPort) throws Exception {
		device = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort), 0);
		device.createContext("/api/readPort", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply = request.contains("\"portNumber\":2") && request.contains("\"processData\":\"in\"")
					? "{\"header\":{\"status\":0,\"message\":\"Ok\"},\"data\":{\"processDataIn\":[1," + value.get() + "]}}"
					: "{\"header\":{\"status\":3,\"message\":\"No device\"}}";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		device.start();
	}

	@AfterEach
	void stop() {
		if (poller != null) {
			poller.stopPolling();
		}
		device.stop(0);
	}

	private void startPoller() {
		poller = new IOLinkClientREST("127.0.0.1", port, "http").createDevicePoller(2, 20);
		poller.addPropertyChangeListener(new PDIListener("press1"));
		poller.startPolling();
		new Thread(poller).start();
	}

	@Test
	void changedProcessDataReachesTheQueueAndUnchangedDataDoesNot() throws Exception {
		startPoller();
		assertPdi(new byte[] {1, 1}, IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS));
		assertNull(IncomingDataQueueClass.dequeue(300, TimeUnit.MILLISECONDS));
		value.set(2);
		assertPdi(new byte[] {1, 2}, IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS));
	}

	@Test
	void aNonzeroStatusReadsAsFourZeroBytes() {
		assertArrayEquals(new byte[] {0, 0, 0, 0}, new IOLinkClientREST("127.0.0.1", port, "http").readMeasurementData(5));
	}

	@Test
	void thePollerGoesOnAfterTheDeviceWasDown() throws Exception {
		device.stop(0);
		startPoller();
		Thread.sleep(500);
		startDevice(port);
		assertPdi(new byte[] {1, 1}, IncomingDataQueueClass.dequeue(10, TimeUnit.SECONDS));
	}
}
