/*
 * Base servlet for XML resources. The final GET and POST entry points add no-cache headers, set
 * the XML content type and write the XML declaration, then pass the writer to overloads that
 * subclasses override. An overload a subclass does not override throws BadRequestException. An
 * HttpStatusException goes to processException; any other exception is logged and written into the
 * already started body as a serialized RestServletErrorResponse. Tag helpers and a path splitter
 * support subclasses.
 */
package de.welreren.spooler.http.servlet;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class RestServlet extends AbstractHttpServlet {
	
	private static final long serialVersionUID = 1L;

    public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    public static final String CONTENT_TYPE = "text/xml; charset=utf-8";

    private final Logger log = Logger.getLogger("spooler.http.rest-servlet");

    private XStream serializer;

    /**
     * Created on the first error and reused afterwards; no aliases or converters are registered on
     * it here.
     */
    private XStream getSerializer() {
    	if (serializer==null) {
    		serializer=new XStream();
    	}
    	return serializer;
    }

    private void onError(PrintWriter aWriter, Exception aError) {
        log.error(aError.getMessage(), aError);

        RestServletErrorResponse errorResponse = new RestServletErrorResponse();
        errorResponse.setType(aError.getClass().getName());
        errorResponse.setMessage(aError.getMessage());

        // The newlines set the error XML apart from the declaration and any output the handler had
        // already written before it failed.
        aWriter.write("\n");
        getSerializer().toXML(errorResponse, aWriter);
        aWriter.write("\n");

    }
    
    @Override
	protected final void servePostRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		addNoCacheHeaders(aResponse);
		// Try-with-resources closes the writer after both the normal and the error path; the
		// header is written before the handler runs, so errors land in the same body.
		try (PrintWriter writer = sendContentTypeAndDataHeader(aResponse)) {
			try {
				servePostRequest(writer, aRequest, aResponse);
			} catch (HttpStatusException ex) {
				processException(ex, aResponse, "POST");
			} catch (Exception ex) {
				onError(writer, ex);
			}
		}
	}

	@Override
	protected final void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		addNoCacheHeaders(aResponse);
		try (PrintWriter writer = sendContentTypeAndDataHeader(aResponse)) {
			try {
				serveGetRequest(writer, aRequest, aResponse);
			} catch (HttpStatusException ex) {
				processException(ex, aResponse, "GET");
			} catch (Exception ex) {
				onError(writer, ex);
			}
		}
	}
	
	protected PrintWriter sendContentTypeAndDataHeader(final HttpServletResponse aResponse) throws IOException {
		aResponse.setContentType(CONTENT_TYPE);
		PrintWriter writer = aResponse.getWriter();
		writer.write(XML_HEADER);
		writer.write("\n");
		return writer;
	}
	
	protected void servePostRequest(final PrintWriter aWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse) throws Exception {
		throw new BadRequestException("POST requests are not allowed for this resource");
	}

	protected void serveGetRequest(final PrintWriter aWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse) throws Exception {
		throw new BadRequestException("GET requests are not allowed for this resource");
	}
	
	protected static final PrintWriter openTag(final PrintWriter aWriter, final String aTag) {
		aWriter.write("<");
		aWriter.write(aTag);
		aWriter.write(">");
		return aWriter;
	}

	protected static final PrintWriter closeTag(final PrintWriter aWriter, final String aTag) {
		aWriter.write("</");
		aWriter.write(aTag);
		aWriter.write(">");
		return aWriter;
	}

	/**
	 * aValue is written as is, with no escaping.
	 */
	protected static final PrintWriter addTag(final PrintWriter aWriter, final String aTag, final String aValue) {
		openTag(aWriter,aTag);
		aWriter.write(aValue);
		closeTag(aWriter, aTag);
		return aWriter;
	}

	/**
	 * Splits pathInfo on "/" and skips the leading empty element, e.g. "/jobs/42" gives [jobs,
	 * 42]. Null or empty pathInfo gives an empty list. split drops trailing empty strings, so
	 * "/jobs/" gives [jobs], but "/a//b" gives [a, "", b].
	 */
	protected final LinkedList<String> getCommands(final HttpServletRequest aRequest) {
		LinkedList<String> commands=new LinkedList<String>();
		final String pathInfo=aRequest.getPathInfo();
		if (pathInfo==null || pathInfo.isEmpty()) {
			return commands;
		}
		// the path starts with "/", so the first element is empty
		String[] params=pathInfo.split("/");
		for (int i=1;i<params.length;i++) {
			commands.add(params[i]);
		}
		return commands;
	}

}
