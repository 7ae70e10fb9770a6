/*
 * Base for text WebSocket handlers that tracks each open session in the shared session map, keyed
 * by session id. Each entry holds the session plus an empty concurrent channel set and settings
 * map. On connect it also sets Tomcat's blocking send timeout when a native Tomcat session exists.
 * On close or transport error it removes the entry, and subclasses supply message handling.
 */
package com.galrivio.ap.components.webservice.websocket.server.handler;

import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.tomcat.websocket.WsSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.adapter.NativeWebSocketSession;

public abstract class AbstractTextMessageHandler extends TextWebSocketHandler {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractTextMessageHandler.class);

    /**
     * The session map bean from APWebSocketServerBeanFactory, shared by every handler subclass.
     */
    @Autowired
    protected ConcurrentMap<String, SessionObject> sessionMap;

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        LOG.error("Websocket session established. Session Id: {}, with: {}", session.getId(), session.getUri().toString());

        // A second connect callback for an id already in the map leaves the existing entry
        // untouched.
        if (!sessionMap.containsKey(session.getId())) {
            SessionObject sessionObject = new SessionObject();
            sessionObject.setSession(session);
            sessionObject.setChannels(new CopyOnWriteArraySet<>());
            sessionObject.setSettings(new ConcurrentHashMap<>());

            //Setting BLOCK TIMEOUT for the session
            // RAW (StandardWebSocketSession) and SockJS websocket sessions both hand out the Tomcat session;
            // SockJS HTTP (polling, streaming) sessions have none, so no timeout is set for them.
            WsSession nativeSession = session instanceof NativeWebSocketSession
                    ? ((NativeWebSocketSession) session).getNativeSession(WsSession.class) : null;
            if (nativeSession != null) {
                Long blockSendTimeout = (Long) nativeSession.getUserProperties().get("org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT");
                LOG.info("***********Websocket Block timeout is {} ms, default would be 20sec*******", blockSendTimeout);
                // Worked case: with no value on the session this becomes 60000 ms, and if the
                // system property is set to 30000 the final value is 30000.
                blockSendTimeout = blockSendTimeout == null ? 60000L : blockSendTimeout;
                blockSendTimeout = Long.valueOf(System.getProperty("org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT", String.valueOf(blockSendTimeout)));  //a system property overrides the value
                nativeSession.getUserProperties().put("org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT", blockSendTimeout);
                // Integer division: 60000 ms logs as 60 sec, and 1500 ms would log as 1 sec.
                LOG.info("***********Connection Established with id {}, and setting Block timeout {} sec*******", session.getId(), blockSendTimeout / 1000);
            }
            
            // The entry is added only after the timeout step, so other code sees it once the
            // session is fully set up.
            sessionMap.put(session.getId(), sessionObject);
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) {
        LOG.info("Websocket session session closed. Session Id: {}, with: {}. Reason for closing: {}", session.getId(), session.getUri().toString(), closeStatus);
        // Logs the current call stack, one line per frame, to record which code path closed the
        // session.
        for(StackTraceElement el:Thread.currentThread().getStackTrace())
        {
            LOG.info("----{}.{}, LineNo: {}", el.getClassName(), el.getMethodName(), el.getLineNumber());
        }
        // An id that is already gone, for example after handleTransportError, is skipped.
        if (sessionMap.containsKey(session.getId())) {
            sessionMap.remove(session.getId());
        }
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        LOG.error("Error occured in Websocket communication. Error: {}, {}", exception.getMessage(), exception);
        LOG.trace(exception.getMessage(), exception);
        //Incase session timedout without clean close, session object needs cleanup
        if (sessionMap.containsKey(session.getId())) {
            sessionMap.remove(session.getId());
        }
    }

    /**
     * Redeclared as public with no throws clause, so subclasses must handle incoming text without
     * throwing checked exceptions.
     */
    public abstract void handleTextMessage(WebSocketSession session, TextMessage message);
}
