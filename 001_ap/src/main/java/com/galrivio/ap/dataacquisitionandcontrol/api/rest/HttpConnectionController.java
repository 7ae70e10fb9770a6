package com.galrivio.ap.dataacquisitionandcontrol.api.rest;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.ADataParseAndStoreThread;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.starter.AcquisitionAndControlStarter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/*
This controller is used to handle POST requests whose body is queued for processing.
*/
@CrossOrigin
@RestController
@RequestMapping("/svp")
public class HttpConnectionController {

    /**
     * Data parse and store threads
     */
    List<ADataParseAndStoreThread> dataParseAndStoreThreads = new ArrayList<ADataParseAndStoreThread>();

    /**
     * Logs under the AcquisitionAndControlStarter category, not this controller's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AcquisitionAndControlStarter.class);

    @Autowired
    private ApplicationContext appContext;

    /**
     * @param requestBody body of data that is posted to the webservice running in this application
     * @param request POST request that contains the body
     * @return whether the object was successfully queued or not
     */
    @PostMapping(value = { "/data-input", "/2.1/data-input" })
    @ResponseBody
    public String queuePostBody(@RequestBody String requestBody, HttpServletRequest request) {

        // A body that is null is answered with "Bad Request" text.
        if (requestBody != null) {

            // The address is the client's. The port is this server's own port, not the client's.
            IncomingDataObject incomingDataObject = new IncomingDataObject(requestBody, request.getRemoteAddr(),
                    request.getServerPort(), IncomingTcpDataType.STRING);

            // The result of enqueue only changes the response text. All three outcomes return HTTP
            // 200.
            if (IncomingDataQueueClass.enqueue(incomingDataObject)) {
                return "Object Queued";
            } else {
                return "Object Failed to Queue";
            }

        }
        return "Bad Request";
    }

}
