/*
 * Answers GET requests with a JSON object giving the configured server name (or *UNKNOWN* when
 * unset), the spooler version, whether the configuration accepts new jobs, and the overload flag.
 * Exceptions inside the try block are passed to processException with the method name GET.
 */
package de.welreren.spooler.bcxom.rest;

import com.google.gson.Gson;
import com.lh.spooler.Config;
import com.lh.spooler.OMSSpoolerVersion;

import de.welreren.spooler.bcxom.WorkloadMonitor;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles server info calls.
 */
public class ServerInfoServlet extends AbstractBCXOMServlet
{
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
    protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        addJsonResponseHeaders(aResponse);
        // This call sits before the try block, so a failure here propagates out of serveGetRequest
        // instead of reaching processException.
        final WorkloadMonitor monitor = getWorkloadMonitor();
        try (PrintWriter out = aResponse.getWriter()) {
            final Map<String, Object> map = new HashMap<>();
            map.put("name", Config.getProperty("spooler.server-name", "*UNKNOWN*"));
            map.put("version", OMSSpoolerVersion.getVersion());
            map.put("isAcceptingNewJobs", getSpooler().getConfig().getIsBCXOMAcceptingNewJobs());
            map.put("isOverloaded", monitor.isServerOverloaded());
            new Gson().toJson(map, out);
        } catch (Exception e) {
            processException(e, aResponse, "GET");
        }
    }
}
