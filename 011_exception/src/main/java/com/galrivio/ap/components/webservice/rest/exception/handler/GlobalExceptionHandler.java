package com.galrivio.ap.components.webservice.rest.exception.handler;

import com.galrivio.ap.components.webservice.rest.exception.custom.BadRequestException;
import com.galrivio.ap.components.webservice.rest.exception.custom.DataAccessException;
import com.galrivio.ap.components.webservice.rest.exception.custom.ForbiddenException;
import com.galrivio.ap.components.webservice.rest.exception.custom.InternalServerException;
import com.galrivio.ap.components.webservice.rest.exception.custom.NotFoundException;
import com.galrivio.ap.components.webservice.rest.exception.custom.ServiceException;
import com.galrivio.ap.components.webservice.rest.exception.custom.UnauthorizedException;
import com.galrivio.ap.components.webservice.rest.exception.model.ErrorDTO;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * The Class GlobalExceptionHandler.
 */
@ControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class GlobalExceptionHandler {
	
	/** The constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(GlobalExceptionHandler.class);
	
	/** The error message. */
	private static final String ERROR_MESSAGE = "Exception caught by controller handler ";
	
	/** 
     * Bad request handler.
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
    @ExceptionHandler(BadRequestException.class)
    public ResponseEntity<ErrorDTO> badRequestExceptionHandler(final BadRequestException ex,
            final HttpServletRequest request) {
            
        // Lowest precedence means any other ControllerAdvice with a matching handler wins over
        // these. Spring picks the handler for the closest type in the hierarchy, so these specific
        // handlers beat handleAll. Only a debug line is logged, without the stack trace.
        LOG.debug("Inside BadRequestExceptionHandler::");
        
        // A null resource is concatenated as the text "null".
        final String detailedMessage = "Bad Request::" + ex.getResource();
        
        final ErrorDTO error = generateError(request, HttpStatus.BAD_REQUEST, ex, detailedMessage);
        
        return new ResponseEntity<ErrorDTO>(error, HttpStatus.BAD_REQUEST);
    }
    
    /** 
     * Unauthorized handler.
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
    @ExceptionHandler(UnauthorizedException.class)
    public ResponseEntity<ErrorDTO> unauthorizedExceptionHandler(final UnauthorizedException ex,
            final HttpServletRequest request) {
            
        LOG.debug("Inside UnauthorizedExceptionHandler::");
        
        final String detailedMessage = "Unauthorized ::" + ex.getUserDetails();
        
        final ErrorDTO error = generateError(request, HttpStatus.UNAUTHORIZED, ex, detailedMessage);
        
        return new ResponseEntity<ErrorDTO>(error, HttpStatus.UNAUTHORIZED);
    }
    
    /** 
     * Forbidden handler.
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
    @ExceptionHandler(ForbiddenException.class)
    public ResponseEntity<ErrorDTO> forbiddenExceptionHandler(final ForbiddenException ex,
            final HttpServletRequest request) {
            
        LOG.debug("Inside ForbiddenExceptionHandler::");
        
        final String detailedMessage = "Forbidden ::" + ex.getResource();
        
        final ErrorDTO error = generateError(request, HttpStatus.FORBIDDEN, ex, detailedMessage);
        
        return new ResponseEntity<ErrorDTO>(error, HttpStatus.FORBIDDEN);
    }
    
    /** 
     * Not found handler.
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<ErrorDTO> notFoundExceptionHandler(final NotFoundException ex, final HttpServletRequest request) {
            
        LOG.debug("Inside NotFoundExceptionHandler");
        
        final String detailedMessage = "The requested resource: " + ex.getResource() + " not found";
        
        final ErrorDTO error = generateError(request, HttpStatus.NOT_FOUND, ex, detailedMessage);
        
        return new ResponseEntity<ErrorDTO>(error, HttpStatus.NOT_FOUND);
    }
    
    /** 
     * Internal server handler.
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
    @ExceptionHandler(InternalServerException.class)
    public ResponseEntity<ErrorDTO> internalServerExceptionHandler(final InternalServerException ex,
            final HttpServletRequest request) {
            
        LOG.debug("Inside InternalServerExceptionHandler");
        
        // The client gets a fixed detail text, while the exception message still goes in through
        // generateError.
        final ErrorDTO error = generateError(request, HttpStatus.INTERNAL_SERVER_ERROR, ex, "Please contact your administrator");
        
        return new ResponseEntity<ErrorDTO>(error, HttpStatus.INTERNAL_SERVER_ERROR);
    }
    
    /**
     * Service exception handler.
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
    @ExceptionHandler(ServiceException.class)
    public ResponseEntity<ErrorDTO> serviceExceptionHandler(final ServiceException ex, final HttpServletRequest request) {

        LOG.debug("Inside ServiceException");

        // Service and data layer failures both answer 417 Expectation Failed, not 500.
        ErrorDTO error = generateError(request, HttpStatus.EXPECTATION_FAILED, ex, "Service Layer Exception");

        return new ResponseEntity<>(error, HttpStatus.EXPECTATION_FAILED);
    }

    /**
     * Database access exception handler. 
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
    @ExceptionHandler(DataAccessException.class)
    public ResponseEntity<ErrorDTO> dataAccessExceptionHandler(final DataAccessException ex,
            final HttpServletRequest request) {

        LOG.debug("Inside DataAccessException");

        ErrorDTO error = generateError(request, HttpStatus.EXPECTATION_FAILED, ex, "Data Layer Exception");

        return new ResponseEntity<>(error, HttpStatus.EXPECTATION_FAILED);
    }
    
    /**
     * Handling generic exceptions
     *
     * @param ex the exception object
     * @param request the request
     * @return the ResponseEntity<ErrorDTO>
     */
	@ExceptionHandler({ Exception.class, RuntimeException.class })
	public ResponseEntity<ErrorDTO> handleAll(final Exception ex, final HttpServletRequest request) {

		// This is reached for any exception without a closer handler, including a plain
		// HTTPException, which has no handler of its own. Checking the level first skips building
		// the concatenated text when error logging is off. Only this handler logs the stack trace.
		if (LOG.isErrorEnabled()) {
			LOG.error(ERROR_MESSAGE + ex, ex);
		}
		// Generate the error DTO object
		final HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
		// Unlike generateError, this does not put the exception message into the response. The
		// reason phrase and a fixed text are used instead.
		ErrorDTO errorDTO = new ErrorDTO(status, status.getReasonPhrase(),
				"Internal server error occurred. Please contact your administrator");
		errorDTO.setUrl(request.getRequestURL().toString());
		errorDTO.setError(status.getReasonPhrase());
		
		// The status is read back from the DTO, so it follows whatever ErrorDTO stores. The
		// headers are empty.
		return new ResponseEntity<ErrorDTO>(errorDTO, new HttpHeaders(), errorDTO.getStatus());
	}
	
	/**
	 * Generate the actual error response.
	 *
	 * @param request the request
	 * @param status the http status
	 * @param ex the exception object
	 * @param message the message
	 * @return the error DTO
	 */
	private ErrorDTO generateError(final HttpServletRequest request, final HttpStatus status, final Exception ex,
			final String message) {
		// The second argument is the exception's own message. It is null when none was given and
		// cause.toString() for the cause-only constructors.
		ErrorDTO errorDTO = new ErrorDTO(status, ex.getLocalizedMessage(), message);
		// getRequestURL gives scheme, host, port and path but not the query string.
		errorDTO.setUrl(request.getRequestURL().toString());
		errorDTO.setError(status.getReasonPhrase());
		return errorDTO;
	}
}
