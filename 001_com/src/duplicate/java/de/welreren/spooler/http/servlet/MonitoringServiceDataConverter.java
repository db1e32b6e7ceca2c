/*
 * Turns a MonitoringServiceData snapshot into an XML monitoring report by writing nodes and
 * attributes to an XStream HierarchicalStreamWriter. marshal writes in a fixed order: version and
 * timestamp, the three average intervals, gauges with their averages, job throughput with
 * configured limits, job groups, EOMS systems, printers and input interfaces. Gauges go through
 * writeOpenNodeWithAverages, which opens a node and sets its attributes, or writeNodeWithAverages,
 * which also closes it. Each startNode needs exactly one matching endNode, or later elements nest
 * under the wrong parent. unmarshal returns null, so this converter only writes.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;
import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.Spooler;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.spooler.eoms.EOMSRegistry;
import de.welreren.spooler.monitor.AbstractJobsMonitor;
import de.welreren.spooler.monitor.AverageMonitorDataBuilder;
import de.welreren.spooler.monitor.MonitoringServiceData;
import de.welreren.spooler.monitor.NumericAveragesHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MonitoringServiceDataConverter extends AbstractConverter {

    @Override
    public boolean canConvert(final Class aClass) {
        // Matches only the exact MonitoringServiceData class; equals compares classes directly, so
        // a subclass is not claimed by this converter.
        return MonitoringServiceData.class.equals(aClass);
    }

    @Override
    public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext) {

		// Read once per call, so every EOMS host written below is either masked or shown.
		boolean maskSensitiveData = ServletUtil.isPCIModeEnabled(Spooler
				.getSpoolerInstance());

        // The version goes on the current element before any child is started, because writer
        // attributes must come before children.
        aWriter.addAttribute("version", OMSSpoolerVersion.getVersion());
        final MonitoringServiceData next = (MonitoringServiceData) aObject;
        addDate(aWriter, "timestamp", getSimpleDateFormat(), next.created);

        // The three averaging intervals in milliseconds, under child nodes min, mid and max,
        // matching the avgMin, avgMid and avgMax attributes written on the gauges below.
        aWriter.startNode("averageIntervals");
        aWriter.addAttribute("units", "ms");
        addString(aWriter, "min", String.valueOf(next.avgMinInterval));
        addString(aWriter, "mid", String.valueOf(next.avgMidInterval));
        addString(aWriter, "max", String.valueOf(next.avgMaxInterval));
        aWriter.endNode();

        // Each gauge is a childless node whose attributes hold the current value, the three
        // averages and the range; null means no extra attributes.
        writeNodeWithAverages(aWriter, "activeThreads", String.valueOf(next.activeThreads), next.activeThreadsAvg, next.avgRange, null);
        writeNodeWithAverages(aWriter, "jobEventsQueueSize", String.valueOf(next.jobEventsQueueSize), next.jobEventsQueueSizeAvg, next.avgRange, null);
        writeNodeWithAverages(aWriter, "infoJobEventsQueueSize", String.valueOf(next.infoJobEventsQueueSize), next.infoJobEventsQueueSizeAvg, next.avgRange, null);

        // Left open so that the limits child can nest inside jobsPerMin; the last endNode of this
        // block closes it.
        writeOpenNodeWithAverages(aWriter, "jobsPerMin", String.valueOf(next.jobsPerMin), next.jobsPerMinAvg, next.avgRange, null);
        aWriter.startNode("limits");
        aWriter.startNode("green");
        // The green, yellow and max limits come from configuration, with 30, 45 and 60 passed as
        // defaults.
        aWriter.setValue(String.valueOf(Config.getIntProperty("spooler.monitor.job-per-min.green", 30)));
        aWriter.endNode();
        aWriter.startNode("yellow");
        aWriter.setValue(String.valueOf(Config.getIntProperty("spooler.monitor.job-per-min.yellow", 45)));
        aWriter.endNode();
        aWriter.startNode("max");
        aWriter.setValue(String.valueOf(Config.getIntProperty("spooler.monitor.job-per-min.max", 60)));
        aWriter.endNode();
        // The first endNode closes limits and the second closes the jobsPerMin node left open
        // above.
        aWriter.endNode();
        aWriter.endNode();

        // Same layout as jobsPerMin, with 10000, 15000 and 20000 as the default limits.
        writeOpenNodeWithAverages(aWriter, "jobsPerDay", String.valueOf(next.jobsPerDay), next.jobsPerDayAvg, next.avgRange, null);
        aWriter.startNode("limits");
        aWriter.startNode("green");
        aWriter.setValue(String.valueOf(Config.getIntProperty("spooler.monitor.job-per-day.green", 10000)));
        aWriter.endNode();
        aWriter.startNode("yellow");
        aWriter.setValue(String.valueOf(Config.getIntProperty("spooler.monitor.job-per-day.yellow", 15000)));
        aWriter.endNode();
        aWriter.startNode("max");
        aWriter.setValue(String.valueOf(Config.getIntProperty("spooler.monitor.job-per-day.max", 20000)));
        aWriter.endNode();
        aWriter.endNode();
        aWriter.endNode();

        writeNodeWithAverages(aWriter, "subJobsPerMin", String.valueOf(next.subJobsPerMin), next.subJobsPerMinAvg, next.avgRange, null);
        writeNodeWithAverages(aWriter, "subJobsPerDay", String.valueOf(next.subJobsPerDay), next.subJobsPerDayAvg, next.avgRange, null);

        // Info jobs and spool jobs share one layout: a status attribute plus one child per job
        // group.
        writeJobs(aWriter, "infoJobs", next.infoJobsMonitorStatus, next.infoJobsGroups);
        writeJobs(aWriter, "spoolJobs", next.spoolJobsMonitorStatus, next.spoolJobsGroups);

        // eoms

        aWriter.startNode("eoms");

        aWriter.startNode("systems");
        // One system node per EOMS system; only ONLINE is written as online, and every other
        // status becomes offline.
        for (final EOMSRegistry.SystemDescriptor system : next.systems) {
            aWriter.startNode("system");
            aWriter.addAttribute("id", system.id);
            aWriter.addAttribute("status", system.status == EOMSRegistry.SystemStatus.ONLINE?"online":"offline");
            addString(aWriter, "remoting", system.getRemotingType());
            // A negative ping leaves out the ping element instead of writing a negative value.
            if (system.ping >= 0) {
                addString(aWriter, "ping", String.valueOf(system.ping));
            }
            aWriter.startNode("location");
            // In PCI mode the host becomes a fixed mask string, while the port is still written as
            // is.
            aWriter.addAttribute("host", maskSensitiveData?"xxxxxxxxx":system.host);
            aWriter.addAttribute("port", system.port);
            aWriter.endNode();
            aWriter.endNode();
        }
        aWriter.endNode(); // systems

        aWriter.endNode();


        // eoms printers monitored

        aWriter.startNode("printers");

        // One map supplies the extra max attribute for several gauges; it is cleared before each
        // reuse so that one node's max never leaks into the next.
        Map<String, String> attrs = new HashMap<>();
        attrs.put("max", String.valueOf(next.maxActivePrintProcesses));
        writeNodeWithAverages(aWriter, "activeProcesses", String.valueOf(next.activePrintProcesses), next.activePrintProcessesAvg, next.avgRange, attrs);

        // The monitored wrapper is written only when there is at least one printer, so an empty
        // list produces no monitored element.
        if (next.printers.size() > 0) {
            aWriter.startNode("monitored");
            for (final MonitoringServiceData.PrinterData printer : next.printers) {
                aWriter.startNode("printer");
                aWriter.addAttribute("id", String.valueOf(printer.id));
                aWriter.addAttribute("redirected", printer.redirected?"true":"false");
                // redirectedTo is written only for a non-negative target; a negative value leaves
                // the attribute out.
                if (printer.redirectedTo >= 0) {
                    aWriter.addAttribute("redirectedTo", String.valueOf(printer.redirectedTo));
                }
                aWriter.addAttribute("onHold", printer.onHold?"true":"false");
                addString(aWriter, "name", printer.name);
                addString(aWriter, "queueSize", String.valueOf(printer.queueSize));
                aWriter.endNode();
            }
            aWriter.endNode();
        }

        aWriter.endNode(); // printers

        aWriter.startNode("inputInterfaces");

        aWriter.startNode("directoryScan");
        aWriter.addAttribute("status", next.isDirectoryScanActive?"on":"off");
        aWriter.endNode();

        aWriter.startNode("SAP");
        aWriter.addAttribute("status", next.isSAPActive?"on":"off");
        attrs.clear();
        attrs.put("max", String.valueOf(next.maxCurrentSAPJobsPoolSize));
        writeNodeWithAverages(aWriter, "currentPoolSize", String.valueOf(next.currentSAPJobsPoolSize), next.currentSAPJobsPoolSizeAvg, next.avgRange, attrs);
        writeNodeWithAverages(aWriter, "pendingPoolSize", String.valueOf(next.pendingSAPJobsPoolSize), next.pendingSAPJobsPoolSizeAvg, next.avgRange, null);
        aWriter.endNode();

        aWriter.startNode("LPD");
        aWriter.addAttribute("status", next.isLPDActive?"on":"off");
        attrs.clear();
        attrs.put("max", String.valueOf(next.maxLPDPoolSize));
        writeNodeWithAverages(aWriter, "poolSize", String.valueOf(next.lpdPoolSize), next.lpdPoolSizeAvg, next.avgRange, attrs);
        aWriter.endNode();

        aWriter.startNode("OMS");
        aWriter.addAttribute("status", next.isOMSActive?"on":"off");
        aWriter.endNode();

        aWriter.endNode(); // input-interfaces
    }

    /**
     * Collects the attributes first, then opens aNode and writes them, leaving the node open so
     * the caller can add children and must end it. The extra attributes are added last, so a key
     * like current or range in aAdditionalAttributes replaces the computed value. The range is
     * written as its toString in lower case. Attribute order follows HashMap iteration, not the
     * order of the put calls.
     */
    private void writeOpenNodeWithAverages(final HierarchicalStreamWriter aWriter, final String aNode, final String aValue, final NumericAveragesHolder aAverages, final AverageMonitorDataBuilder.Range aRange, final Map<String, String> aAdditionalAttributes) {
        final Map<String, String> attrs = new HashMap<>();
        attrs.put("avgMin", formatAverage(aAverages.getMinAverage()));
        attrs.put("avgMid", formatAverage(aAverages.getMidAverage()));
        attrs.put("avgMax", formatAverage(aAverages.getMaxAverage()));
        attrs.put("current", aValue);
        attrs.put("range", aRange.toString().toLowerCase());
        if (aAdditionalAttributes != null) {
            attrs.putAll(aAdditionalAttributes);
        }
        aWriter.startNode(aNode);

        for (final Map.Entry<String, String> entry : attrs.entrySet()) {
            aWriter.addAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the same attributes but closes the node at once, for gauges without children.
     */
    private void writeNodeWithAverages(final HierarchicalStreamWriter aWriter, final String aNode, final String aValue, final NumericAveragesHolder aAverages, final AverageMonitorDataBuilder.Range aRange, final Map<String, String> aAdditionalAttributes) {
        writeOpenNodeWithAverages(aWriter, aNode, aValue, aAverages, aRange, aAdditionalAttributes);
        aWriter.endNode();
    }

    /**
     * Opens aTagName with the monitor status as the enum name in lower case. Then each group
     * becomes a child element named after the group, with a count attribute and one child per
     * countByState entry holding that state's count. Group names and state keys are used directly
     * as element names.
     */
    private void writeJobs(final HierarchicalStreamWriter aWriter, final String aTagName, final AbstractJobsMonitor.Status aMonitorStatus, final Collection<MonitoringServiceData.JobsGroup> aInfoJobsGroups) {
        aWriter.startNode(aTagName);
        aWriter.addAttribute("status", aMonitorStatus.name().toLowerCase());

        for (final MonitoringServiceData.JobsGroup group : aInfoJobsGroups) {
            aWriter.startNode(group.name);
            aWriter.addAttribute("count", String.valueOf(group.count));
            for (final Map.Entry<String, Integer> entry : group.countByState.entrySet()) {
                addString(aWriter, entry.getKey(), entry.getValue().toString());
            }
            aWriter.endNode();
        }

        aWriter.endNode();
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader aReader, final UnmarshallingContext aContext) {
        return null;
    }
}
