package de.welreren.spooler.http.servlet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

/**
 * Special type of {@link Exception} which holds HTTP status code information.
 *
 */
public abstract class HttpStatusException extends ServletException {

	/** Generated serial UID */
	private static final long serialVersionUID = 1L;

	/** Headers to return */
	private Map<String, String> responseHeaders = new HashMap<>();

	/** Mutator code */
	private Consumer<HttpServletResponse> responseProcessor;

	/** Raw data to return (ignored if <code>null</code>) */
	private String rawData = null;

	/** Customizable log level */
	private Level logLevel = getDefaultLogLevel();

	/**
	 * @return HTTP code of the exception
	 */
	public abstract int getHttpCode();

	/**
	 * Class constructor
	 * @param aMessage Exception message
	 */
	public HttpStatusException(final String aMessage) {
		super(aMessage);
	}

	/**
	 * Class constructor
	 * @param aThrowable Exception cause
	 */
	public HttpStatusException(final Throwable aThrowable) {
		super(aThrowable);
	}
	/**
	 * Class constructor
	 * @param aMessage Exception message
	 * @param aThrowable Exception cause
	 */
	public HttpStatusException(final String aMessage, final Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

	/**
	 * This returns the same instance, so calls can be chained while building the exception that is
	 * thrown.
	 */
	public HttpStatusException withHeader(final String aHeader, final String aValue) {
		responseHeaders.put(aHeader, aValue);
		return this;
	}

	/**
	 * @return Headers to initialize with the response
	 */
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public HttpStatusException setRawData(final String aValue) {
		rawData = aValue;
		return this;
	}

	public HttpStatusException setLogLevel(final Level aValue) {
		logLevel = aValue;
		return this;
	}

	/**
	 * @return Default logging level for this exception
	 */
	protected Level getDefaultLogLevel() {
		// Subclasses can override this to change the level they log at. It is read during field
		// initialization, before any subclass constructor body runs.
		return Level.ERROR;
	}

	/**
	 * @return The log level to log
	 */
	public Level getLogLevel() {
		return logLevel;
	}

	/**
	 * @return Raw data to return to server client
	 */
	public String getRawData() {
		return rawData;
	}

	/**
	 * @param aResponseProcessor This method sets the _mutator_ code of the response
	 * 			headers and data. It will be called after the exception processing.
	 * @return This HttpStatusException
	 */
	public HttpStatusException addResponseProcessor(final Consumer<HttpServletResponse> aResponseProcessor) {
		// There is only one processor; a later call replaces the earlier one rather than adding to
		// it.
		responseProcessor = aResponseProcessor;
		return this;
	}

	/**
	 * Writes custom response
	 * @param aResponse {@link HttpServletResponse} to write response
	 */
	public void processResponse(final HttpServletResponse aResponse) {
		// Without a processor, the response is left untouched.
		if(responseProcessor != null) {
			responseProcessor.accept(aResponse);
		}
	}

}
