package com.galrivio.ap.dataacquisitionandcontrol.api.parser;

import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;

/**
 * Implementations turn an IncomingDataObject into the object that gets stored. The return type is
 * left open.
 */
public interface IDataParser {

    /**
     * This method is to provide a parser method and to process the incomingDataObject from TCP/IP(request body data)
     * unique functionalities should be handled to the specific implementing classes
     * @param incomingDataObject   incoming data to be processed
     * @return Object type of processed return object for storing it to a certain database.
     */
    public Object parse(IncomingDataObject incomingDataObject);
}
