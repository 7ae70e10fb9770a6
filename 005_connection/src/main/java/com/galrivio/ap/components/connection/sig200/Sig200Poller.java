/*
 * Runs a polling loop on its own thread that reads one IO-Link port through an IOLinkClientREST.
 * It notifies listeners under "rawData" only when the bytes differ from the last read. The
 * volatile poll and finish flags link the loop to the control methods: start and resume set poll,
 * pause clears it, and stop also sets finish. The loop then exits at the end of its current pass.
 * Failed reads are retried after a wait before the thread gives up.
 */
package com.galrivio.ap.components.connection.sig200;

import com.galrivio.ap.components.connection.utils.IPoller;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sig200Poller implements IPoller {

	Logger LOG = LoggerFactory.getLogger(Sig200Poller.class);
	private PropertyChangeSupport propertyChangeSupport;
	private IOLinkClientREST restClient = null;
	private volatile boolean poll;
	private volatile boolean finish;
	private int delayBetweenRequests;
	private int pollSwitchCheckInterval;
	private int port;
	
	private byte[] rawData;
	
	protected Sig200Poller(IOLinkClientREST restClient, int port, int delayBetweenRequests) {
		
		poll = false;
		finish = false;
		// While paused, the loop sleeps this many milliseconds between flag checks, so a resume or
		// stop can take up to 2000 ms to take effect.
		pollSwitchCheckInterval = 2000;
		this.restClient = restClient;
		this.port = port;
		this.delayBetweenRequests = delayBetweenRequests;
		propertyChangeSupport = new PropertyChangeSupport(this);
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
	
		// This compares contents, not references, because each read returns a new array; the first
		// non-null read always fires because rawData starts null.
		if(Arrays.equals(rawData, newRawData))
		{
			return;
		}
		
		propertyChangeSupport.firePropertyChange("rawData", rawData, newRawData);
		rawData = newRawData;	
	}
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		
		this.propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		
		this.propertyChangeSupport.removePropertyChangeListener(pcl);
	}

	public int getPollSwitchCheckInterval() {
		return pollSwitchCheckInterval;
	}

	public void setPollSwitchCheckInterval(int pollSwitchCheckInterval) {
		this.pollSwitchCheckInterval = pollSwitchCheckInterval;
	}
	
	@Override
	public void run() {
		
		int retryCount = 0;
		int masterReconnectInterval = 5;
		int retryThreshold = 100;
		
		while (true) {
			try {
				if (poll) {
					setRawData(restClient.readMeasurementData(port));
					
					TimeUnit.MILLISECONDS.sleep(delayBetweenRequests);
					// The count is reset only after a read and its delay both succeed, so the
					// retry budget counts consecutive failures.
					retryCount = 0;
				}
			else {
				Thread.sleep(pollSwitchCheckInterval);
			}
		}
		catch (InterruptedException e) {
				// An interrupt, e.g. an executor shutdown, ends the thread.
				Thread.currentThread().interrupt();
				break;
		}
		catch (Exception e) {
				// With a threshold of 100 and 5 s waits, the thread ends on the 101st consecutive
				// failure, about 500 s after the failures began.
				if(retryCount >= retryThreshold) {
					
					LOG.error("Unable to read from device after {} attempts. Shutting down the thread", retryCount);
					break;
				}
				
				try {
					
					retryCount++;
					TimeUnit.SECONDS.sleep(masterReconnectInterval);
				}
				catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}
				
				LOG.error("Unable to read data from device. Trying {} more times", (retryThreshold) - retryCount);
				LOG.trace(e.getMessage(), e);
		}
	      
			if(finish) {
				break;
			}
		}
		
	}
}
