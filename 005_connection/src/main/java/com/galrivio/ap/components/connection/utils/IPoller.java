package com.galrivio.ap.components.connection.utils;

import java.beans.PropertyChangeListener;

/**
 * This interface defines the methods required for constructing general polling
 * services to support read-only or two-way communication.
 *
 */
public interface IPoller extends Runnable {

  /**
   * Being a Runnable, a poller can be handed to a thread or executor.
   */
  public void startPolling();

  public void pausePolling();

  public void resumePolling();

  public void stopPolling();

  public void addPropertyChangeListener(PropertyChangeListener l);

  public void removePropertyChangeListener(PropertyChangeListener l);

}
