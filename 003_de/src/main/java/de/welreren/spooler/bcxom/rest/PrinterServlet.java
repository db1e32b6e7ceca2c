/*
 * Answers GET requests whose first path segment names a printer. With one segment it returns a
 * JSON object holding the printer's state string. With a second segment of queue it also returns
 * the jobs in that printer's queue. The name is URL-decoded and looked up through the spooler's
 * printer manager. An unknown name or any other second segment becomes a JSON error built by
 * createJsonException. The state string comes from an SNMP status query to the printer's host.
 */
package de.welreren.spooler.bcxom.rest;

import com.lh.printerstatus.PrinterStatus;
import com.lh.printerstatus.PrtStatus;
import com.lh.spooler.JobLocator;
import com.lh.spooler.Printer;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterManagerImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves printer calls.
 * <ul>
 * <li>GET /{printer-name}</li>
 * <li>GET /{printer-name}/queue</li>
 * </ul>
 */
public class PrinterServlet extends AbstractBCXOMServlet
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

        // pathParams.get(0) needs at least one segment; an empty list throws
        // IndexOutOfBoundsException before any lookup.
        final List<String> pathParams = getPathEntries(aRequest);
        final String printerName = URLDecoder.decode(pathParams.get(0), "UTF-8");
        final PrinterDescriptor printerDescriptor = findPrinterDescriptor(printerName);
        // The lookup runs before dispatch, so an unknown printer yields 404 even when the action
        // is unsupported.
        if (pathParams.size() < 2) {
            sendPrinterState(aResponse, printerDescriptor);
        } else {
            // Matching is case-insensitive, so QUEUE also lists the queue; segments after the
            // second are ignored.
            final String action = pathParams.get(1).toLowerCase();
            if ("queue".equals(action)) {
                sendPrinterQueue(aResponse, printerDescriptor);
            } else {
                throw createJsonException(501, "action [" + action + "] is not implemented yet",
                                          "not-implemented");
            }
        }
    }

    private void sendPrinterState(HttpServletResponse aResponse, PrinterDescriptor aPrinterDescriptor) throws IOException {
        addJsonResponseHeaders(aResponse);
        try (PrintWriter out = aResponse.getWriter()) {
            getGson().toJson(getPrinterData(aPrinterDescriptor), out);
        }
    }

    private void sendPrinterQueue(HttpServletResponse aResponse, PrinterDescriptor aPrinterDescriptor) throws Exception {
        final Map<String, Object> response = new HashMap<>();
        response.put("printer", getPrinterData(aPrinterDescriptor));

        final AbstractJobHandler jobHandler = getJobHandler();
        // Each queue entry is cast to JobLocator and resolved to its job object through the job
        // handler.
        final Stream<JobLocator> locatorsStream = getPrinterManager().enumerateQueue(aPrinterDescriptor.getPrinterLocator()).stream().map(JobLocator.class::cast);
        response.put("jobs", locatorsStream.map(jobHandler::getJob).collect(Collectors.toList()));

        // Headers and body are written only after every job is resolved, so a failure during
        // resolution is thrown before anything is written.
        addJsonResponseHeaders(aResponse);
        try (PrintWriter out = aResponse.getWriter()) {
            getGson().toJson(response, out);
        }
    }

    private Map<String, Object> getPrinterData(PrinterDescriptor aPrinterDescriptor) {
        final Map<String, Object> printer = new HashMap<>();
        printer.put("state", getPrinterState(aPrinterDescriptor));
        return printer;
    }

    private String getPrinterState(PrinterDescriptor aPrinterDescriptor)
    {
        // Starts with an eight-character code that the SNMP checks may replace, and display text
        // or a "Not supported" suffix is appended.
        String result = "XX..4 1 ";  // default Printer not reachable ...
        final String printerHost = Printer.getHostName(aPrinterDescriptor.getDriverDescriptor());
        if (printerHost != null) {
            final PrtStatus prtstate = getPrinterStatusDaemon().getPrinterStatusSNMP(printerHost);
            String display = prtstate.getConsolenDisplayText();
            final String printerState = prtstate.getPrinterStatus();
            if (printerState.equals("4"))
            {
                result = "XX.X4 1 "; // default Printer in Error Status ...
            }
            // The checks run in order, so an admin status of "2" overrides the code set for
            // printer status "4" when both hold.
            if (prtstate.getInterfaceAdminStatus().equals("2"))  // physically switched Off ...
            {
                result = "XX..2 1 ";
            }
            // Carriage returns become commas and newlines become spaces: the display
            // "READY\r\nTONER LOW" appends "READY, TONER LOW".
            if (display != null) {       // any display contents ...
                display = display.replace('\r',',');
                result += display.replace('\n',' ');
            }
        }
        else
        {
            // With no host name no query is made, giving "XX..4 1  Not supported" with two spaces.
            result += " Not supported";
        }
        return result;
    }

    private PrinterDescriptor findPrinterDescriptor(String aPrinterName) throws Exception {
        PrinterDescriptor descriptor = getPrinterManager().findPrinterDescriptorByName(aPrinterName);
        if (descriptor == null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("name", aPrinterName);
            // The 404 error carries the decoded name under the parameter key name.
            throw createJsonException(404, "printer not found", "printer.not-found", params);
        }
        return descriptor;
    }

    private static final PrinterManagerImpl getPrinterManager() {
        return Spooler.getSpoolerInstance().getPrinterManager();
    }

    private static final PrinterStatus getPrinterStatusDaemon() {
        return Spooler.getSpoolerInstance().getPrinterStatusDaemon();
    }
}
