/*
 * Answers a GET with a live snapshot of spooler counters and JVM figures, as JSON when the "data"
 * parameter equals "json" in any case and as XML otherwise. Both formats are built from the same
 * two lists of InfoEntry items, which are collected fresh on each request: spooler entries go at
 * the top level and JVM entries are nested under a "system" element or key. InfoEntry turns every
 * value into its string form (or null), so each writer only has to handle strings.
 */
package de.welreren.spooler.http.servlet;

import com.google.gson.Gson;
import com.lh.spooler.EventExecuter;
import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.Plugin;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobChannel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to read information about the spooler instance
 *
 */
public class GetSpoolerInfo extends AbstractHttpServlet {

    /** Generated serial UID */
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isResourceRequiresSignature() {
        return false;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return true;
    }

    @Override
    protected void serveGetRequest(final HttpServletRequest aRequest, final HttpServletResponse aResponse) throws Exception {
        // No-cache headers are set before the writer is fetched, so repeated polls always get
        // current figures.
        addNoCacheHeaders(aResponse);
        // If getWriter throws, out is still null when the finally block closes it.
        PrintWriter out = null;
        try {
            out = aResponse.getWriter();
            if(isJSONRequested(aRequest)) {
                serveInJSON(out);
            } else {
                serveInXML(out);
            }
        } catch(final Exception aE) {
            processException(aE, aResponse, "GET");
        } finally {
            closeSilently(out);
        }
    }

    /**
     * A missing parameter returns null, and equalsIgnoreCase(null) is false, so a request with no
     * "data" parameter gets XML.
     */
    private boolean isJSONRequested(final HttpServletRequest aRequest) throws Exception {
        final String data = aRequest.getParameter("data");
        return "json".equalsIgnoreCase(data);
    }

    private void serveInJSON(final PrintWriter aWriter) throws Exception {
        // HashMap does not keep insertion order, so JSON keys may come out in any order, unlike
        // the fixed order in the XML output.
        final Map<String, Object> map = new HashMap<>();
        for(final InfoEntry e : collectSpoolerInfo()) {
            map.put(e.key, e.value);
        }
        final Map<String, Object> system = new HashMap<>();
        for(final InfoEntry e : collectSystemInfo()) {
            system.put(e.key, e.value);
        }
        // "system" is put after the spooler entries, so it would replace a spooler entry with that
        // key if one existed.
        map.put("system", system);
        final Gson gson = new Gson();
        // All values are strings, so numbers are emitted quoted; for example, processors appears
        // as "8", not 8.
        gson.toJson(map, aWriter);
    }


    private void serveInXML(final PrintWriter aWriter) throws Exception {
        // The output is a UTF-8 declaration and then one <oms> root that wraps the spooler entries
        // and the nested <system> element.
        aWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        aWriter.write("<oms>");
        traceEntries(aWriter, collectSpoolerInfo());
        openTag(aWriter, "system");
        traceEntries(aWriter, collectSystemInfo());
        closeTag(aWriter, "system");
        aWriter.write("</oms>");
    }

    private void writeTagName(final PrintWriter aWriter, final String aName, final boolean aOpen) {
        aWriter.write("<");
        if(!aOpen) {
            aWriter.write("/");
        }
        aWriter.write(aName);
        aWriter.write(">");
    }

    private void openTag(final PrintWriter aWriter, final String aName) {
        writeTagName(aWriter, aName, true);
    }

    private void closeTag(final PrintWriter aWriter, final String aName) {
        writeTagName(aWriter, aName, false);
    }

    /**
     * This is used for entries whose value is null, producing <key/> instead of an open and close
     * pair.
     */
    private void entyNode(final PrintWriter aWriter, final String aName) {
        aWriter.write("<");
        aWriter.write(aName);
        aWriter.write("/>");
    }

    private void writeEntry(final PrintWriter aWriter, final InfoEntry aEntry) {
        if(aEntry.value == null) {
            entyNode(aWriter, aEntry.key);
        } else {
            openTag(aWriter, aEntry.key);
            aWriter.write(aEntry.value);
            closeTag(aWriter, aEntry.key);
        }
    }

    private void traceEntries(final PrintWriter aWriter, final List<InfoEntry> aEntries) throws Exception {
        for(final InfoEntry entry : aEntries) {
            writeEntry(aWriter, entry);
        }
    }

    /**
     * The spooler is fetched once, but each entry reads live state separately, so the figures are
     * not one atomic snapshot.
     */
    private List<InfoEntry> collectSpoolerInfo() throws Exception {
        final List<InfoEntry> list = new ArrayList<>();
        final SpoolerInt spooler = getSpooler();
        list.add(new InfoEntry("version", OMSSpoolerVersion.getVersion()));
        list.add(new InfoEntry("job-handler-event-queue", spooler.getJobHandler().getEventQueueSize()));
        list.add(new InfoEntry("info-job-processing-event-queue",
                spooler.getInfoJobQueueProcessingService().getEventQueueSize()));
        list.add(new InfoEntry("job-channel", JobChannel.getCounter()));
        list.add(new InfoEntry("program-daemon", spooler.getProgramExecutor().getProcessCounter()));
        list.add(new InfoEntry("plugin-daemon", Plugin.getCounter()));
        list.add(new InfoEntry("printer-daemon",
                spooler.getPrinterManager().getCurrentActivePrintProcesses()));
        list.add(new InfoEntry("printer-daemon-max",
                spooler.getPrinterManager().getMaxActivePrintProcesses()));
        list.add(new InfoEntry("event-executer", EventExecuter.getCounter()));
        list.add(new InfoEntry("connections", Connection.getBroadcastConnectionsNumber()));
        list.add(new InfoEntry("jobs", spooler.getJobHandler().getJobsNumber()));
        list.add(new InfoEntry("jobs-per-minute", spooler.getMonitoringService().getJobsPerMinute()));
        list.add(new InfoEntry("jobs-per-day", spooler.getMonitoringService().getJobsPerDay()));
        list.add(new InfoEntry("sub-jobs-per-minute", spooler.getMonitoringService().getSubJobsPerMinute()));
        list.add(new InfoEntry("sub-jobs-per-day", spooler.getMonitoringService().getSubJobsPerDay()));
        // This counts the collection returned by enumerate(), so its cost grows with the number of
        // printers.
        list.add(new InfoEntry("printers", spooler.getPrinterManager().enumerate().size()));
        return list;
    }

    private List<InfoEntry> collectSystemInfo() throws Exception {
        final List<InfoEntry> list = new ArrayList<>();
        list.add(new InfoEntry("time", System.currentTimeMillis()));
        list.add(new InfoEntry("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version")));
        list.add(new InfoEntry("processors", Runtime.getRuntime().availableProcessors()));
        list.add(new InfoEntry("threads", Thread.activeCount()));
        // Used heap is total minus free; for example, with total 512 MB and free 128 MB, 384 MB is
        // in use.
        final long allocatedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // This gives headroom against the maximum heap rather than free space in the current heap;
        // with max 1024 MB and 384 MB used, heap-free is 640 MB.
        final long freeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;
        list.add(new InfoEntry("heap-current", Runtime.getRuntime().totalMemory()));
        list.add(new InfoEntry("heap-max", Runtime.getRuntime().maxMemory()));
        list.add(new InfoEntry("heap-free", freeMemory));
        return list;
    }

    /**
     * Each InfoEntry is a key/value pair whose key must be non-null; the value keeps its
     * toString() form, or null, which becomes an empty XML element.
     */
    private static final class InfoEntry {

        /** POJO name */
        public final String key;

        /** POJO value */
        public final String value;

        public InfoEntry(final String aKey, final Object aValue) {
            if(aKey == null) {
                throw new RuntimeException("key can't be null");
            }
            key = aKey;
            value = aValue == null ? null : aValue.toString();
        }

    }

}
