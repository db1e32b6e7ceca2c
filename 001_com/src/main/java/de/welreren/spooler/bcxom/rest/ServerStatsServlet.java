/*
 * Servlet answering GET with a small JSON status document built from the WorkloadMonitor. The
 * document holds the job-handler event queue's current and maximum size and whether the server
 * counts as overloaded. The resource needs no signature and stays visible in PCI mode.
 */
package de.welreren.spooler.bcxom.rest;

import com.google.gson.Gson;

import de.welreren.spooler.bcxom.WorkloadMonitor;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet used to return Server statistics and info (eg jobhandler event-queue-size).
 */
public class ServerStatsServlet extends AbstractBCXOMServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isResourceRequiresSignature() {
        return false;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    @Override
    protected void serveGetRequest(final HttpServletRequest aRequest, final HttpServletResponse aResponse)
            throws Exception {
        addJsonResponseHeaders(aResponse);
        // The writer is closed by try-with-resources. Any exception while building or writing the
        // response, including one from getWriter, is handed to processException labelled GET.
        try (PrintWriter out = aResponse.getWriter()) {
            WorkloadMonitor monitor = getWorkloadMonitor();

            Map<String, Object> returnVal = new HashMap<>();
            returnVal.put("jobHandlerEventQueue", getJobHandlerEventQueueInfo(monitor));
            returnVal.put("isOverloaded", monitor.isServerOverloaded());

            // The map is written as one object, for example
            // {"jobHandlerEventQueue":{"size":3,"maxSize":100},"isOverloaded":false}. HashMap
            // gives no fixed key order.
            new Gson().toJson(returnVal, out);
        } catch (Exception e) {
            processException(e, aResponse, "GET");
        }
    }

    /** Returns information about the current state of the job-handlers event-queue. */
    private Map<String, Object> getJobHandlerEventQueueInfo(final WorkloadMonitor aMonitor) {
        Map<String, Object> map = new HashMap<>();
        map.put("size", aMonitor.getJobHandlerEventQueueSize());
        map.put("maxSize", aMonitor.getJobHandlerEventQueueMaxSize());
        return map;
    }
}
