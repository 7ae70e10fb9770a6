/*
 * Talks to a media server's HTTP API to list, create or update, and delete its clients, and scans
 * a network range for hosts that accept TCP connections on a given port. Each client call is first
 * sent as is. On HTTP 401 it is retried with a session cookie, taken from the cookie service's
 * per-host cache or obtained by logging in with the configured credentials. If that cookie is also
 * refused, a fresh login cookie is fetched and the call is tried a last time. Hosts are base URLs
 * ending in a slash, to which paths such as "3.0/clients" are appended directly.
 */
package com.galrivio.ap.components.mediaserver.services.v3;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.mediaserver.dto.v3.ClientDTO;
import com.galrivio.ap.components.mediaserver.dto.v3.MediaServerClientsDTO;
import com.galrivio.ap.components.mediaserver.dto.v3.MediaServerLoginDTO;
import com.galrivio.ap.components.mediaserver.exception.MediaApiException;
import com.galrivio.ap.components.mediaserver.exception.MediaServerAuthorizationException;
import com.galrivio.ap.components.mediaserver.exception.MediaServerGetClientsException;
import com.galrivio.ap.components.mediaserver.exception.MediaServerNotFoundException;
import com.galrivio.ap.components.mediaserver.exception.MediaServerNotUpdatedException;
import com.galrivio.ap.components.mediaserver.exception.MediaServerSettingsException;
import com.galrivio.ap.components.mediaserver.exception.MediaServerVersionException;
import com.galrivio.ap.components.mediaserver.services.IMediaServerAuthentication;
import com.galrivio.ap.components.mediaserver.services.IMediaServerCookieService;
import com.galrivio.ap.decryptor.rsa.IRSADecryptor;
import com.galrivio.ap.global.exception.ValidationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryOperations;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A Spring singleton whose only fields are injected collaborators and properties, so cookies live
 * in the cookie service and every request builds its own headers.
 */
@Service
public class MediaServerClientsService implements IMediaServerClientsService {
    private static final Logger LOG = LoggerFactory.getLogger(MediaServerClientsService.class);
    /**
     * These are error keys, not readable text, handed to the exceptions thrown to callers.
     */
    private static final String MEDIA_SERVER_GET_CLIENTS_FAILED_KEY = "mediaServerGetClientsFail";
    private static final String MEDIA_SERVER_VERSION_ERROR_KEY = "mediaServerVersionError";
    private static final String GET_CLIENTS_ERROR_MSG ="Error while getting Media Server Clients. " +
            "Error: {}";

    /**
     * Every media server request in this class goes through this template, so its error handler
     * decides which status codes arrive as HttpClientErrorException and which arrive as ordinary
     * responses.
     */
    @Autowired
    @Qualifier("msRestTemplate")
    private RestTemplate restTemplate;

    /**
     * Only verifyActiveMediaServer uses this retry policy; the client calls rely on getApiCall's
     * loop or the cookie fallback chain instead.
     */
    @Autowired
    @Qualifier("retryOperations")
    private RetryOperations retry;

    @Autowired
    @Lazy
    private IRSADecryptor decryptionService;

    /**
     * The cookie service caches cookies by host and performs logins; it is resolved lazily on
     * first use.
     */
    @Autowired
    @Lazy
    private IMediaServerCookieService mediaServerCookieService;

    /**
     * This is used only when the credential-based getClients has no cookie and must post a login
     * itself.
     */
    @Autowired
    @Lazy
    private IMediaServerAuthentication mediaServerAuthentication;

    /**
     * These are the credentials for every cookie login except the credential-based getClients,
     * which passes its own.
     */
    @Value("${mediaserver.api.username}")
    private String msUsername;

    @Value("${mediaserver.api.password}")
    private String msPassword;

    /**
     * Returns the cached cookie for host, or logs in with the configured credentials when the
     * cache has none. A blank host yields null without calling the cookie service, and callers
     * treat that the same as a failed login.
     */
    private String getCookie(String host, boolean isHttpsEnabled) {
        String cookie = null;
        if(StringUtils.isNotBlank(host)) {
            cookie = mediaServerCookieService.getCachedCookie(host);
            if (StringUtils.isBlank(cookie)) {
                cookie = mediaServerCookieService.getMediaServerCookie(host, msUsername, msPassword, isHttpsEnabled);
            }
        }
        return cookie;
    }


    /**
     * Does the same lookup with caller-supplied credentials, but the cache is checked by host
     * alone, so a cookie already cached for the host is reused whatever user and pwd are passed.
     */
    private String getCookie(String host, String user, String pwd,boolean isHttpsEnabled) {
        String cookie = null;
        if(StringUtils.isNotBlank(host)) {
             cookie = mediaServerCookieService.getCachedCookie(host);
            if (StringUtils.isBlank(cookie)) {

                cookie = mediaServerCookieService.getMediaServerCookie(host, user, pwd,isHttpsEnabled);
            }
        }
        return cookie;
    }

    @Override
    public MediaServerClientsDTO getClients(String host, boolean isHttpsEnabled)
            throws MediaServerGetClientsException, MediaServerAuthorizationException {

        String url = null;
        HttpHeaders headers = new HttpHeaders();
        // The start time is taken before the first attempt, so the logged duration includes every
        // cookie retry.
        Long start = System.currentTimeMillis();
        MediaServerClientsDTO result = null;

        try {
            url = host + "3.0/clients";

            // try to call with no cookie.
            result = getClientsDto(url, headers);
        }catch(MediaServerAuthorizationException e) {
            result = getMediaServerClientsWithCookie(url, host,  isHttpsEnabled);
        }catch (HttpClientErrorException e) {
            if (HttpStatus.UNAUTHORIZED.equals(e.getStatusCode())) {
                // retry with a cached or freshly obtained cookie.
                result = getMediaServerClientsWithCookie(url, host, isHttpsEnabled);

                // With no cookie-authenticated result, the original 401 is rethrown so the caller
                // still sees the authorization failure.
                if (result == null) {
                    throw e;
                }
            }else if (HttpStatus.BAD_REQUEST.equals(e.getStatusCode())) {
                LOG.error("MS gave Bad Request Error {} \n for the GET url {}",
                        e.getMessage(), url);
            } else {
                LOG.error("MS gave Error {} \n for the GET url {} \n Headers = {}",
                        e.getMessage(),url, headers);
            }
        } catch (RestClientException e) {
            // The second format argument has no placeholder, so the message names only the url.
            String errorMsg = String.format("Media server is unavailable. URL %s is not valid",url, "3.0/clients");
            if (LOG.isErrorEnabled()) {
                LOG.error("ERROR = {} \n {}", e.getMessage(), e);
                LOG.error(GET_CLIENTS_ERROR_MSG, errorMsg);
            }
            // Transport and server errors become a ValidationException with the get-clients key,
            // keeping the cause.
            throw new ValidationException(MEDIA_SERVER_GET_CLIENTS_FAILED_KEY, e);
        }catch(ValidationException e) {
            String errorMsg = String.format("Media server is unavailable. URL %s is not valid",url, "3.0/clients");
            if (LOG.isErrorEnabled()) {
                LOG.error("ERROR = {} \n {}", e.getMessage(), e);
                LOG.error(GET_CLIENTS_ERROR_MSG, errorMsg);
            }
            // A ValidationException raised on the way is wrapped again, keeping its message as the
            // key.
            throw new ValidationException(e.getMessage(),e);
        } catch(Exception ex){
            String errorMsg = String.format("Media server is unavailable. URL %s is not valid",url, "3.0/clients");
            if (LOG.isErrorEnabled()) {
                LOG.error("ERROR = {} \n {}", ex.getMessage(), ex);
                LOG.error(GET_CLIENTS_ERROR_MSG, errorMsg);
            }
            // Any other failure becomes MediaServerGetClientsException with the get-clients key;
            // the cause is only logged.
            throw new MediaServerGetClientsException(MEDIA_SERVER_GET_CLIENTS_FAILED_KEY);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("******* getClients call to url '{}' took {} (ms). Response: {}",
                    url, (System.currentTimeMillis() - start), result);
        }

        return result;
    }

    /**
     * Sends one GET with the given headers and returns the body only for status 200. A 401 thrown
     * by RestTemplate becomes MediaServerAuthorizationException, which drives the cookie fallback
     * in the callers. Every other failure, I/O errors included, is logged and gives null. Only
     * header names are logged, so cookie values stay out of the log.
     */
    private MediaServerClientsDTO getClientsDto(String url, HttpHeaders headers) throws MediaServerAuthorizationException{
        try{
            ResponseEntity<MediaServerClientsDTO> response = restTemplate.exchange(url, HttpMethod.GET,
                    new HttpEntity<Object>(headers), MediaServerClientsDTO.class);
            if(response == null){
                return null;
            }
            // Any status other than 200, other 2xx codes included, leads to null below.
            if(!HttpStatus.OK.equals(response.getStatusCode())){
                if(HttpStatus.UNAUTHORIZED.equals(response.getStatusCode())){
                    throw new MediaServerAuthorizationException("Not Authorized : "+response.getStatusCodeValue());
                }else if (HttpStatus.BAD_REQUEST.equals(response.getStatusCode())) {
                        LOG.error("MS gave Bad Request Error for the GET url {} \n Headers = {}",
                                url, headers.keySet());
                }else{
                    LOG.error("MS gave Error for the GET url {} \n Headers = {}",
                            url, headers.keySet());
                }
                return null;
            }
            return response.getBody();
        } catch(HttpClientErrorException e){
            if(HttpStatus.UNAUTHORIZED.equals(e.getStatusCode())){
                throw new MediaServerAuthorizationException("Not Authorized : "+ e.getMessage());
            }else if (HttpStatus.BAD_REQUEST.equals(e.getStatusCode())) {
                LOG.error("MS gave Bad Request Error {} \n for the GET url {} \n Headers = {}",
                        e.getMessage(), url, headers.keySet());
            } else {
                LOG.error("MS gave Error {} \n for the GET url {} \n Headers = {}",
                        e.getMessage(), url, headers.keySet());
            }
        }catch(Exception e){
            LOG.error("MS gave Error {} \n for the GET url {} \n Headers = {}",
                    e.getMessage(), url, headers.keySet());
        }
        return null;
    }

    /**
     * Skips the cache and always logs in with the configured credentials. This is the last read
     * attempt, so a further 401 leaves here as MediaServerAuthorizationException.
     */
    private MediaServerClientsDTO getMediaServerClientsWithNewCookie(String url, String host,
                                                            boolean isHttpsEnabled)
            throws MediaServerAuthorizationException{
        String cookie = mediaServerCookieService.getMediaServerCookie(host, msUsername, msPassword, isHttpsEnabled);
        if(StringUtils.isNotBlank(cookie)) {
            HttpHeaders headers = new HttpHeaders();
            headers.add("Cookie",cookie);
            return getClientsDto(url, headers);
        }
        return null;
    }

    /**
     * This is the second read step, using a cached cookie or one from a configured login. A
     * renewed authorization failure moves on to a forced new login. Returns null when no cookie
     * can be had or a non-401 error occurs.
     */
    private MediaServerClientsDTO getMediaServerClientsWithCookie(String url, String host, boolean isHttpsEnabled)
            throws MediaServerAuthorizationException{
        String cookie = getCookie(host,  isHttpsEnabled);

        if(StringUtils.isNotBlank(cookie)) {
            HttpHeaders headers = new HttpHeaders();
            headers.add("Cookie", cookie);
            try {
                    return getClientsDto(url, headers);
            } catch(MediaServerAuthorizationException e){
                // The cached cookie was refused, so a new login is forced instead of reading the
                // cache again.
                return getMediaServerClientsWithNewCookie(url, host,  isHttpsEnabled);
            } catch(HttpClientErrorException e){
                if(HttpStatus.UNAUTHORIZED.equals(e.getStatusCode())){
                        return getMediaServerClientsWithNewCookie(url, host,  isHttpsEnabled);
                }else if (HttpStatus.BAD_REQUEST.equals(e.getStatusCode())) {
                    LOG.error("MS gave Bad Request Error {} \n for the GET url {} n Headers = {}",
                            e.getMessage(), url, headers.keySet());
                } else {
                    LOG.error("MS gave Error {} \n for the GET url {} \n Headers = {}",
                            e.getMessage(), url, headers.keySet());
                }
            } catch(Exception e){
                LOG.error("MS gave Error {} \n for the GET url {} \n Headers = {}",
                        e.getMessage(), url, headers.keySet());
            }
        }

        return null;
    }

    /**
     * POSTs the client as JSON to 3.0/clients and returns the server's client list for status 200
     * or 201, otherwise null. A 401 is retried through the cookie chain. 400, 405, 406 and 409 are
     * logged and, since no response exists then, the original exception is rethrown. Any other
     * client error becomes MediaServerNotUpdatedException tagged deviceUpdateError.
     */
    @Override
    public MediaServerClientsDTO updateClient(String host, ClientDTO client, boolean isHttpsEnabled) {

        // When Samba, FTPS or SFTP is requested, getClients must first complete without an
        // exception. Any exception it throws, authorization failures included, becomes
        // MediaServerVersionException before anything is posted. A null listing still lets the
        // update go ahead.
        if(client!= null && client.getProtocols() !=null &&
                (client.getProtocols().isSmb() || client.getProtocols().isFtps() || client.getProtocols().isSftp())){
            try{
                getClients(host, isHttpsEnabled);
            }catch(Exception e){
                if (LOG.isErrorEnabled()) {
                    LOG.error("Media Server version does not support Samba/SFTP/FTPS");
                }
                if(LOG.isWarnEnabled()) {
                    LOG.warn(e.getMessage(),e);
                }
                throw new MediaServerVersionException(MEDIA_SERVER_VERSION_ERROR_KEY);
            }
        }

        HttpHeaders headers = new HttpHeaders();
        String url = host + "3.0/clients";

        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<ClientDTO> request = new HttpEntity<>(client, headers);
        ResponseEntity<MediaServerClientsDTO> response = null;
        Long start = System.currentTimeMillis();


        try {
            if (LOG.isDebugEnabled()) {
                // Serialising the DTO for this debug line is the only source of
                // JsonProcessingException, so that catch applies only when debug logging is on.
                LOG.debug("Posting: {}, {}", url, new ObjectMapper().writeValueAsString(client));
            }

            response = restTemplate.exchange(url, HttpMethod.POST, request, MediaServerClientsDTO.class);
            // These branches apply when the error handler returns an error status as a normal
            // response rather than throwing.
            if (response != null && HttpStatus.UNAUTHORIZED.equals(response.getStatusCode())) {
                // check cookie, if invalid, get new one and try again.
                response = updateMediaServerClientsWithCookie(host, url, client,isHttpsEnabled);
            } else if (response != null && HttpStatus.BAD_REQUEST.equals(response.getStatusCode())) {
                LOG.error("updateClient : MS gave Bad Request Error for the url {} \n POST Request = {}", url, request);
            } else if (response == null) {
                LOG.error("updateClient : MS gave No Response for the url {} \n POST Request = {}", url, request);
            }

        } catch(HttpClientErrorException ex) {
            if(HttpStatus.UNAUTHORIZED.equals(ex.getStatusCode())) {
                response = updateMediaServerClientsWithCookie(host, url, client,isHttpsEnabled);
            } else if (HttpStatus.METHOD_NOT_ALLOWED.equals(ex.getStatusCode()) ||
                    HttpStatus.NOT_ACCEPTABLE.equals(ex.getStatusCode())) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("updateClient : An Http 405 (Method Not Allowed) or 406 (Not Acceptable) Error Occured {} ", ex.getMessage());
                }

            }else if (HttpStatus.BAD_REQUEST.equals(ex.getStatusCode())) {
                    LOG.error("updateClient : MS gave Bad Request Error {} \n for the POST url {} \n client dto = {}",
                            ex.getMessage(), url, client);


            }else if (HttpStatus.CONFLICT.equals(ex.getStatusCode())) {

                LOG.error("updateClient : Media Server Client {} \n REQUEST = {} \n resulted in error {}", url, client,
                        ex.getMessage());

            }else {
                if (LOG.isErrorEnabled()) {
                    LOG.error("updateClient : Device Ftp User update failure {} \n for the url {}", ex.getMessage(), url);
                }
                throw  getMSNotUpdatedEx(ex.getMessage());
            }
            // An exception thrown from a catch block skips the sibling catches below, so this
            // rethrow and getMSNotUpdatedEx reach the caller directly.
            if (response == null) {
                throw ex;
            }


        } catch (RestClientException ex) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("updateClient : Error while updating ftp user on the media server {} ",ex.getMessage());
            }

            // HttpStatus.SERVICE_UNAVAILABLE.toString() begins with "503", so comparing the first
            // three characters detects a message that starts with that code; for example, "503
            // Service Unavailable" gives "503".
            String errorCode = HttpStatus.SERVICE_UNAVAILABLE.toString();
            errorCode = errorCode.substring(0,3);

            String errorMsg = ex.getMessage().substring(0,3);

            // A 503 is reported as a licence refusal through the not-updated exception. Any other
            // server or I/O failure is reported as the server not being connected.
            if(errorCode.equals(errorMsg)) {
                LOG.warn("updateClient : Inactive user, License does not permit modifications,  please update the license");
                throw getMSNotUpdatedEx(ex.getMessage());
            }else{
                LOG.error("updateClient : Media Server Client {} \n POST REQUEST = {} \n resulted in error {}", url, client, ex.getMessage());
                throw new MediaServerNotFoundException("mediaServerNotConnected");
            }

        }catch(JsonProcessingException ex) {
             LOG.error("updateClient : Media Server gave {} error \n for client {}", ex.getMessage() , client);
            throw new MediaServerNotUpdatedException(ex);
        } catch (Exception ex) {

             // Other exceptions are only logged; response may then be null, so the method returns
             // null below.
             LOG.error("updateClient : Media Server gave error {} \n for the client {} \n POST URL = {}, \n Headers = {}",
                     ex.getMessage() ,client, url, headers);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("******* updateClient call to url '{}' took {} (ms). Request: {}, Response: {}", url,
                    (System.currentTimeMillis() - start), request, response);
        }

        // Both 200 and 201 count as success. Any other status, or no response at all, gives null
        // rather than an exception.
        if(response != null &&
                (HttpStatus.CREATED.value() == response.getStatusCodeValue() || HttpStatus.OK.value() == response.getStatusCodeValue())) {
            return  response.getBody();
        }else{
            LOG.error("updateClient {} gave {}",url, response != null ? response.getStatusCode() : "No Response");
            return null;
        }

    }


    /**
     * Retries the POST with a cached or configured-login cookie. The JSON content type is set
     * again because these are new headers. Another 401 forces a new login. Returns null when no
     * cookie is available or the retry fails with anything but 401. A non-2xx response returned
     * without an exception is passed back unchanged.
     */
    private ResponseEntity<MediaServerClientsDTO> updateMediaServerClientsWithCookie(String host, String url,
                                                       ClientDTO client, boolean isHttpsEnabled) {

        String cookie = getCookie(host, isHttpsEnabled);
        ResponseEntity<MediaServerClientsDTO>  response = null;
        if (StringUtils.isNotBlank(cookie)) {

            HttpHeaders httpHeaders = new HttpHeaders();

            httpHeaders.add("Cookie",cookie);

            httpHeaders.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<ClientDTO> request = new HttpEntity<ClientDTO>(client, httpHeaders);
            try {

                response = restTemplate.exchange(url, HttpMethod.POST, request, MediaServerClientsDTO.class);

            } catch(HttpClientErrorException ex) {
                if(HttpStatus.UNAUTHORIZED.equals(ex.getStatusCode())) {
                        response = updateMediaServerClientsWithNewCookie(host, url, client,isHttpsEnabled);
                } else if (HttpStatus.BAD_REQUEST.equals(ex.getStatusCode())) {
                        LOG.error("updateMediaServerClientsWithCookie : Media Server gave Bad Request Error {} \n for the url {} , \n Headers = {} \n request = {}",
                                    ex.getMessage() , url, httpHeaders.keySet(), request.getBody());

                } else {
                    LOG.error("updateMediaServerClientsWithCookie : Media Server gave {} error for client {} \n POST URL = {}, \n Headers = {}",
                            ex.getMessage(), client, url, httpHeaders.keySet());
                }
            } catch (Exception ex) {
                LOG.error("updateMediaServerClientsWithCookie : Media Server gave {} error for client {} \n POST URL = {}, \n Headers = {}",
                        ex.getMessage() ,client, url, httpHeaders.keySet());
            }
        }
        return response;
    }

    /**
     * This is the final POST attempt with a fresh login cookie. Every failure, another 401
     * included, is logged and gives null; on updateClient's exception path that null makes it
     * rethrow its original exception.
     */
    private ResponseEntity<MediaServerClientsDTO> updateMediaServerClientsWithNewCookie(String host, String url,
                                                                  ClientDTO client, boolean isHttpsEnabled) {
        String cookie = mediaServerCookieService.getMediaServerCookie(host, msUsername, msPassword, isHttpsEnabled);

        if (StringUtils.isNotBlank(cookie)) {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("Cookie",cookie);

            httpHeaders.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<ClientDTO> request = new HttpEntity<ClientDTO>(client, httpHeaders);
            try {

                return restTemplate.exchange(url, HttpMethod.POST, request, MediaServerClientsDTO.class);

            } catch (HttpClientErrorException ex) {
                if(HttpStatus.UNAUTHORIZED.equals(ex.getStatusCode())) {
                        LOG.error("updateMediaServerClientsWithNewCookie: Media Server gave UNAUTHORIZED error with new cookie");
                } else if (HttpStatus.BAD_REQUEST.equals(ex.getStatusCode())) {
                        LOG.error("updateMediaServerClientsWithNewCookie: Media Server gave Bad Request Error {} \n for the url {}, \n Headers = {} \n request = {}",
                                ex.getMessage() , url, httpHeaders.keySet(), request.getBody());
                } else {
                    LOG.error("updateMediaServerClientsWithNewCookie: Media Server gave error {} \n for client {} \n POST URL = {}, \n Headers = {}",
                            ex.getMessage(), client, url, httpHeaders.keySet());
                }
            } catch (Exception ex) {
                LOG.error("updateMediaServerClientsWithNewCookie: Media Server gave {} error \n for client {} \n POST URL = {}, \n Headers = {}",
                        ex.getMessage() ,client, url, httpHeaders.keySet());
            }

        }
        return null;
    }


    /**
     * Builds the not-updated exception with the single error key deviceUpdateError attached for
     * the caller to report.
     */
    private MediaServerNotUpdatedException getMSNotUpdatedEx(String msg){
        MediaServerNotUpdatedException msex = new MediaServerNotUpdatedException(msg);
        Set<String> errors = new HashSet<>();
        errors.add("deviceUpdateError");
        msex.setErrors(errors);
        return msex;
    }


    /**
     * Sends DELETE to 3.0/clients/{idx} and returns nothing, so most outcomes are only logged. A
     * 401 is retried with cookies, and 405 and 406 are rethrown. 400 and other client errors are
     * logged. Server or I/O errors raise MediaServerSettingsException.
     */
    @Override
    public void deleteClient(String host, String idx, boolean isHttpsEnabled) {
        String url = host + "3.0/clients/" + idx;

        // The first attempt uses this prebuilt encoded URI, while the cookie retries pass the
        // plain url string to RestTemplate.
        URI uri = UriComponentsBuilder.fromUriString(url).build().encode().toUri();

        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Void> request = new HttpEntity<>(httpHeaders);
        ResponseEntity<Void> response = null;
        Long start = System.currentTimeMillis();


        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Deleting: {}", uri);
            }

            response = restTemplate.exchange(uri, HttpMethod.DELETE, request, Void.class);

            // These branches apply when a status comes back as a normal response; any other
            // non-null response is logged with its status code.
            if (response != null && HttpStatus.UNAUTHORIZED.equals(response.getStatusCode())) {
                // check cookie, if invalid, get new one and try again.
                response = deleteMediaServerClientWithCookie(host, url, isHttpsEnabled);
            } else if (response != null && HttpStatus.BAD_REQUEST.equals(response.getStatusCode())) {
                    LOG.error("deleteClient : MS gave Bad Request Error for the DELETE Request url {}", url);

            } else if(response!= null) {
                LOG.error("deleteClient : Media Server Client DELETE REQUEST = {} \n resulted in error {}",
                        url, response != null ? response.getStatusCode() : "No Response");
            }
        } catch (HttpClientErrorException ex) {
            if(HttpStatus.UNAUTHORIZED.equals(ex.getStatusCode())) {
                    // This call sits inside the catch, so an exception from the forced new-login
                    // attempt leaves deleteClient unhandled.
                    response = deleteMediaServerClientWithCookie(host, url, isHttpsEnabled);
            }else if ((HttpStatus.METHOD_NOT_ALLOWED.equals(ex.getStatusCode()) ||
                    HttpStatus.NOT_ACCEPTABLE.equals(ex.getStatusCode()))) {
                    if(LOG.isInfoEnabled()) {
                        LOG.info("deleteClient : An Http 405 (Method Not Allowed) or 406 (Not Acceptable) Error Occured {} ", ex.getMessage());
                    }
                    throw ex;

            } else if (HttpStatus.BAD_REQUEST.equals(ex.getStatusCode())) {
                LOG.error("deleteClient : MS gave Bad Request Error {} \n for the url {}", ex.getMessage(), url);

            } else {
                LOG.error("deleteClient : Media Server Client DELETE REQUEST = {} \n resulted in error {}",
                        url, ex.getMessage());
            }
        } catch (RestClientException e) {
            // HttpClientErrorException is caught above, so this branch handles server errors and
            // I/O failures such as refused connections.
            LOG.error("deleteClient : Media Server Client DELETE REQUEST = {} \n resulted in error {}",
                    url, e.getMessage());
            throw new MediaServerSettingsException("mediaServerDeleteError");
        } catch (Exception ex) {
            LOG.error("deleteClient : Media Server Client DELETE REQUEST = {} \n , Headers = {} \n Resulted in error {}",
                    url, httpHeaders, ex.getMessage());
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("******* deleteClient call to url '{}' took {} (ms).",
                    uri, (System.currentTimeMillis() - start));
        }
    }


    /**
     * Retries the DELETE with a cached or configured-login cookie. Another 401 moves on to a
     * forced new login. Any other failure is logged and null is returned.
     */
    private ResponseEntity<Void> deleteMediaServerClientWithCookie(String host, String url, boolean isHttpsEnabled) {
        String cookie = getCookie(host, isHttpsEnabled);

            // try with cookie.
        if(StringUtils.isNotBlank(cookie)) {
            HttpHeaders headers = new HttpHeaders();
                try {
                    headers.add("Cookie", cookie);

                    return restTemplate.exchange(url, HttpMethod.DELETE, new HttpEntity<Object>(headers), Void.class);
                } catch (HttpClientErrorException ex) {
                    if (HttpStatus.UNAUTHORIZED.equals(ex.getStatusCode())) {
                        return deleteMediaServerClientWithNewCookie(host, url, isHttpsEnabled);
                    } else if (HttpStatus.BAD_REQUEST.equals(ex.getStatusCode())) {
                            LOG.error("MS gave Bad Request Error {} \n for the url {}", ex.getMessage(), url);
                    } else {
                        LOG.error("Media Server Client DELETE REQUEST = {} \n resulted in error {}",
                                url, ex.getMessage());
                    }
                } catch (Exception ex) {
                    if(LOG.isInfoEnabled()) {
                        LOG.info("Media Server error in deleteMediaServerClientWithCookie.  URL = {}, Headers = {}", url, headers.keySet());
                    }
                    LOG.error("Media Server Client DELETE REQUEST = {} \n resulted in error {}",
                            url, ex.getMessage());
                }
        }

        return null;
    }

    /**
     * This is the last DELETE attempt, with a freshly obtained cookie. It catches nothing, so a
     * failure here propagates to whichever caller started the retry.
     */
    private ResponseEntity<Void> deleteMediaServerClientWithNewCookie(String host, String url, boolean isHttpsEnabled) {
        String cookie = mediaServerCookieService.getMediaServerCookie(host, msUsername, msPassword, isHttpsEnabled);

        if (StringUtils.isNotBlank(cookie)) {
            HttpHeaders headers = new HttpHeaders();
            headers.add("Cookie",cookie);

            return restTemplate.exchange(url, HttpMethod.DELETE, new HttpEntity<Object>(headers), Void.class);
        }
        return null;
    }

    /**
     * Checks a session by GETting 1.0/verify with sessionId sent as the Cookie header. The call
     * runs under the injected RetryOperations, and once its policy gives up, any Throwable becomes
     * MediaServerNotFoundException. headers is final because the anonymous callback reads it.
     */
    @Override
    public ResponseEntity<String> verifyActiveMediaServer(final String host, final String sessionId) {

       final HttpHeaders headers = new HttpHeaders();
        headers.add("Cookie", sessionId);
        ResponseEntity<String> response = null;
        try{
            response =  retry.execute(new RetryCallback<ResponseEntity<String>, Throwable>() {
                @Override
                public ResponseEntity<String> doWithRetry(RetryContext context) throws Throwable {
                    return restTemplate.exchange(host + "1.0/verify", HttpMethod.GET, new HttpEntity<Object>(headers), String.class);
                }
            });

        }catch(Throwable e){
            throw new MediaServerNotFoundException("Media server is unavailable. URL %s credentials are not valid ");
        }
        return response;
    }

    @Override
    public MediaServerClientsDTO getClients(String host, String userName, String password, long port, boolean sslEnabled, boolean strictSsl, int maxAttempts) throws MediaServerGetClientsException,
            MediaServerNotFoundException, MediaApiException, MediaServerAuthorizationException {
        // The login details stay null when any credential is blank, and the fallback result then
        // gets none attached.
        MediaServerLoginDTO mediaServerLoginDto =null;
        MediaServerClientsDTO mediaServerClientsResponseDTO =null;
        String protocol = sslEnabled ? "https://": "http://";
        ResponseEntity<MediaServerClientsDTO> httpClientResponse=null;
        String httpHost = getMediaServerHost(protocol, host, port);
        HttpHeaders headers = new HttpHeaders();
        String cookie= null;
        if(StringUtils.isNotBlank(host) && StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
            mediaServerLoginDto = new MediaServerLoginDTO();
            mediaServerLoginDto.setHttpAuthenticated(true);
            mediaServerLoginDto.setHost(httpHost);
            cookie = getCookie(httpHost, userName, password, sslEnabled);
            // A cookie from the cache or the cookie service is used as is, and auth is not set on
            // this path.
            if(StringUtils.isNotBlank(cookie)) {
                mediaServerLoginDto.setCookie(cookie);
                headers.add("Cookie", cookie);
            }else{
                // Without a cookie, the login is posted directly; strictSsl and maxAttempts are
                // passed through to the authentication service.
                ResponseEntity<String> httpResponse =  mediaServerAuthentication.postMediaServerAuth(httpHost, userName, password, strictSsl,maxAttempts);
                if(LOG.isDebugEnabled()){
                    LOG.debug("Got Clients From MS : {}",httpResponse.getBody());
                }
                if(httpResponse.getStatusCode().value() == HttpStatus.OK.value()) {
                    // The cookie is the Set-Cookie text before the first "path", trimmed, so
                    // "SID=ab12; path=/" gives "SID=ab12;". The integer "auth" field of the JSON
                    // body is stored alongside it.
                    String[] cookieHeader = httpResponse.getHeaders().getFirst("Set-Cookie").split("path");
                    mediaServerLoginDto.setCookie(cookieHeader[0].trim());
                    JSONObject jsonObject = new JSONObject(httpResponse.getBody());
                    mediaServerLoginDto.setAuth(jsonObject.getInt("auth"));
                    if(StringUtils.isNotBlank(mediaServerLoginDto.getCookie())) {
                        headers.add("Cookie", mediaServerLoginDto.getCookie());
                    }
                }
            }

            try {

                // getApiCall handles request failures itself and raises
                // MediaServerNotFoundException once attempts run out. Whatever escapes is routed
                // by type: client errors and resource-access failures go to exceptionHandler,
                // which throws. Anything else is logged and leads to the fallback below.
                httpClientResponse =getApiCall(httpHost, headers, maxAttempts);

            }catch(HttpClientErrorException e) {
                exceptionHandler(e, httpHost);
            }catch(ResourceAccessException resourceAccessException) {
                exceptionHandler(resourceAccessException, httpHost);
            }catch(Exception ex) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Media Server error in getClients.  host = {}, Headers = {}", httpHost, headers.keySet());
                }
            }
            if(httpClientResponse  != null && httpClientResponse.getBody() !=null) {
                mediaServerClientsResponseDTO = httpClientResponse.getBody();
                mediaServerClientsResponseDTO.setMediaServerLoginDTO(mediaServerLoginDto);
            }
            }
         // Null here means blank credentials, an empty body or a logged failure. The
         // configured-credential path is then tried against the same base URL, with sslEnabled
         // passed as the HTTPS flag.
         if(mediaServerClientsResponseDTO == null){
              mediaServerClientsResponseDTO = getClients(httpHost, sslEnabled);
        }
        return mediaServerClientsResponseDTO;
    }

    /**
     * Logs the failure and always throws ValidationException with the get-clients key; the
     * original exception is not attached as its cause.
     */
    private void exceptionHandler(Exception e, String host) {
        String errorMsg = String.format("Media server is unavailable. URL %s is not valid",host, "3.0/clients");
        if (LOG.isErrorEnabled()) {
            LOG.error("ERROR = {}", e.getMessage());
            LOG.error(GET_CLIENTS_ERROR_MSG, errorMsg);
        }
        throw new ValidationException(MEDIA_SERVER_GET_CLIENTS_FAILED_KEY);
    }

    private String getMediaServerHost(String protocol, String ipAddress, long port){
        return protocol+ipAddress + ":" + port + "/";
    }

    /**
     * Repeats the GET until a non-null response arrives. attempt is incremented before each call,
     * so a failure on attempt number maximumRetry throws. For example, with maximumRetry 3 and
     * every call failing, attempts 1 and 2 are logged and attempt 3 throws
     * MediaServerNotFoundException. With maximumRetry 0, the single failed attempt is only logged.
     * If every call returns null, null is returned after maximumRetry + 1 calls.
     */
    private ResponseEntity<MediaServerClientsDTO> getApiCall(String httpHost, HttpHeaders header, int maximumRetry){
        int attempt = 0;
        ResponseEntity<MediaServerClientsDTO> httpResponse = null;
        while(attempt<=maximumRetry) {
            try {
                attempt++;
                httpResponse = restTemplate.exchange(httpHost + "3.0/clients", HttpMethod.GET, new HttpEntity<Object>(header), MediaServerClientsDTO.class);
                if(httpResponse == null){
                    continue;
                }
            }catch(Exception e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("{} Attempt to call {} failed {}",attempt,httpHost, e.getMessage());
                }
                if(attempt == maximumRetry){
                    if(LOG.isErrorEnabled()) {
                        LOG.error("MediaServerClientsService.getApiCall() - Exception threw after {} attemps", attempt);
                    }
                    throw new MediaServerNotFoundException(e.getMessage());
                }

                continue;
            }
            // The loop ends on the first non-null response, whatever its status.
            break;
        }
        return httpResponse;
    }


    /**
     * Returns JSON with the reachable addresses under "ipAddress" and the port used under "port",
     * and a port of 0 is replaced by 8084. A blank address scans the /24 around this machine's
     * first IPv4 address other than 127.0.0.1. An address with "*" is expanded as a /24, and any
     * other address is probed alone.
     */
    @Override
    public JSONObject discoverMediaServer(String ipAddress, int port) throws Exception{
        JSONObject mediaServerDiscoveryJson = new JSONObject();
        if(port == 0){
            port = 8084;
        }
        List<String> ipAddressList = new ArrayList<>();
        String[] ipAddressListArray = null;
        List<String> ipRanges = null;
        if (StringUtils.isBlank(ipAddress)) {
            ipRanges = findIp();
            ipAddressListArray = getMediaServerList(ipRanges);
        } else if (StringUtils.isNotBlank(ipAddress)) {
            if (ipAddress.contains("*")) {
                ipRanges = new ArrayList<>();
                ipRanges.add(ipAddress.replace("*", "0/24"));
                ipAddressListArray = getMediaServerList(ipRanges);
            } else {
                ipAddressList = mediaServerScan(Arrays.asList(ipAddress), port);
            }
        }
        // This stays null when getMediaServerList finds nothing, which leaves an empty list in the
        // reply.
        if(ipAddressListArray != null) {
            ipAddressList = mediaServerScan(Arrays.asList(ipAddressListArray), port);
        }
        mediaServerDiscoveryJson.put("ipAddress", ipAddressList);
        mediaServerDiscoveryJson.put("port", port);

        return mediaServerDiscoveryJson;
    }

    private String[] getMediaServerList( List<String> ipAddressList) {
       String[] allIps = null;
       String[] allIpsWithLocalhost = null;
        for (String subnet : ipAddressList) {
            if (!subnet.equals("127.0.0.1")) {
                SubnetUtils utils = new SubnetUtils(subnet);
                allIps = utils.getInfo().getAllAddresses();
            }
        }
        if (ipAddressList.contains("127.0.0.1")) {
            if (allIps == null) {
                return new String[]{"127.0.0.1"};
            }
            allIpsWithLocalhost = new String[allIps.length + 1];
            System.arraycopy(allIps, 0, allIpsWithLocalhost, 0, allIps.length);
            allIpsWithLocalhost[allIps.length] = "127.0.0.1";
            return allIpsWithLocalhost;
        }
        return allIps;
    }

    private List<String> findIp(){

        List<String> ipAddList = new ArrayList<>();
        Enumeration<NetworkInterface> enumNetwork = null;

        try{
            enumNetwork = NetworkInterface.getNetworkInterfaces();
        }catch(SocketException e1){
            LOG.error(e1.getMessage());
            // A failure to list interfaces is reported with the ipAddressError key.
            throw new MediaServerNotFoundException("ipAddressError");
        }
        while(enumNetwork.hasMoreElements())
        {
            NetworkInterface networkInterface = enumNetwork.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements())
            {
                InetAddress address = addresses.nextElement();
                if(getVersion(address) == 4){
                    ipAddList.add(address.getHostAddress());
                }

            }
        }
        List<String>ipRanges = new ArrayList<>();
        for (String ipAddress : ipAddList) {
            if (ipAddress.equals("127.0.0.1")) {
                ipRanges.add(ipAddress);
                continue;
            }
            String[] octets = ipAddress.split("[.]");
            octets[3] = "0/24";
            String ip = octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
            ipRanges.add( ip);
            break;
        }
        return ipRanges;
    }


    /**
     * Tries a TCP connect with a 300 ms timeout to each address on 30 pooled threads and returns
     * the addresses that accepted. The order follows completion, not input. A refused or timed-out
     * connect is logged and that address is dropped.
     */
    private List<String> mediaServerScan(List<String> ipAddresses, int port) {

        // A concurrent queue is used because probe threads add to it while the calling thread
        // drains it afterwards.
        ConcurrentLinkedQueue<String> openMediaServerIp = new ConcurrentLinkedQueue<>();
        ExecutorService executorService = Executors.newFixedThreadPool(30);
        for (String ip : ipAddresses) {
            executorService.submit(() -> {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, port), 300);
                    socket.close();
                    openMediaServerIp.add(ip);

                } catch (IOException e1) {
                    LOG.error("{} For IP {}", e1.getMessage(),ip);
                }
            });
        }

        executorService.shutdown();
        try {
            // shutdown lets queued probes finish, and the wait is capped at five minutes, after
            // which whatever has been collected is returned.
            executorService.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        List<String> mediaServerIpList = new ArrayList<>();
        // Draining with poll copies the addresses found into a plain list for the JSON reply.
        while (!openMediaServerIp.isEmpty()){
            mediaServerIpList.add(String.valueOf(openMediaServerIp.poll()));
        }
        return mediaServerIpList;
    }


    /**
     * Classifies an address by its raw length: 4 bytes gives 4, 16 bytes gives 6, and anything
     * else gives -1. findIp keeps only addresses that give 4.
     */
    private static int getVersion(InetAddress ia) {
        byte[] address = ia.getAddress();
        if (address.length == 4) {
            return 4;
        } else if (address.length == 16) {
            return 6;
        } else {
            return -1;
        }
    }
}
