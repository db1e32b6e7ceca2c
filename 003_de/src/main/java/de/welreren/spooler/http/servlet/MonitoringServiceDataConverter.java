/*
 * Serializes one MonitoringServiceData snapshot into a nested XML fragment through an XStream
 * writer, and answers null to any attempt to read one back. marshal writes the sections in a fixed
 * order: version and timestamp, average intervals, load counters, info and spool job groups, EOMS
 * systems, printers and input interfaces. Each counter goes through writeOpenNodeWithAverages,
 * which starts a node and puts the current value and its averages on it as attributes;
 * writeNodeWithAverages also closes that node. For jobsPerMin and jobsPerDay the caller keeps the
 * node open to nest a limits child. One attribute map is reused for the optional max attributes.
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

/**
 * XStream converter class that serializes a MonitoringServiceData instance to
 * XML. The de-serialization is explicitly disabled and not supported.<br>
 * MonitoringServiceDataConverter is intended for internal use only.
 */
public class MonitoringServiceDataConverter extends AbstractConverter {

    /**
     * Performs the to-XML conversion of the Spooler's monitoring data (being
     * aware of secure mode significance).
     *
     * @param aObject The monitoring data.
     * @param aWriter The writer into which to send the XML fragments to.
     * @param aContext Current marshalling/un-marshalling context.
     */
    @Override
    public void marshal(
        Object aObject,
        HierarchicalStreamWriter aWriter,
        MarshallingContext aContext
    ) {
        // Checked once per call, so every EOMS system in one snapshot is masked the same way.
        boolean maskSensitiveData = ServletUtil
            .isPCIModeEnabled(Spooler.getSpoolerInstance());
        // Attributes belong to the node that is currently open and are added before its first
        // child is started, so version comes ahead of any child node.
        aWriter.addAttribute("version", OMSSpoolerVersion.getVersion());
        // The cast cannot fail for objects that XStream routes here, because canConvert accepts
        // exactly this class.
        MonitoringServiceData next = (MonitoringServiceData) aObject;
        addDate(
            aWriter, "timestamp", getSimpleDateFormat(), next.created
        );
        // The min, mid and max children hold the three interval values, all in the unit given by
        // the units attribute.
        aWriter.startNode("averageIntervals");
        aWriter.addAttribute("units", "ms");
        addString(aWriter, "min", String.valueOf(next.avgMinInterval));
        addString(aWriter, "mid", String.valueOf(next.avgMidInterval));
        addString(aWriter, "max", String.valueOf(next.avgMaxInterval));
        aWriter.endNode();
        // A null extra map means the element carries only the standard current, avgMin, avgMid,
        // avgMax and range attributes.
        writeNodeWithAverages(
            aWriter, "activeThreads", String.valueOf(next.activeThreads),
            next.activeThreadsAvg, next.avgRange, null
        );
        writeNodeWithAverages(
            aWriter, "jobEventsQueueSize",
            String.valueOf(next.jobEventsQueueSize),
            next.jobEventsQueueSizeAvg, next.avgRange, null
        );
        writeNodeWithAverages(
            aWriter, "infoJobEventsQueueSize",
            String.valueOf(next.infoJobEventsQueueSize),
            next.infoJobEventsQueueSizeAvg, next.avgRange, null
        );
        // The open variant leaves jobsPerMin unclosed so that the limits block below becomes its
        // child.
        writeOpenNodeWithAverages(
            aWriter, "jobsPerMin", String.valueOf(next.jobsPerMin),
            next.jobsPerMinAvg, next.avgRange, null
        );
        // The thresholds are read from configuration on every call, with 30, 45 and 60 jobs per
        // minute passed as the defaults.
        aWriter.startNode("limits");
        aWriter.startNode("green");
        aWriter.setValue(
            String.valueOf(
                Config.getIntProperty("spooler.monitor.job-per-min.green", 30)
            )
        );
        aWriter.endNode();
        aWriter.startNode("yellow");
        aWriter.setValue(
            String.valueOf(
                Config.getIntProperty("spooler.monitor.job-per-min.yellow", 45)
            )
        );
        aWriter.endNode();
        aWriter.startNode("max");
        aWriter.setValue(
            String.valueOf(
                Config.getIntProperty("spooler.monitor.job-per-min.max", 60)
            )
        );
        // These three endNode calls close max, then limits, then the jobsPerMin node left open
        // above; removing one would nest every later element inside jobsPerMin.
        aWriter.endNode();
        aWriter.endNode();
        aWriter.endNode();
        // Same pattern as jobsPerMin, with defaults of 10000, 15000 and 20000 jobs per day, closed
        // by the three endNode calls after max.
        writeOpenNodeWithAverages(
            aWriter, "jobsPerDay", String.valueOf(next.jobsPerDay),
            next.jobsPerDayAvg, next.avgRange, null
        );
        aWriter.startNode("limits");
        aWriter.startNode("green");
        aWriter.setValue(
            String.valueOf(
                Config.getIntProperty("spooler.monitor.job-per-day.green", 10000)
            )
        );
        aWriter.endNode();
        aWriter.startNode("yellow");
        aWriter.setValue(
            String.valueOf(
                Config.getIntProperty("spooler.monitor.job-per-day.yellow", 15000)
            )
        );
        aWriter.endNode();
        aWriter.startNode("max");
        aWriter.setValue(
            String.valueOf(
                Config.getIntProperty("spooler.monitor.job-per-day.max", 20000)
            )
        );
        aWriter.endNode();
        aWriter.endNode();
        aWriter.endNode();

        writeNodeWithAverages(
            aWriter, "subJobsPerMin", String.valueOf(next.subJobsPerMin),
            next.subJobsPerMinAvg, next.avgRange, null
        );
        writeNodeWithAverages(
            aWriter, "subJobsPerDay", String.valueOf(next.subJobsPerDay),
            next.subJobsPerDayAvg, next.avgRange, null
        );
        // Info and spool jobs share one layout: a status attribute plus one child per group.
        writeJobs(
            aWriter, "infoJobs", next.infoJobsMonitorStatus, next.infoJobsGroups
        );
        writeJobs(
            aWriter, "spoolJobs", next.spoolJobsMonitorStatus, next.spoolJobsGroups
        );

        // EOMS tree.
        aWriter.startNode("eoms");
        aWriter.startNode("systems");
        // Each descriptor becomes one system element; ONLINE is written as "online" and every
        // other status value as "offline".
        for (EOMSRegistry.SystemDescriptor system : next.systems) {
            aWriter.startNode("system");
            aWriter.addAttribute("id", system.id);
            aWriter.addAttribute(
                "status",
                system.status
                    == EOMSRegistry.SystemStatus.ONLINE ? "online" : "offline"
            );
            addString(aWriter, "remoting", system.getRemotingType());
            // A negative ping is left out entirely, so readers must treat a missing ping element
            // as "no value".
            if (system.ping >= 0) {
                addString(aWriter, "ping", String.valueOf(system.ping));
            }
            aWriter.startNode("location");
            // In PCI mode the host is replaced by a fixed mask, while the port is still written as
            // is.
            aWriter.addAttribute(
                "host", maskSensitiveData ? "xxxxxxxxx" : system.host
            );
            aWriter.addAttribute("port", system.port);
            aWriter.endNode();
            aWriter.endNode();
        }
        aWriter.endNode();
        aWriter.endNode();

        // Printer tree.
        aWriter.startNode("printers");
        // The map supplies the extra max attribute, here the limit for active print processes, and
        // is merged after the standard attributes.
        Map<String, String> attrs = new HashMap<>();
        attrs.put("max", String.valueOf(next.maxActivePrintProcesses));
        writeNodeWithAverages(
            aWriter, "activeProcesses", String.valueOf(next.activePrintProcesses),
            next.activePrintProcessesAvg, next.avgRange, attrs
        );
        // With no monitored printers the monitored wrapper is skipped, so printers then holds only
        // activeProcesses.
        if (next.printers.size() > 0) {
            aWriter.startNode("monitored");
            for (MonitoringServiceData.PrinterData printer : next.printers) {
                aWriter.startNode("printer");
                aWriter.addAttribute("id", String.valueOf(printer.id));
                aWriter.addAttribute(
                    "redirected", printer.redirected ? "true" : "false"
                );
                // redirectedTo is written only for non-negative values; the redirected flag itself
                // is always present.
                if (printer.redirectedTo >= 0) {
                    aWriter.addAttribute(
                        "redirectedTo", String.valueOf(printer.redirectedTo)
                    );
                }
                aWriter.addAttribute(
                    "onHold", printer.onHold ? "true" : "false"
                );
                addString(aWriter, "name", printer.name);
                addString(aWriter, "queueSize", String.valueOf(printer.queueSize));
                aWriter.endNode();
            }
            aWriter.endNode();
        }
        aWriter.endNode();

        // Input Interfaces.
        aWriter.startNode("inputInterfaces");
        // Directory scan.
        aWriter.startNode("directoryScan");
        // Each interface reports its status as "on" or "off" from its boolean flag.
        aWriter.addAttribute("status", next.isDirectoryScanActive ? "on" : "off");
        aWriter.endNode();
        // SAP.
        aWriter.startNode("SAP");
        aWriter.addAttribute("status", next.isSAPActive ? "on" : "off");
        // The shared map still holds the printers' max value; clearing it before each reuse keeps
        // a stale max from appearing on the SAP or LPD pool node.
        attrs.clear();
        attrs.put("max", String.valueOf(next.maxCurrentSAPJobsPoolSize));
        writeNodeWithAverages(
            aWriter, "currentPoolSize", String.valueOf(next.currentSAPJobsPoolSize),
            next.currentSAPJobsPoolSizeAvg, next.avgRange, attrs
        );
        writeNodeWithAverages(
            aWriter, "pendingPoolSize", String.valueOf(next.pendingSAPJobsPoolSize),
            next.pendingSAPJobsPoolSizeAvg, next.avgRange, null
        );
        aWriter.endNode();
        // LPD.
        aWriter.startNode("LPD");
        aWriter.addAttribute("status", next.isLPDActive ? "on" : "off");
        attrs.clear();
        attrs.put("max", String.valueOf(next.maxLPDPoolSize));
        writeNodeWithAverages(
            aWriter, "poolSize", String.valueOf(next.lpdPoolSize),
            next.lpdPoolSizeAvg, next.avgRange, attrs
        );
        aWriter.endNode();
        // OMS.
        aWriter.startNode("OMS");
        aWriter.addAttribute("status", next.isOMSActive ? "on" : "off");
        aWriter.endNode();

        // Closes inputInterfaces, which leaves the writer at the same node depth where marshal
        // began.
        aWriter.endNode();
    }

    /**
     * Checks whether this converter can process a given object type.
     *
     * @param aClass A type to be checked.
     */
    @Override
    public boolean canConvert(Class aClass) {
        // This is an exact class comparison, so subclasses of MonitoringServiceData are not
        // handled by this converter.
        return MonitoringServiceData.class.equals(aClass);
    }

    /**
     * The de-serialization is explicitly disabled and always returns null.
     *
     * @param aReader Character stream reader.
     * @param aContext Current marshalling/un-marshalling context.
     * @return Always returns null.
     */
    @Override
    public Object unmarshal(
        HierarchicalStreamReader aReader,
        UnmarshallingContext aContext
    ) {
        // A null result means XML input is never turned back into monitoring data.
        return null;
    }

    /**
     * Builds the attribute set in a HashMap and then opens the node, so the attribute order in the
     * output is not fixed. Extra attributes are merged last and overwrite a standard key with the
     * same name. For example, the printers call adds max with the maximum number of active print
     * processes next to current. The node is left open, so the caller must end it after writing
     * any children.
     */
    private void writeOpenNodeWithAverages(
        HierarchicalStreamWriter aWriter,
        String aNode,
        String aValue,
        NumericAveragesHolder aAverages,
        AverageMonitorDataBuilder.Range aRange,
        Map<String, String> aAdditionalAttributes
    ) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("avgMin", formatAverage(aAverages.getMinAverage()));
        attrs.put("avgMid", formatAverage(aAverages.getMidAverage()));
        attrs.put("avgMax", formatAverage(aAverages.getMaxAverage()));
        attrs.put("current", aValue);
        // The range is written as its string form in lower case.
        attrs.put("range", aRange.toString().toLowerCase());
        if (aAdditionalAttributes != null) {
            attrs.putAll(aAdditionalAttributes);
        }
        aWriter.startNode(aNode);
        // All attributes are added right after startNode and before any child, as the writer
        // requires.
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            aWriter.addAttribute(entry.getKey(), entry.getValue());
        }
    }

    private void writeNodeWithAverages(
        HierarchicalStreamWriter aWriter,
        String aNode,
        String aValue,
        NumericAveragesHolder aAverages,
        AverageMonitorDataBuilder.Range aRange,
        Map<String, String> aAdditionalAttributes
    ) {
        // Same output as the open variant, but immediately closed, so the element has attributes
        // only and no children.
        writeOpenNodeWithAverages(
            aWriter, aNode, aValue, aAverages, aRange, aAdditionalAttributes
        );
        aWriter.endNode();
    }

    /**
     * Writes a wrapper element named aTagName with a lower-cased status attribute. Each group
     * becomes a child element named after group.name, with a count attribute and one child per
     * countByState entry, whose key is used as the element name and whose value is the text. Group
     * names and state keys must therefore be valid XML element names.
     */
    private void writeJobs(
        HierarchicalStreamWriter aWriter,
        String aTagName,
        AbstractJobsMonitor.Status aMonitorStatus,
        Collection<MonitoringServiceData.JobsGroup> aInfoJobsGroups
    ) {
        aWriter.startNode(aTagName);
        aWriter.addAttribute("status", aMonitorStatus.name().toLowerCase());
        for (MonitoringServiceData.JobsGroup group : aInfoJobsGroups) {
            aWriter.startNode(group.name);
            aWriter.addAttribute("count", String.valueOf(group.count));
            for (Map.Entry<String, Integer> entry : group.countByState.entrySet()) {
                addString(aWriter, entry.getKey(), entry.getValue().toString());
            }
            aWriter.endNode();
        }
        aWriter.endNode();
    }

}
