/*
 * Converts the object's data string from XML to an org.json object, then re-reads its text as a
 * Jackson tree keyed by the root element name. Any conversion failure is logged and gives null.
 */
package com.galrivio.ap.examples.dacq;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.parser.IDataParser;

import org.json.JSONException;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Turns one SVP XML message, e.g. {@code <objectdata>...</objectdata>}, into JSON whose single
 * field is the message type. Anything that is not XML gives null.
 */
@Component
@Scope("prototype")
public class SvpXmlDataParser implements IDataParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(SvpXmlDataParser.class);

	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public JsonNode parse(IncomingDataObject incomingDataObject) {
		String xml = incomingDataObject.getDataString();
		try {
			// The true flag keeps values as strings, so "000001" stays "000001" rather than
			// becoming the number 1.
			return objectMapper.readTree(XML.toJSONObject(xml, true).toString());
		} catch (JSONException | JsonProcessingException | NullPointerException e) {
			LOGGER.warn("Not an SVP XML message, skipped: {}", xml);
			return null;
		}
	}
}
