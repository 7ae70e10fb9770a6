package com.galrivio.ap.components.connection.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.galrivio.ap.components.connection.utils.IPoller;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run() reads a fixed register block while polling is on and notifies listeners only when the
 * bytes change.
 */
public class ModbusPoller implements IPoller {
	private static final Logger LOG = LoggerFactory.getLogger(ModbusPoller.class);
	
	private PropertyChangeSupport propertyChangeSupport;
	private ModbusClientTCP modbusClient = null;

	/**
	 * Volatile so changes made by the control methods are seen by the polling thread.
	 */
	private volatile boolean poll = false;
	/**
	 * Once set, run() exits after the current poll returns, and no method clears it.
	 */
	private volatile boolean finish = false;

	private int addr = 1000;
	private int delayBetweenRequests = 100;
	private int pollSwitchCheckInterval = 2000;

	private short count;
	private byte[] rawData;
	
	private int retryCount = 0;
	
	protected ModbusPoller(ModbusClientTCP modbusClientTCP, int addr, short count, int delayBetweenRequests) {
		modbusClient = modbusClientTCP;
		this.addr = addr;
		this.count = count;
		this.delayBetweenRequests = delayBetweenRequests;

		this.propertyChangeSupport = new PropertyChangeSupport(this);
	}

	@Override
	public synchronized void pausePolling() {
		poll = false;
	}
	
	@Override
	public synchronized void resumePolling() {
		poll = true;
	}

	@Override
	public synchronized void stopPolling() {
		poll = false;
		finish = true;
	}
	
	@Override
	public synchronized void startPolling() {
		poll = true;
	}
	
	private void setRawData(byte[] newRawData) {
		// Identical reads fire no event, and the first read always fires because rawData starts as
		// null.
		if (Arrays.equals(rawData, newRawData))
			return;

		// Notify anybody listening of the raw data update
		propertyChangeSupport.firePropertyChange("rawData", this.rawData, newRawData);
		this.rawData = newRawData;

	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeSupport.removePropertyChangeListener(pcl);
	}

	public int getPollSwitchCheckInterval() {
		return pollSwitchCheckInterval;
	}

	public void setPollSwitchCheckInterval(int pollSwitchCheckInterval) {
		this.pollSwitchCheckInterval = pollSwitchCheckInterval;
	}

	@Override
	public void run() {
		int masterReconnectInterval = 5; //seconds
		// retryCount is reset only by a successful reconnect, not by successful reads. Giving up
		// takes at least 100 waits of 5 s, about 500 s.
		final int retryThreshold = 100; //try 100 times before exiting gracefully
		do {
			try {
				poll();
			} catch (Exception e) {
				//Fail if we have tried too many times to reconnect.
				if(retryCount >= retryThreshold) {
					LOG.error("Unable to reconnect to master after {} attempts. Shutting down the thread", retryCount);
					return;
				}
				LOG.error("Unable to reconnect to master. Sleeping {} seconds before retrying.", masterReconnectInterval);
				try {
					retryCount++;
					TimeUnit.SECONDS.sleep(masterReconnectInterval);
				} catch (InterruptedException e1) {
					// The thread is already going down. Do not log this.
					Thread.currentThread().interrupt();
				}
			}
		} while (!finish && !Thread.currentThread().isInterrupted());
		
	}

	private void poll() throws Exception {
		try {
			if (poll) {
				setRawData(modbusClient.readMeasurementData(addr, count));
				TimeUnit.MILLISECONDS.sleep(delayBetweenRequests);
			} else {
				// While paused, the flag is rechecked only every pollSwitchCheckInterval ms (2000
				// by default), so a resume can take that long to act.
				Thread.sleep(pollSwitchCheckInterval);
			}
		} catch (InterruptedException e) { //Probably the sleep call.
			// The interrupt status is restored and poll returns normally, so run() ends its loop.
			Thread.currentThread().interrupt();
		} catch(ModbusException e) {
			LOG.error("Unable to read data from device. Trying to reconnect to master..", e);
			// A device that answers with an exception (e.g. an address it does not have) would
			// otherwise be asked again at once, without end.
			TimeUnit.MILLISECONDS.sleep(delayBetweenRequests);
			// If connect throws, the exception reaches run(), which counts a retry and sleeps
			// before polling again.
			modbusClient.connect();
			retryCount = 0;
		}
		
	}

}
