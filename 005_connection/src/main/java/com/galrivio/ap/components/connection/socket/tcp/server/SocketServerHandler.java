/*
 * Turns events from MINA TCP sessions into queued IncomingDataObject entries carrying the text,
 * the remote host and port, the local port and the payload type. messageReceived first converts
 * the payload with extractStringData, which also stores the type as a session attribute. It then
 * either forwards the text whole or cuts it into STX/ETX frames, using two session-keyed
 * collections to carry unfinished frames across reads. Every forwarded string, including the open
 * and close markers, goes through completedMessageProcessing, which enqueues it with retries and
 * logs backlog and incomplete-data warnings. sessionOpened must run before messages arrive,
 * because it creates the session's buffer and sets rawHexData.
 */
package com.galrivio.ap.components.connection.socket.tcp.server;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.properties.PropertyLoader;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.Constants;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler is responsible to handle all events that are received through the SOCKET connection.
 */
public class SocketServerHandler extends IoHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServerHandler.class);
    /**
     * Session attribute key: extractStringData writes the IncomingTcpDataType here, and
     * completedMessageProcessing reads it back into each data object.
     */
    private static final String INCOMING_DATA_TYPE = "INCOMING_DATA_TYPE";
    /**
     * Compared with the queue size after each successful enqueue; going over it only logs a
     * warning.
     */
    private Integer tcpDataBackLogWarning;
    /**
     * Shared by all sessions and reloaded from properties on each sessionOpened, so the most
     * recent open decides hex mode for every connection.
     */
    private Boolean rawHexData;

    /**
     * Constructor
     * 
     * @param localTcpQueueSizeWarning high water mark for tcp data queue size
     */
    SocketServerHandler(Integer localTcpQueueSizeWarning) {
        // A null argument means no local override, so the configured TCP server property is used
        // instead.
        if (localTcpQueueSizeWarning == null) {
            this.tcpDataBackLogWarning = PropertyLoader.getTCPServerProperty().getTcpDataBackLogWarning();
        } else {
            this.tcpDataBackLogWarning = localTcpQueueSizeWarning;
        }
    }

    /**
     * One accumulator per session id, holding frame text after STX and before ETX. It is created
     * in sessionOpened and removed in sessionClosed.
     */
    Map<Long, StringBuilder> sessionToMessageMaps = new ConcurrentHashMap<Long, StringBuilder>();
    /**
     * Session ids that have seen an STX or ETX whose frame is not yet finished. An id is removed
     * when a frame completes.
     */
    Set<Long> sessionToMessageWrappedinSTXETX =  new ConcurrentHashSet<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionOpened(final IoSession session) throws Exception {
        rawHexData = PropertyLoader.getTCPServerProperty().getRawHex();
        if (PropertyLoader.getTCPServerProperty().getTcpServerStatus()) {
            // The marker goes through the normal enqueue path before any data, so the session's
            // type attribute may still be unset.
            completedMessageProcessing("<TCP-SERVER-CONNECTION-ESTABLISHED>", session);
        }

        sessionToMessageMaps.put(session.getId(), new StringBuilder());
        LOGGER.info("[SERVER] {} has joined", session.getRemoteAddress());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionClosed(final IoSession session) throws Exception {

        if (PropertyLoader.getTCPServerProperty().getTcpServerStatus()) {
            completedMessageProcessing("<TCP-SERVER-CONNECTION-CLOSED>", session);
        }
        // Removing the buffer discards any frame that was still open when the connection ended.
        sessionToMessageMaps.remove(session.getId());
        LOGGER.info("[SERVER] {} has left.", session.getRemoteAddress());
    }



    /**
     * {@inheritDoc}
     * 
     * @param session session of the source client connection.
     * @param message Raw message received from source of type
     * {@link org.apache.mina.core.buffer.IoBuffer}/{@link java.lang.String}/{@link java.nio.ByteBuffer}/{@link java.nio.CharBuffer}/byte[]
     */
    @Override
    public void messageReceived(final IoSession session, final Object message) throws Exception {

        // Also sets INCOMING_DATA_TYPE on the session, except when an IoBuffer is hex-dumped.
        String strRawMessage = extractStringData(message, session);
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("Incoming Message : {}", strRawMessage+ session.getId());
            }


            // Check whether incoming messages are expected to be wrapped in STX/ETX

            if (!PropertyLoader.getTCPServerProperty().isStxEtxWrappedSourceMessage()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Application is configured to assume incoming messages are NOT "
                            + "intended to be wrapped in STX/ETX, forwarding raw message for processing");
                }
             // Incoming messages not wrapped in STX/ETX
                completedMessageProcessing(strRawMessage, session);

            }else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Application is configured to assume incoming messages are intended "
                            + "to be wrapped in STX/ETX, forwarding raw message for processing.");
                }

            // Cuts the text after every ETX, so each piece ends with its ETX. Example:
            // "<STX>ab<ETX><STX>cd" becomes ["<STX>ab<ETX>", "<STX>cd"], and the second piece
            // stays an open frame.
            List<String> strMessageList = new ArrayList<String>();
            int listIndex = 0;
            int rawEtxInd = strRawMessage.indexOf(Constants.ETX);

            // Split the combined message after each ETX character
            while (rawEtxInd >= 0) {
                // listIndex always equals the list size, so this add appends.
                strMessageList.add(listIndex, strRawMessage.substring(0, rawEtxInd + 1));
                strRawMessage = strRawMessage.substring(rawEtxInd + 1);
                rawEtxInd = strRawMessage.indexOf(Constants.ETX);
                listIndex++;
            }
            // rawEtxInd is always negative here; only the length test matters. It keeps a
            // non-empty tail that has no ETX.
            if (rawEtxInd < 0 && strRawMessage.length() > 0) {
                strMessageList.add(listIndex, strRawMessage);
            }

            for (String strMessage : strMessageList) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Processing Message {}",strMessage);
                }
                // Because of the split, an ETX can only be the last character of the piece, while
                // an STX can be anywhere.
                int stxIndex = strMessage.indexOf(Constants.STX);
                int etxIndex = strMessage.indexOf(Constants.ETX);

                long sessionId = session.getId();

                // if there are STX or ETX characters, mark the session as wrapped in STX/ETX

                if(!sessionToMessageWrappedinSTXETX.contains(sessionId)){
                    if(stxIndex>=0||etxIndex>=0){
                        sessionToMessageWrappedinSTXETX.add(sessionId);
                    }
                }


                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(stxIndex == -1 ? " STX does not exist " : "STX exists and is located at  " + stxIndex);
                    LOGGER.debug(etxIndex == -1 ? " ETX does not exist " : "ETX exists and is located at  " + etxIndex);
                }

                // Frame opened but not closed: the leading STX is dropped and the rest is appended
                // to the session buffer, or a new buffer is created if none exists.
                if (stxIndex == 0 && etxIndex == -1) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" Case: Start of text found, End of text not found");
                    }
                    sessionToMessageMaps.put(
                            sessionId,
                            (sessionToMessageMaps.containsKey(sessionId)
                                    ? sessionToMessageMaps.get(sessionId).append(
                                            strMessage.substring(1)) : new StringBuilder(strMessage.substring(1))));
                } else if (sessionToMessageMaps.containsKey(sessionId) && sessionToMessageWrappedinSTXETX.contains(sessionId) && stxIndex == -1 && etxIndex == -1) {
                    // Middle chunk of a marked session: appended whole. An unmarked session's
                    // plain chunk falls through to the last branch and is forwarded as is.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Case: STX previously found and ETX not found,another incomplete chunk");
                    }
                    sessionToMessageMaps.put(sessionId, sessionToMessageMaps.get(sessionId).append(strMessage));
                } else if (sessionToMessageMaps.containsKey(sessionId) && stxIndex == -1 && etxIndex >= 0) {
                    // Closing chunk: text before the ETX completes the buffered frame. Example:
                    // buffer "ab" plus piece "cd<ETX>" (etxIndex 2) gives "abcd".
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Case: Start of text not found, End of text found and we have incomplete text");
                    }
                    final StringBuilder completeMessage = sessionToMessageMaps.get(sessionId).append(strMessage.substring(0, etxIndex));
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Complete Message: {}",completeMessage);
                    }
                    completedMessageProcessing(completeMessage.toString(), session);
                    // The buffer is emptied, not removed, so the session's next frame reuses the
                    // same map entry.
                    sessionToMessageMaps.get(sessionId).delete(0,
                            sessionToMessageMaps.get(sessionId).length());
                    sessionToMessageWrappedinSTXETX.remove(sessionId);
                } else if (stxIndex == 0 && etxIndex > 0) {
                    // Whole frame in one piece. For "<STX>xy<ETX>", etxIndex is 3 and substring(1,
                    // 3) forwards "xy"; the session buffer is not touched.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" Case: Both start of text and End of text found,Complete String with STX and ETX");
                    }
                    completedMessageProcessing(strMessage.substring(1, etxIndex), session);
                    sessionToMessageWrappedinSTXETX.remove(sessionId);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Complete Message Single: {}", strMessage.substring(1, etxIndex));
                    }
                }else{
                    // Anything else is forwarded unchanged, including pieces with an STX not at
                    // position 0 or an ETX with no buffer, so control characters may reach the
                    // queue.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Case: No STX/ETX use-case");
                        LOGGER.debug("SessionId: {}", sessionId);
                        LOGGER.debug("STX: {}", stxIndex);
                        LOGGER.debug("ETX: {}", etxIndex);
                    }
                    completedMessageProcessing(strMessage, session);
                }
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exceptionCaught(final IoSession session, final Throwable cause) {

        // Logs only; the session is neither closed nor reset, so buffered frame data stays.
        if (LOGGER.isErrorEnabled()) {
            LOGGER.error("messageReceived - reason: {} session: {}", cause, session);
        }
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("Exception:", cause);
        }
    }

    /**
     * Enqueues a message for further processing, retrying on failure, and warns about a large backlog or
     * incomplete SVP data such as an unterminated <objectdata> or <heartbeatdata>.
     * 
     * @param finalMessage message to be processed
     * @param session io session
     */
    private void completedMessageProcessing(String finalMessage, final IoSession session ) {
        // The casts assume MINA reports socket addresses as InetSocketAddress, which holds for the
        // NIO socket acceptor.
        InetSocketAddress remoteAddress = (InetSocketAddress) session.getRemoteAddress();
        InetSocketAddress localAddress = (InetSocketAddress) session.getLocalAddress();
        IncomingDataObject dataObj = new IncomingDataObject(finalMessage, remoteAddress.getAddress().getHostAddress(),
                remoteAddress.getPort(), localAddress.getPort(),(IncomingTcpDataType)session.getAttribute(INCOMING_DATA_TYPE));
        // The first attempt comes first; on failure up to five more follow in a tight loop with no
        // delay. If the last retry fails, retries ends at 0 and the error is logged; success on a
        // retry leaves retries above 0.
        if (!IncomingDataQueueClass.enqueue(dataObj)) {
            int retries = 5;
            while (retries > 0 && !IncomingDataQueueClass.enqueue(dataObj)) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Object Data Enqueue FAILED {}, Will RETRY to ENQUEUE again for {} times",
                            dataObj.toString(), retries);
                }
                retries--;
            }

            if (retries == 0 && LOGGER.isErrorEnabled()) {
                LOGGER.error("Object Data Enqueue FAILED {} ", dataObj);
            }
        }else{
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[Object Data Queued for DACQ ] {}", dataObj);
            }

            // Queue size is read after this enqueue, so the warning shows the backlog including
            // this message.
            if (LOGGER.isWarnEnabled()&&IncomingDataQueueClass.queueSize() > this.tcpDataBackLogWarning) {
                LOGGER.warn("TCP Incoming queue size exceeded backlog warning limit of {}. Current Queue size : {}",
                        this.tcpDataBackLogWarning,IncomingDataQueueClass.queueSize());
            }
        }
        // Runs whether or not the enqueue worked: an opening objectdata or heartbeatdata tag with
        // no matching closing tag marks the text as incomplete.
        if (LOGGER.isErrorEnabled()
            && ((finalMessage.indexOf("<objectdata>") >= 0 && finalMessage.indexOf("</objectdata>") < 0) ||
                (finalMessage.indexOf("<heartbeatdata>") >= 0 && finalMessage.indexOf("</heartbeatdata>") < 0))) {
          LOGGER.error("INCOMPLETE SVP Protocol data (ObjectData/HeartbeatData): {}", finalMessage);

        }
    }

    /**
     * Converts the raw incoming message to a string and records its data type on the session.
     * 
     * @param raw Incoming data
     * @param session io session
     * @return generated data
     */
    private String extractStringData(final Object raw, final IoSession session) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("generateIncomingData: {}", raw);
        }
        // Each branch records the type before converting, so later frames from this session are
        // tagged with the type of the latest payload.
        if (raw instanceof String) {
            session.setAttribute(INCOMING_DATA_TYPE, IncomingTcpDataType.STRING);
            return (String) raw;
        } else if (raw instanceof byte[]) {
            session.setAttribute(INCOMING_DATA_TYPE, IncomingTcpDataType.BYTEARRAY);
            // Bytes are decoded with the platform default charset.
            return new String((byte[]) raw);
        } else if (raw instanceof ByteBuffer) {
            session.setAttribute(INCOMING_DATA_TYPE, IncomingTcpDataType.BYTEBUFFER);
            final ByteBuffer buf = (ByteBuffer) raw;
            // Reading the bytes moves the buffer position to its limit. An empty buffer falls
            // through and the method returns null.
            if (buf.hasRemaining()) {
                byte[] b = new byte[buf.remaining()];
                buf.get(b);
                return new String(b);
            }
        } else if (raw instanceof CharBuffer) {
            session.setAttribute(INCOMING_DATA_TYPE, IncomingTcpDataType.CHARBUFFER);
            final CharBuffer charBuffer = (CharBuffer) raw;
            return charBuffer.toString();
        } else if (raw instanceof IoBuffer) {
            // Hex mode renders each byte as two uppercase hex digits, e.g. bytes 0x0A and 0xFF
            // give "0AFF". No type attribute is set here, so any earlier value stays.
            if(rawHexData) {
                IoBuffer buffer = (IoBuffer) raw;

                StringBuilder hexDump = new StringBuilder();
                while (buffer.hasRemaining()) {
                    hexDump.append(String.format("%02X", buffer.get()));
                }
                return hexDump.toString();
            }else {
                session.setAttribute(INCOMING_DATA_TYPE, IncomingTcpDataType.IOBUFFER);
                final IoBuffer buf = (IoBuffer) raw;
                if (buf.hasRemaining()) {
                    byte[] b = new byte[buf.remaining()];
                    buf.get(b);
                    return new String(b);
                }
            }
        } else {
            // Any other payload type is turned into text with its toString.
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Type instance was not directly handled, using toString for {}", raw.getClass().getName());
            }
            session.setAttribute(INCOMING_DATA_TYPE, IncomingTcpDataType.OTHER);
            return raw.toString();
        }
        // Reached only for an empty ByteBuffer or an empty non-hex IoBuffer.
        return null;
    }
}
