/*
 * Contract for reading a device's IO-Link port data and for creating a poller that repeats those
 * reads.
 */
package com.galrivio.ap.components.connection.sig200;

import com.galrivio.ap.components.connection.utils.IPoller;

public interface IIOLinkClient {

	public byte[] readMeasurementData(int port);
	public String readVariable(int port, String varName);
	public IPoller createDevicePoller(int port, int delayBetweenRequests);
	
}
