/*
 * Reads IO-Link process data from a SIG200 over its REST API. readMeasurementData posts a JSON
 * request naming the port to /api/readPort and returns the process-data bytes. createDevicePoller
 * wraps this client in a Sig200Poller that repeats that read in a loop.
 */
package com.galrivio.ap.components.connection.sig200;

import com.galrivio.ap.components.connection.utils.IPoller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class IOLinkClientREST implements IIOLinkClient{

	private String baseUrl;
	private RestTemplate restTemplate = new RestTemplate();
	private static final Logger LOG = LoggerFactory.getLogger(IOLinkClientREST.class);

	public IOLinkClientREST(String ip, int port, String protocol) {
		
		this.baseUrl = protocol + "://" + ip + ":" + port;
	}
	
	@Override
	public byte[] readMeasurementData(int iolinkPort) {
		
		Sig200RequestHeader reqHeader = new Sig200RequestHeader();
		reqHeader.setPortNumber(iolinkPort);
		
		Sig200RequestData reqData = new Sig200RequestData();
		reqData.setProcessData("in");
		
		Sig200Request request = new Sig200Request();
		request.setHeader(reqHeader);
		request.setData(reqData);
		
		ResponseEntity<Sig200Response> responseEntity = restTemplate.exchange(baseUrl + "/api/readPort", HttpMethod.POST, new HttpEntity<>(request), Sig200Response.class);

		Sig200Response response = responseEntity.getBody();
		// A non-zero header status means the device did not deliver the data. The status and
		// message are logged, and four zero bytes are returned instead of throwing, so a poller
		// sees a value rather than an error.
		if(response.getHeader().getStatus() != 0) {
			LOG.error("Error while reading data from SIG200 \\{Status={}, Message={}\\}", response.getHeader().getStatus(), response.getHeader().getMessage());
			return new byte[] {0, 0, 0, 0};
		}
		
		return responseEntity.getBody().getData().getProcessDataIn();
	}

	@Override
	public String readVariable(int port, String varName) {
		
		return null;
	}
	
	@Override
	public IPoller createDevicePoller(int port, int delayBetweenRequests) {
		
		return new Sig200Poller(this, port, delayBetweenRequests) ;
	}

}
