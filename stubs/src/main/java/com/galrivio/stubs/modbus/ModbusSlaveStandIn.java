package com.galrivio.stubs.modbus;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.procimg.ProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands for an IO-Link master reached over Modbus TCP: j2mod's own Modbus TCP slave on 127.0.0.1
 * serving holding registers 0..count-1. Register 0 counts up every interval, so the process data
 * changes now and then and stays the same in between.
 * <p>
 * Usage: {@code ModbusSlaveStandIn [port=5020] [count=8] [intervalMs=5000]}
 */
public class ModbusSlaveStandIn {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModbusSlaveStandIn.class);

	/**
	 * Opens the slave on 127.0.0.1 with holding registers 0..count-1 holding 0..count-1 (units 0
	 * and 1 share them); change them through {@code getProcessImage(1)}, stop it with
	 * {@code ModbusSlaveFactory.close(slave)}.
	 */
	public static ModbusSlave start(int port, int count) throws ModbusException {
		SimpleProcessImage image = new SimpleProcessImage();
		for (int i = 0; i < count; i++) {
			image.addRegister(new SimpleRegister(i));
		}
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
		// j2mod's master (ModbusClientTCP) asks unit 1 by default; unit 0 serves other clients.
		slave.addProcessImage(Modbus.DEFAULT_UNIT_ID, image);
		slave.addProcessImage(1, image);
		slave.open();
		LOGGER.info("Modbus TCP slave stand-in on 127.0.0.1:{} with {} holding registers", port, count);
		return slave;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
		int count = args.length > 1 ? Integer.parseInt(args[1]) : 8;
		int intervalMs = args.length > 2 ? Integer.parseInt(args[2]) : 5000;

		ProcessImage image = start(port, count).getProcessImage(1);
		for (int value = 1;; value++) {
			Thread.sleep(intervalMs);
			image.getRegister(0).setValue(value);
			LOGGER.info("Register 0 = {}", value);
		}
	}
}
