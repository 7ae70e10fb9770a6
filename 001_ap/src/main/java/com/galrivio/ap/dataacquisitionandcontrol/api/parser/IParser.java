package com.galrivio.ap.dataacquisitionandcontrol.api.parser;

import com.galrivio.ap.dataacquisitionandcontrol.api.broker.DataAccessBroker;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.type.DataType;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.type.MediaType;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Each implementation ties a data type and a media type to its identifiers and to the broker that
 * persists the result. dataType and mediaType decide which parser handles an intercepted POST
 * body. transformMedia produces the ByteBuffer for media; parse produces the string form.
 */
@Deprecated
public interface IParser {

    /**
     * @param data Object type of data to be returned as processed data
     * This method is to parse the incoming data to either STRING type or a REFERENCE IDENTIFIER to locate the media
     * @return String datatype to be persisted and will be helpful if any of the Identifier was not put in place.
     */
    public String parse(Object data);

    /**
     * This method is to transform received object to ByteBuffer so that media can be stored properly.
     * @param data Object type of data to be returned as processed data
     * @return ByteBuffer datatype of Object to be persisted via dataAccessBroker.
     */
    public ByteBuffer transformMedia(Object data);

    /**
     * Data type of the given input which helps in deciding which parser should be used when POST data is intercepted.
     * @return data type of the input
     */
    public DataType dataType();

    /**
     * Media type specifies which type of content is received as part of POST body from a client.
     * @return Media Type of the content
     */
    public MediaType mediaType();

    /**
     * Each parser will have one XPATH EXPRESSION so that this attribute will be considered as the reference value to save the items to be saved to databases
     * @return Unique Identifier to be of from Xpath expression
     */
    public List<String> uniqueIdentifiers();

    /**
     * This method can be used to add a custom identifier.
     * @return user defined unique identifiers
     */
    public List<String> userDefinedUniqueIdentifier();

    /**
     * DataAccessBroker Object to link which database query is to be executed.
     * @return linked DataAccessBroker
     */
    public DataAccessBroker linkDataAccessBroker();
}
