/*
 * Receives property-change events whose new value is a byte array and passes that array on to the
 * shared incoming data queue. The device name given at construction becomes the key of a map entry
 * whose value is the array, queued with the MAP_ENTRY type tag. An empty device name means each
 * event is still kept in the field but nothing is queued.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.util;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractMap;
import java.util.Map;

public class PDIListener implements PropertyChangeListener {
  
  private byte[] pdi;
  private String device = "";
  
  public PDIListener(String device) {
    this.device = device;
    
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // The cast throws ClassCastException if the event carries anything other than a byte array; a
    // null new value passes the cast and is queued as a null value.
    this.pdi = (byte[]) evt.getNewValue();
    if(!this.device.isEmpty()) {
      Map.Entry<String, Object> entry = new AbstractMap.SimpleEntry<>(device, this.pdi);
      IncomingDataQueueClass.enqueue(new IncomingDataObject(entry, IncomingTcpDataType.MAP_ENTRY));
    }

  }

}
