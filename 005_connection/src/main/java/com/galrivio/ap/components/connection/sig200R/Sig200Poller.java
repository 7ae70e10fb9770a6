package com.galrivio.ap.components.connection.sig200R;

import com.galrivio.ap.components.connection.utils.IPoller;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically queries process data from SIG200 device on specified port. Logic
 * Editor's REST protocol or SOPAS fallback protocol is used. See
 * <code>fromLogicEditor</code>. Once a changed result is received it fires
 * propertyChange (see <code>PropertyChangeSupport</code>). Set polling delay using
 * <code>delayBetweenRequests</code>.
 * 
 */
public class Sig200Poller implements IPoller {

	Logger LOG = LoggerFactory.getLogger(Sig200Poller.class);
	private PropertyChangeSupport propertyChangeSupport;
	private ISIG200Client sig200Client = null;
	/**
	 * Volatile because run reads poll and finish without the lock the setters hold.
	 */
	private volatile boolean poll;
	private volatile boolean finish;
	private int delayBetweenRequests;
	private int pollSwitchCheckInterval;
	private boolean fromLogicEditor;
	private int port;
	/**
	 * Starts as "" rather than null so equals can be called before the first read.
	 */
	private String sig200Response;

	/**
	 * Creates new poller configured with boolean variables: {@link Sig200Poller#poll}
	 * = false, {@link Sig200Poller#finish}=false,
	 * {@link Sig200Poller#pollSwitchCheckInterval} = 2000,
	 * {@link Sig200Poller#sig200Response} = "" and with the parameters:
	 * 
	 * @param sig200Client
	 *            Client on SIG200 device to be configured and used
	 * @param port
	 *            port of sig200 device to use
	 * @param fromLogicEditor
	 *            is logic editor used on sig200 device
	 * @param delayBetweenRequests
	 *            in ms
	 */
	protected Sig200Poller(final ISIG200Client sig200Client, final int port, final boolean fromLogicEditor,
			final int delayBetweenRequests) {
		this.poll = false;
		this.finish = false;
		this.pollSwitchCheckInterval = 2000;
		this.sig200Response = "";
		this.sig200Client = sig200Client;
		this.fromLogicEditor = fromLogicEditor;
		this.port = port;
		this.delayBetweenRequests = delayBetweenRequests;
		this.propertyChangeSupport = new PropertyChangeSupport(this);
	}

	@Override
	public synchronized void pausePolling() {
		this.poll = false;
	}

	@Override
	public synchronized void resumePolling() {
		this.poll = true;
	}

	@Override
	public synchronized void stopPolling() {
		this.poll = false;
		this.finish = true;
	}

	@Override
	public synchronized void startPolling() {
		this.poll = true;
	}

	/**
	 * Duplicates are dropped, so listeners get one event per distinct response, including messages
	 * returned in place of content.
	 */
	private void setSig200Response(final String newSig200Response) {
		LOG.debug("Response from SIG200 {}", newSig200Response);
		if (Objects.equals(this.sig200Response, newSig200Response)) {
			return;
		}

		// Fired before the field is updated so the event carries the previous response as the old
		// value.
		this.propertyChangeSupport.firePropertyChange("sig200Response", this.sig200Response, newSig200Response);
		this.sig200Response = newSig200Response;
	}

	@Override
	public void addPropertyChangeListener(final PropertyChangeListener pcl) {
		this.propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	@Override
	public void removePropertyChangeListener(final PropertyChangeListener pcl) {
		this.propertyChangeSupport.removePropertyChangeListener(pcl);
	}

	public int getPollSwitchCheckInterval() {
		return this.pollSwitchCheckInterval;
	}

	public void setPollSwitchCheckInterval(final int pollSwitchCheckInterval) {
		this.pollSwitchCheckInterval = pollSwitchCheckInterval;
	}

	@Override
	public void run() {
		int retryCount = 0;
		final int masterReconnectInterval = 5;
		final int retryThreshold = 100;

		// A stop takes effect only after the current read and sleep finish, and a pause only after
		// the running read.
		while (true) {
			try {
				if (this.poll) {
					this.setSig200Response(this.sig200Client.readProcessData(this.port, this.fromLogicEditor));
					TimeUnit.MILLISECONDS.sleep(this.delayBetweenRequests);
					// Reset only after a read and the full delay succeed, so the threshold counts
					// consecutive failures.
					retryCount = 0;
				} else {
					Thread.sleep(this.pollSwitchCheckInterval);
				}
			}
			catch (final InterruptedException e) {
				// An interrupt, e.g. an executor shutdown, ends the thread.
				Thread.currentThread().interrupt();
				return;
			}
			catch (final Exception e) {
				// Up to 100 retries 5 s apart come before the thread returns, which is roughly 500
				// s of continuous failure.
				if (retryCount >= retryThreshold) {
					LOG.error("Unable to read from device after {} attempts. Shutting down the thread", retryCount);
					return;
				}

				try {
					retryCount++;
					// A fixed 5 s back-off applies whatever delayBetweenRequests is.
					TimeUnit.SECONDS.sleep(masterReconnectInterval);
				} catch (final InterruptedException e1) {
					Thread.currentThread().interrupt();
					return;
				}

				LOG.error("Unable to read data from device. Trying {} more times", retryThreshold - retryCount);
				LOG.trace(e.getMessage(), e);
			}

			if (this.finish) {
				break;
			}
		}
	}
}
