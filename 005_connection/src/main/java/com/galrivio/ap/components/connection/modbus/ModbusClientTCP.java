package com.galrivio.ap.components.connection.modbus;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.galrivio.ap.components.connection.utils.IPoller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusClientTCP extends ModbusTCPMaster {
	private static final Logger LOG = LoggerFactory.getLogger(ModbusClientTCP.class);
	


	/**
	 * addr is "host" (Modbus port 502) or "host:port".
	 */
	public ModbusClientTCP(String addr) {
		super(addr.split(":")[0], addr.contains(":") ? Integer.parseInt(addr.split(":")[1]) : Modbus.DEFAULT_PORT);
	}

	// TODO Fix all these methods to take in custom return types instead of always
	// getting byte[]


	public byte[] readMeasurementData(int address, short count) throws ModbusException {
		// Each register yields two bytes in the order toBytes gives them; e.g. count 3 gives a
		// 6-byte result.
		Register[] registers = null;
		byte[] bytes = new byte[2 * count];
		registers = readMultipleRegisters(address, count);
		int i = -1;
		for (Register register : registers) {
			i++;
			bytes[i] = register.toBytes()[0];
			i++;
			bytes[i] = register.toBytes()[1];
		}
		return bytes;
	}

	public boolean sendISDURequest(int address, short index, short subindex, byte[] payload, short opcode) {
		Register[] registers;
		
		// Registers hold two bytes each, so an odd payload gets one trailing zero; e.g. 5 bytes
		// become 6 and fill 3 registers.
		if (payload.length % 2 != 0) {
			// Zero pad the end of the array
			byte[] padded = new byte[payload.length + 1];
			int i = 0;
			for (byte b : payload) {
				padded[i++] = b;
			}
			padded[i] = 0; // Add zero byte
			payload = padded;
		}

		// TODO Add support to modify multiple dataset requests

		LOG.debug("opcode = {}, payload length = {}", opcode, payload.length);

		// Write opcode, index, subindex (low byte each), data length, then the payload two bytes per register
		registers = new Register[4 + (payload.length / 2)];

		// Registers 0 to 3 form the header, so the array holds 4 plus half the padded payload;
		// e.g. 6 payload bytes give 7 registers.
		registers[0] = new SimpleInputRegister(opcode & 0xFF);
		registers[1] = new SimpleInputRegister(index & 0xFF);
		registers[2] = new SimpleInputRegister(subindex & 0xFF);
		// This is the padded length, so an odd payload reports one byte more than the caller
		// passed.
		registers[3] = new SimpleInputRegister(payload.length);
		for (int i = 0; i < (payload.length / 2); i++) {
			registers[4 + i] = new SimpleInputRegister(payload[(2 * i)], payload[(2 * i) + 1]);
		}

		try {
			// A write failure is reported through the false return, not as an exception.
			writeMultipleRegisters(address, registers);
		} catch (ModbusException e) {
			LOG.error("ModbusException thrown; Unable to make ISDU Request.",e);
			return false;
		}

		return true;
	}

	public byte[] readISDUResponse(int address, short count) throws ModbusException {
		// Uses the same register-to-byte unpacking as measurement reads.
		return readMeasurementData(address, count);
	}

	public IPoller createDevicePoller(int address, short count, int delayBetweenRequests) {
		return new ModbusPoller(this, address, count, delayBetweenRequests);
	}
}
