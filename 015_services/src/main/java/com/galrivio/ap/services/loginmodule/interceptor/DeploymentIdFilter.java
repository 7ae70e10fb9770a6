/*
 * Runs early in the servlet filter chain (order 1) and tags each HTTP request with the current
 * license's deployment id. For JSON or untyped requests, it also swaps in a wrapper whose decoded
 * body is stored in a request attribute before the chain continues.
 */
package com.galrivio.ap.services.loginmodule.interceptor;

import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.service.ILicenseService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class DeploymentIdFilter implements Filter {
	@Autowired
	ILicenseService licenseService;
	@Autowired
	Environment env;

	private static final Logger LOG = LoggerFactory.getLogger(DeploymentIdFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		LOG.debug("Adding deployment-id to req : {}", req.getRequestURI());
		// With no license service injected, or no license instance, the deployment-id attribute is
		// set to null and the request still proceeds.
		LicenseDTO licenseDTO = null != licenseService ? licenseService.getLicenseInstance() : null;
		// A license with a null id triggers one refresh and re-read. If the id is still missing,
		// only a debug message is logged.
		if (licenseDTO != null && licenseDTO.getId() == null) {
			licenseService.refreshApLicnese();
			licenseDTO = licenseService.getLicenseInstance();
			if (licenseDTO == null || licenseDTO.getId() == null) {
				LOG.debug("Found license without deployment ID. will cause login issues.");
			}
		}
		req.setAttribute("deployment-id", (licenseDTO != null) ? licenseDTO.getId() : null);
		// This is an exact, case-insensitive match, so a header such as
		// application/json;charset=UTF-8 skips body caching.
		if(req.getContentType() == null || "application/json".equalsIgnoreCase(req.getContentType())) {
			cacheRequestBody(request, response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}
	
	private void cacheRequestBody(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {
		// Later filters and handlers receive this wrapper instead of the original request. The
		// body is decoded with the request's declared charset, or UTF-8 when none is set. An
		// unrecognised charset name throws UnsupportedEncodingException.
		CachedBodyHttpServletRequest wrapped = new CachedBodyHttpServletRequest(
				(HttpServletRequest) request);

		// Save the entire request content in to the requests attribute
		String body = new String(wrapped.getCachedBody(),
				(request.getCharacterEncoding() != null) ? request.getCharacterEncoding()
						: StandardCharsets.UTF_8.name());
		wrapped.setAttribute("cachedRequestBody", body);
		filterChain.doFilter(wrapped, response);
	}

}
