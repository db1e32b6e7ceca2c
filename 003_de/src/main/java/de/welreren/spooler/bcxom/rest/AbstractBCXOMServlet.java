package de.welreren.spooler.bcxom.rest;

import com.google.gson.Gson;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.bcxom.BCXOMAPI;
import de.welreren.spooler.bcxom.WorkloadMonitor;
import de.welreren.spooler.http.servlet.AbstractHttpServlet;
import de.welreren.spooler.http.servlet.HttpStatusException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

/**
 * Base class of the BCXOM REST servlets: JSON answers in the BCXOM content type
 * ({@link BCXOMAPI#JSON_CONTENT_TYPE}), errors as JSON documents, and access to the services
 * the calls need.
 */
public abstract class AbstractBCXOMServlet extends AbstractHttpServlet {

    private static final long serialVersionUID = 1L;

    /** Gson is thread-safe, so one instance serves all requests. */
    private static final Gson GSON = BCXOMAPI.getGsonBuilder().create();

    protected Gson getGson() {
        return GSON;
    }

    /**
     * Sets the BCXOM JSON content type and encoding and the no-cache headers.
     */
    protected void addJsonResponseHeaders(HttpServletResponse aResponse) {
        addNoCacheHeaders(aResponse);
        aResponse.setCharacterEncoding(BCXOMAPI.ENCODING);
        aResponse.setContentType(BCXOMAPI.JSON_CONTENT_TYPE);
    }

    /**
     * The workload monitor of the spooler's application context.
     */
    protected WorkloadMonitor getWorkloadMonitor() {
        // Looked up in the application context on every call, not kept.
        return getSpooler().getApplicationContext().getBean(WorkloadMonitor.class);
    }

    protected AbstractJobHandler getJobHandler() {
        return getSpooler().getJobHandler();
    }

    /**
     * The entries of the request's path info, e.g. "/printer-1/queue" gives [printer-1, queue];
     * empty entries are dropped, no path info gives an empty list.
     */
    protected List<String> getPathEntries(HttpServletRequest aRequest) {
        List<String> entries = new ArrayList<>();
        String pathInfo = aRequest.getPathInfo();
        if (pathInfo != null) {
            for (String entry : pathInfo.split("/")) {
                if (!entry.isEmpty()) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    protected HttpStatusException createJsonException(int aHttpCode, String aMessage, String aErrorKey) {
        return createJsonException(aHttpCode, aMessage, aErrorKey, null);
    }

    /**
     * An exception that answers with the given status and a JSON document
     * <code>{"error": {"code", "key", "message", "params"}}</code>.
     */
    protected HttpStatusException createJsonException(final int aHttpCode, String aMessage, String aErrorKey,
                                                      Map<String, Object> aParams) {
        Map<String, Object> error = new HashMap<>();
        // Kept in a HashMap, so the key order in the JSON is not fixed.
        error.put("code", aHttpCode);
        error.put("key", aErrorKey);
        error.put("message", aMessage);
        // Without params, the "params" key is left out rather than written as null.
        if (aParams != null) {
            error.put("params", aParams);
        }
        Map<String, Object> document = new HashMap<>();
        document.put("error", error);

        // The status is supplied by overriding getHttpCode. aHttpCode is captured for that.
        HttpStatusException exception = new HttpStatusException(aMessage) {
            private static final long serialVersionUID = 1L;

            @Override
            public int getHttpCode() {
                return aHttpCode;
            }
        };
        // The JSON is written now, so later changes to aParams do not show in the answer.
        exception.setRawData(getGson().toJson(document));
        // client errors are expected answers, not server faults
        exception.setLogLevel(aHttpCode < 500 ? Level.INFO : Level.ERROR);
        // Run when the error is answered, so the error document gets the same content type and
        // no-cache headers as a normal answer.
        exception.addResponseProcessor(this::addJsonResponseHeaders);
        return exception;
    }
}
