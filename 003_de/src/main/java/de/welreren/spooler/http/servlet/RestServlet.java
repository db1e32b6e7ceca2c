package de.welreren.spooler.http.servlet;

import com.lh.spooler.xstream.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base class for all REST calls. Sets content type to 'text/xml' and specifies
 * the default XML header.
 * <p>
 * If a request handler throws an exception other than an
 * {@link HttpStatusException}, an error response document will be returned
 * instead of automatically sending a specific HTTP response handler.
 */
public abstract class RestServlet extends AbstractHttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String XML_HEADER
        = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    /**
     * Name: <code>{@value}</code>.
     */
    public static final String CONTENT_TYPE = "text/xml; charset=utf-8";

    /**
     * The serializer below is created lazily without synchronization, so concurrent first requests
     * may each build their own instance.
     */
    private final Logger log = Logger.getLogger("spooler.http.rest-servlet");

    /**
     * Lazy loading XStream serializer.
     */
    private XStream serializer;

    private XStream getSerializer() {
        if (serializer == null) {
            serializer = XStreamFactory.createSerializer();
        }
        return serializer;
    }

    /**
     * Logs the exception and writes the error response document.
     *
     * @param aWriter The writer used to send the generated XML string to.
     * @param aError The exception that has been thrown by the request handler.
     */
    private void onError(
        PrintWriter aWriter,
        Exception aError
    ) {
        // The error is logged in full, while the client receives only the class name and the
        // message.
        log.error(aError.getMessage(), aError);
        RestServletErrorResponse errorResponse = new RestServletErrorResponse();
        errorResponse.setType(aError.getClass().getName());
        errorResponse.setMessage(aError.getMessage());
        // The XML header has already been written by this point, so the error document follows it
        // in the same response body.
        aWriter.write("\n");
        getSerializer().toXML(errorResponse, aWriter);
        aWriter.write("\n");
    }

    /**
     * Try to serve the POST request. If the used HTTP method is not supported
     * by this handler, a proper exception will be thrown.
     *
     * @param aRequest The request object.
     * @param aResponse Response object.
     * @throws Exception Redirected for the Exception handler.
     */
    @Override
    protected final void servePostRequest(
        HttpServletRequest aRequest,
        HttpServletResponse aResponse
    ) throws Exception {
        // Cache headers and the XML header are sent before the handler runs, so even a failed
        // request returns a response that starts with the XML header.
        addNoCacheHeaders(aResponse);
        try (PrintWriter writer = sendContentTypeAndDataHeader(aResponse)) {
            try {
                servePostRequest(writer, aRequest, aResponse);
            } catch (HttpStatusException errorCode) {
                processException(errorCode, aResponse, "POST");
            } catch (Exception error) {
                onError(writer, error);
            }
        }
    }

    /**
     * Try to serve the GET request. If the used HTTP method is not supported
     * by this handler, a proper exception will be thrown.
     *
     * @param aRequest The request object.
     * @param aResponse Response object.
     * @throws Exception Redirected for the Exception handler.
     */
    @Override
    protected final void serveGetRequest(
        HttpServletRequest aRequest,
        HttpServletResponse aResponse
    ) throws Exception {
        // Same flow as POST: no-cache headers, then the XML header, then the handler; the writer
        // is closed when the try block ends.
        addNoCacheHeaders(aResponse);
        try (PrintWriter writer = sendContentTypeAndDataHeader(aResponse)) {
            try {
                serveGetRequest(writer, aRequest, aResponse);
            } catch (HttpStatusException errorCode) {
                processException(errorCode, aResponse, "GET");
            } catch (Exception error) {
                onError(writer, error);
            }
        }
    }

    /**
     * Sets the response's 'Content-Type' and data header.
     * The 'Content-Type' will be set to {@value #CONTENT_TYPE}.
     * <p>
     * A 'data header' indicates a data return for the specified method - in
     * most cases this XML header {@value #XML_HEADER}
     *
     * @param aResponse Response to be written to.
     */
    protected PrintWriter sendContentTypeAndDataHeader(
        HttpServletResponse aResponse
    ) throws IOException {
        aResponse.setContentType(CONTENT_TYPE);
        PrintWriter writer = aResponse.getWriter();
        writer.write(XML_HEADER);
        writer.write("\n");
        return writer;
    }

    /**
     * Serves the POST request to the given response writer. Default
     * implementation does not process the request and throws a bad request
     * exception. Sub classes must override this method to implement their own
     * request processing. If the exception is thrown the response will contain
     * the error response XML document returned by the framework.
     *
     * @param aWriter Output stream responsible for writing back HTTP result.
     * @param aRequest The request object.
     * @param aResponse Response object.
     * @throws Exception Redirected for the Exception handler.
     */
    protected void servePostRequest(
        PrintWriter aWriter,
        HttpServletRequest aRequest,
        HttpServletResponse aResponse
    ) throws Exception {
        // Subclasses that do not override this method reject POST with a bad request.
        throw new BadRequestException("POST requests are not allowed for this resource");
    }

    /**
     * Serves the GET request to the given response writer. Default
     * implementation does not process the request and throws a bad request
     * exception. Sub classes must override this method to implement their own
     * request processing. If the exception is thrown the response will contain
     * the error response XML document returned by the framework.
     *
     * @param aWriter Output stream responsible for writing back HTTP result.
     * @param aRequest The request object.
     * @param aResponse Response object.
     * @throws Exception Redirected for the Exception handler.
     */
    protected void serveGetRequest(
        PrintWriter aWriter,
        HttpServletRequest aRequest,
        HttpServletResponse aResponse
    ) throws Exception {
        // Subclasses that do not override this method reject GET with a bad request.
        throw new BadRequestException("GET requests are not allowed for this resource");
    }

    /**
     * Opens a XML tag.
     *
     * @param aWriter Character stream writer.
     * @param aTag The tag to open (i.e. "tag"). The methods adds all necessary
     * characters (i.e. '&lt;', '&gt;', etc.).
     * @return Pointer to the initially provided writer (allows chaining).
     */
    protected static final PrintWriter openTag(
        PrintWriter aWriter,
        String aTag
    ) {
        aWriter.write("<");
        aWriter.write(aTag);
        aWriter.write(">");
        return aWriter;
    }

    /**
     * Closes a XML tag.
     *
     * @param aWriter Character stream writer.
     * @param aTag The tag to close (i.e. "tag"). The methods adds all necessary
     * characters (i.e. '&lt;', '&gt;', etc.).
     * @return Pointer to the initially provided writer (allows chaining).
     */
    protected static final PrintWriter closeTag(
        PrintWriter aWriter,
        String aTag
    ) {
        aWriter.write("</");
        aWriter.write(aTag);
        aWriter.write(">");
        return aWriter;
    }

    /**
     * Adds a XML tag with a given value to the document.
     *
     * @param aWriter Character stream writer.
     * @param aTag The tag to add (i.e. "tag"). The methods adds all necessary
     * characters (i.e. '&lt;', '&gt;', etc.).
     * @param aValue Value of the tag to add.
     * @return Pointer to the initially provided writer (allows chaining).
     */
    protected static final PrintWriter addTag(
        PrintWriter aWriter,
        String aTag,
        String aValue
    ) {
        openTag(aWriter, aTag);
        // The value is written unescaped, so characters such as '<' or '&' in it produce invalid
        // XML.
        aWriter.write(aValue);
        closeTag(aWriter, aTag);
        return aWriter;
    }

    /**
     * Return the list of commands/arguments parsed from the PathInfo part
     * of the request. Returns an empty list if no parameters were found in
     * aRequest.getPathInfo().
     *
     * @param aRequest Request object.
     * @return The list of (relative) paths. Returns an empty list if
     * HttpServletRequest.getPathInfo returns null.
     */
    protected final LinkedList<String> getCommands(HttpServletRequest aRequest) {
        LinkedList<String> commands = new LinkedList<>();
        String pathInfo = aRequest.getPathInfo();
        if (pathInfo != null && !pathInfo.isEmpty()) {
            // A path info of "/a/b" splits into "", "a", "b"; starting at index 1 skips the empty
            // string before the leading slash. Trailing empty segments are dropped by split.
            String[] params = pathInfo.split("/");
            for (int i = 1; i < params.length; i++) {
                commands.add(params[i]);
            }
            return commands;
        }
        return commands;
    }

}
