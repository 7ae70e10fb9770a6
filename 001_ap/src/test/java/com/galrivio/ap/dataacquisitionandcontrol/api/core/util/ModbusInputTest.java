/*
 * Starts ModbusSlaveStandIn on a free loopback port and connects a ModbusClientTCP to it. A device
 * poller runs on its own thread, with a PDIListener named "press1" queueing each reading. The test
 * expects one first reading, then silence while nothing changes, then a new reading after a
 * register write. The finally block stops the poller, disconnects the client and closes the slave
 * in that order.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.modbus.ModbusClientTCP;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.IPoller;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;
import com.galrivio.stubs.modbus.ModbusSlaveStandIn;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Modbus TCP input: the Modbus slave stand-in on a free loopback port, polled by ModbusPoller
 * through "host:port", with PDIListener queueing each change.
 */
class ModbusInputTest {

	@Test
	void changedRegistersReachTheQueueAndUnchangedOnesDoNot() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ModbusSlave slave = ModbusSlaveStandIn.start(port, 2);
		ModbusClientTCP client = new ModbusClientTCP("127.0.0.1:" + port);
		IPoller poller = null;
		try {
			while (IncomingDataQueueClass.dequeue(0, TimeUnit.MILLISECONDS) != null);
			client.connect();
			// The poller is created only after connect() has succeeded.
			poller = client.createDevicePoller(0, (short) 2, 20);
			poller.addPropertyChangeListener(new PDIListener("press1"));
			// startPolling is called before the poller's thread is started; stopPolling in the
			// finally block is the only stop call.
			poller.startPolling();
			new Thread(poller).start();

			// The first poll is queued even though nothing has changed yet, as the four bytes 0,
			// 0, 0, 1.
			assertPdi(new byte[] {0, 0, 0, 1}, IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS));
			// 300 ms with an empty queue shows that an unchanged reading is not queued again.
			assertNull(IncomingDataQueueClass.dequeue(300, TimeUnit.MILLISECONDS));
			// Writing 9 to register 1 of process image 1 changes the last byte of the next queued
			// reading from 1 to 9.
			slave.getProcessImage(1).getRegister(1).setValue(9);
			assertPdi(new byte[] {0, 0, 0, 9}, IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS));
		} finally {
			// The poller is still null if connect or createDevicePoller threw, so stopping it is
			// skipped in that case.
			if (poller != null) {
				poller.stopPolling();
			}
			client.disconnect();
			ModbusSlaveFactory.close(slave);
		}
	}

	/**
	 * Shared with Sig200InputTest: the queued object must be a map entry whose key is the
	 * listener's name and whose value is the raw byte array.
	 */
	static void assertPdi(byte[] expected, IncomingDataObject object) {
		assertEquals(IncomingTcpDataType.MAP_ENTRY, object.getDataType());
		Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object.getDataObject();
		assertEquals("press1", entry.getKey());
		assertArrayEquals(expected, (byte[]) entry.getValue());
	}
}
