/*
 * Worker that has the injected parser turn each incoming data object into JSON, then publishes the
 * result to the sessions in the shared webSocketSessionMap. The JSON's first field name becomes
 * the channel, and the value under WSServerConstants.SYSTEM_KEY becomes the payload resource.
 * Prototype scope gives each injection its own worker.
 */
package com.galrivio.ap.examples.dacq;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.ADataParseAndStoreThread;
import com.galrivio.ap.dataacquisitionandcontrol.api.parser.IDataParser;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.WSServerConstants;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.util.WSDataPublisher;

import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Parses each queued object and publishes it to the websocket subscribers: the message type
 * (objectdata, heartbeatdata) is the channel and the device name the payload resource.
 */
@Component
@Scope("prototype")
public class SvpDataParseAndStoreThread extends ADataParseAndStoreThread {

	@Autowired
	private ConcurrentMap<String, SessionObject> webSocketSessionMap;

	public SvpDataParseAndStoreThread(IDataParser dataParser) {
		super(dataParser);
	}

	@Override
	public void processIncomingDataObject(IncomingDataObject object) {
		// The cast relies on the parser returning a JsonNode. A null result or one without fields
		// is dropped before any statistics are logged.
		JsonNode json = (JsonNode) getDataParser().parse(object);
		if (json == null || !json.fieldNames().hasNext()) {
			return;
		}
		// For {"objectdata":{...}} the type is "objectdata". findValue searches the whole tree, so
		// a nested device name is found; without one the resource is "unknown".
		String dataType = json.fieldNames().next();
		JsonNode device = json.findValue(WSServerConstants.SYSTEM_KEY);
		logDacqStatistics(dataType);
		WSDataPublisher.publishEntity(json, dataType, device == null ? "unknown" : device.asText(),
				webSocketSessionMap);
	}
}
