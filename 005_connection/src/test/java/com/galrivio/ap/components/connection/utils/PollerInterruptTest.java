package com.galrivio.ap.components.connection.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galrivio.ap.components.connection.modbus.ModbusClientTCP;
import com.galrivio.ap.components.connection.sig200.IOLinkClientREST;

import org.junit.jupiter.api.Test;

/**
 * Interrupting a poller's thread, as an executor shutdown does, ends it; no device is needed
 * because the pollers are never switched on.
 */
class PollerInterruptTest {

	@Test
	void interruptEndsModbusAndSig200Pollers() throws Exception {
		assertEndsOnInterrupt(new ModbusClientTCP("127.0.0.1:1").createDevicePoller(0, (short) 1, 10));
		assertEndsOnInterrupt(new IOLinkClientREST("127.0.0.1", 1, "http").createDevicePoller(1, 10));
	}

	private static void assertEndsOnInterrupt(IPoller poller) throws InterruptedException {
		Thread thread = new Thread(poller);
		thread.start();
		Thread.sleep(100);
		thread.interrupt();
		thread.join(2000);
		boolean alive = thread.isAlive();
		poller.stopPolling();
		assertFalse(alive, poller.getClass().getName() + " still runs after the interrupt");
	}
}
