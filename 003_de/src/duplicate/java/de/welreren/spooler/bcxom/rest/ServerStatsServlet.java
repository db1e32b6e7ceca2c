/*
 * Answers GET requests with a JSON object holding the workload monitor's overload flag and a
 * nested object with the job handler event queue's current and maximum size. Response headers are
 * set before the writer is opened. Any exception raised while building or writing the body is
 * passed to processException with the method name GET and does not propagate.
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
 * Handles server statistics calls.
 */
public class ServerStatsServlet extends AbstractBCXOMServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Both flags below return false: no request signature is demanded, and the resource is not
     * hidden in PCI mode.
     */
    @Override
    protected boolean isResourceRequiresSignature() {
        return false;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    @Override
    protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        addJsonResponseHeaders(aResponse);
        try (PrintWriter out = aResponse.getWriter()) {

            final WorkloadMonitor monitor = getWorkloadMonitor();
            final Map<String, Object> map = new HashMap<>();
            map.put("jobHandlerEventQueue", getJobHandlerEventQueueInfo(monitor));
            map.put("isOverloaded", monitor.isServerOverloaded());
            new Gson().toJson(map, out);

        } catch (Exception e) {
            processException(e, aResponse, "GET");
        }
    }

    private Map<String, Object> getJobHandlerEventQueueInfo(WorkloadMonitor aMonitor) {
        final Map<String, Object> map = new HashMap<>();
        map.put("size", aMonitor.getJobHandlerEventQueueSize());
        map.put("maxSize", aMonitor.getJobHandlerEventQueueMaxSize());
        return map;
    }
}
