/*
 * Spring component that reads websocket server settings from a properties file on the classpath
 * and applies them when the server registry calls configure. It either stops early when the server
 * is disabled, or checks for a handler, picks the transport type, and registers endpoint, allowed
 * origins and handler. A missing handler or a type other than SOCKJS or RAW throws, which stops
 * server start-up.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.wsserver;

import com.galrivio.ap.components.webservice.websocket.server.annotation.EnableAPWebSocketServer;
import com.galrivio.ap.components.webservice.websocket.server.config.IAPWebSocketServerConfigurer;
import com.galrivio.ap.components.webservice.websocket.server.config.IAPWebSocketServerRegistry;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketType;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.exception.NoMessageHandlerClassFound;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.exception.UnsupportedWebSocketTypeException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

@Component
@PropertySource("classpath:properties/websocket-server-config.properties")
@EnableAPWebSocketServer
public class WebSocketServerConfig implements IAPWebSocketServerConfigurer{

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketServerConfig.class);

    @Value("${websocket.server.enable}")
    private boolean enableWSServer;

    @Value("${websocket.server.endpoint}")
    private String endpoint;

    @Value("${websocket.server.type}")
    private String type;

    /**
     * The property is split on commas without trimming, so "a.com, b.com" gives "a.com" and "
     * b.com" with a leading space.
     */
    @Value("#{'${websocket.server.origins}'.split(',')}")
    private List<String> allowedOrigins;

    @Autowired
    AbstractWebSocketHandler webSocketHandler;

    @Override
    public void configure(IAPWebSocketServerRegistry registry) {

        // The disabled check comes first, so when it is false neither the handler nor the type is
        // validated.
        if (!enableWSServer) {
            LOGGER.warn("The value enableWSServer is set to false, Platform websocket server is not started!");
            return;
        } else if (webSocketHandler == null) {
            LOGGER.error("No message handler class of type AbstractTextMessageHandler found. Cannot start websocket server!");
            throw new NoMessageHandlerClassFound("No message handler class of type AbstractTextMessageHandler found. Cannot start websocket server!");
        }

        // Matching ignores case, so "sockjs" or "Raw" in the properties file are accepted.
        if(type.equalsIgnoreCase(WebSocketType.SOCKJS.toString())){
            registry.setWebSocketType(WebSocketType.SOCKJS);
        }else if(type.equalsIgnoreCase(WebSocketType.RAW.toString())){
            registry.setWebSocketType(WebSocketType.RAW);
        }else{
            LOGGER.error(type + "is an Unsupported Websocket type. Platform supports only SOCKJS and RAW.");
            throw new UnsupportedWebSocketTypeException(type + "is an Unsupported Websocket type. Platform supports only SOCKJS and RAW.");
        }
        // Runs only after a supported type has been set, as both other branches above leave the
        // method early.
        registry
                .setEndPoint(endpoint)
                .setAllowedOrigins(allowedOrigins)
                .addHandler(webSocketHandler);
    }
}
