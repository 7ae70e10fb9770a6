/*
 * Before each test, starts Sig200DeviceStandIn, which reports the current value of the value
 * field, and drains the shared queue; after each test, stops the poller and the server. The tests
 * check that only changed data is queued, that a direct read of port 5 gives four zero bytes, and
 * that polling recovers after the device was down.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.util;

import static com.galrivio.ap.dataacquisitionandcontrol.api.core.util.ModbusInputTest.assertPdi;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.sig200.IOLinkClientREST;
import com.galrivio.ap.components.connection.utils.IPoller;
import com.galrivio.stubs.sig200.Sig200DeviceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SIG200 input: IOLinkClientREST polls /api/readPort of the SIG200 device stand-in on a free
 * loopback port; ports 1 to 4 answer process data, any other port a nonzero status.
 */
class Sig200InputTest {

	/**
	 * An AtomicInteger is used because the HTTP server's threads read it while the test thread
	 * sets it.
	 */
	private final AtomicInteger value = new AtomicInteger(1);
	private HttpServer device;
	private int port;
	private IPoller poller;

	@BeforeEach
	void startDevice() throws Exception {
		// Port 0 makes the server choose a free port, which is then read back from its address.
		device = Sig200DeviceStandIn.start(0, value::get);
		port = device.getAddress().getPort();
		while (IncomingDataQueueClass.dequeue(0, TimeUnit.MILLISECONDS) != null);
	}

	@AfterEach
	void stop() {
		if (poller != null) {
			poller.stopPolling();
		}
		device.stop(0);
	}

	private void startPoller() {
		// Each call creates a new client and poller; the field keeps the poller so the after-each
		// hook can stop it.
		poller = new IOLinkClientREST("127.0.0.1", port, "http").createDevicePoller(2, 20);
		poller.addPropertyChangeListener(new PDIListener("press1"));
		poller.startPolling();
		new Thread(poller).start();
	}

	@Test
	void changedProcessDataReachesTheQueueAndUnchangedDataDoesNot() throws Exception {
		startPoller();
		// With value 1 the first reading is 2, 0, 1, 0; setting value to 2 changes only the third
		// byte.
		assertPdi(new byte[] {2, 0, 1, 0}, IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS));
		assertNull(IncomingDataQueueClass.dequeue(300, TimeUnit.MILLISECONDS));
		value.set(2);
		assertPdi(new byte[] {2, 0, 2, 0}, IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS));
	}

	@Test
	void aNonzeroStatusReadsAsFourZeroBytes() {
		// No poller is involved here: the client reads port 5 once, and the device's nonzero
		// status turns into four zero bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 0}, new IOLinkClientREST("127.0.0.1", port, "http").readMeasurementData(5));
	}

	@Test
	void thePollerGoesOnAfterTheDeviceWasDown() throws Exception {
		// The server is stopped before polling starts, so the early polls fail. It is restarted on
		// the same port after 500 ms, and a reading must still arrive within ten seconds. The
		// reassigned device field lets the after-each hook stop the new server.
		device.stop(0);
		startPoller();
		Thread.sleep(500);
		device = Sig200DeviceStandIn.start(port, value::get);
		assertPdi(new byte[] {2, 0, 1, 0}, IncomingDataQueueClass.dequeue(10, TimeUnit.SECONDS));
	}
}
