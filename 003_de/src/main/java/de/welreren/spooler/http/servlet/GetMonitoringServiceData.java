/*
 * Reports and controls two job monitors, info_jobs and spool_jobs, over REST. A GET without target
 * and command dumps the whole monitoring data through the shared XStream serializer; a GET with a
 * target and the command "status" writes a small XML status report. A POST first requires
 * credentials that pass the "control-jobs-monitors" key check, and then runs reset, start or stop
 * on the chosen targets. JobsProcessor holds one command's two actions, and JobsProcessorExecutor
 * runs a matching processor, writes the result XML and writes an access log entry. Targets are
 * always handled in the same order, info_jobs before spool_jobs.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.xstream.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import de.welreren.spooler.monitor.AbstractJobsMonitor;
import de.welreren.spooler.monitor.MonitoringService;
import de.welreren.spooler.monitor.MonitoringServiceData;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Servlet to process jobs-monitors related requests.
 *
 */
public class GetMonitoringServiceData extends RestServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Used only as the access log for POST control commands; it is handed to the executor through
     * withAccessLog.
     */
    private final Logger log = Logger.getLogger("spooler.http.monitoring-data");

    /**
     * One serializer is shared by all instances and requests, and it is configured only once, in
     * the static block below.
     */
    static private final XStream XSTREAM = XStreamFactory.createSerializer();

    static {
        // The converter and the alias "spooler" are registered at class load, before any request
        // can use XSTREAM, so a full dump of MonitoringServiceData gets the root element name
        // spooler.
        XSTREAM.registerConverter(new MonitoringServiceDataConverter());
        XSTREAM.alias("spooler", MonitoringServiceData.class);
    }

    /**
     * These names serve as request target names, as XML element names written by reportMonitor and
     * as labels in the access log.
     */
    private static final String SPOOL_JOBS = "spool_jobs";
    private static final String INFO_JOBS = "info_jobs";

    /**
     * GET request is accessible for un-authorized access (general monitoring information)
     *
     * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
     */
    @Override
    protected boolean isResourceRequiresSignature() {
        return false;
    }

    /**
     * GET request is accessible even when system is in PCI security mode
     *
     * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceHiddenInPCIMode()
     */
    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see de.welreren.spooler.http.servlet.RestServlet#serveGetRequest(java.io.PrintWriter, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void serveGetRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        MonitoringService service = getSpooler().getMonitoringService();
        // Caching is turned off for the response, with Expires set to the epoch, so clients always
        // fetch the live monitor state.
        aResponse.setHeader("Cache-Control", "no-store");
        aResponse.setHeader("Pragma", "no-cache");
        aResponse.setDateHeader("Expires", 0);
        List<String> params = getCommands(aRequest);
        // The first entry of getCommands is the target and the second is the command; with fewer
        // than two entries the full dump is written, and any entries after the second are ignored.
        if (params.size() < 2) {
            // no target and command given: deliver the complete monitoring data
            XSTREAM.toXML(service.getData(), aWriter);
        } else {
            Set<String> targets = parseTargets(params.get(0));
            String command = params.get(1);
            // The target is parsed before the command is checked, so a request with a bad target
            // and a bad command is rejected for the target.
            if (!command.equalsIgnoreCase("status")) {
                throw new BadRequestException("illegal command[" + command + "] for this request");
            }
            openTag(aWriter, "status");
            // A GET runs no action, so executionStatus is always "success"; for "all-jobs/status"
            // the output is <status><info_jobs ...>..</info_jobs><spool_jobs
            // ...>..</spool_jobs></status>.
            if (targets.contains(INFO_JOBS)) {
                reportMonitor(aWriter, INFO_JOBS, true, getSpooler().getMonitoringService().getInfoJobsStatus());
            }
            if (targets.contains(SPOOL_JOBS)) {
                reportMonitor(aWriter, SPOOL_JOBS, true, getSpooler().getMonitoringService().getSpoolJobsStatus());
            }
            closeTag(aWriter, "status");
        }
    }

    /*
     * (non-Javadoc)
     * @see de.welreren.spooler.http.servlet.RestServlet#servePostRequest(java.io.PrintWriter, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        // Missing credentials give an Unauthorized error, and any failure of the key check becomes
        // Forbidden with that failure's message, so no command runs without both.
        UsernamePasswordAuthenticationToken token = ServletUtil.getAuthToken(aRequest);
        if (token == null) {
            throw new UnauthorizedException("authorization required for this request");
        }
        String userName = token.getName();
        try {
            getSpooler().getSecurityService().checkAccessByKey(userName, (String)token.getCredentials(),
                                                               ServletUtil.getClientIPAddr(aRequest), "control-jobs-monitors");
        } catch (Exception e) {
            throw new ForbiddenException(e.getMessage());
        }

        // following commands need 'control-jobs-monitors access key'
        List<String> params = getCommands(aRequest);
        // Unlike GET, a POST has no default action, so both a target and a command are required.
        if (params.size() < 2) {
            throw new BadRequestException("target and command should be specified for this request");
        }
        Set<String> targets = parseTargets(params.get(0));
        String command = params.get(1);
        JobsProcessorExecutor executor = new JobsProcessorExecutor(getSpooler().getMonitoringService(), aWriter).withAccessLog(log, userName);
        // reset
        if (executor.execute(command, targets, new JobsProcessor("reset") {
            @Override
            public boolean processInfoJobs(MonitoringService aService) throws Exception {
                return aService.resetInfoJobs();
            }

            @Override
            public boolean processSpoolJobs(MonitoringService aService) throws Exception {
                return aService.resetSpoolJobs();
            }
        })) {
            return;
        }
        // start
        if (executor.execute(command, targets, new JobsProcessor("start") {
            @Override
            public boolean processInfoJobs(MonitoringService aService) throws Exception {
                return aService.startInfoJobs();
            }

            @Override
            public boolean processSpoolJobs(MonitoringService aService) throws Exception {
                return aService.startSpoolJobs();
            }
        })) {
            return;
        }
        // stop
        if (executor.execute(command, targets, new JobsProcessor("stop") {
            @Override
            public boolean processInfoJobs(MonitoringService aService) {
                return aService.stopInfoJobs();
            }

            @Override
            public boolean processSpoolJobs(MonitoringService aService) {
                return aService.stopSpoolJobs();
            }
        })) {
            return;
        }
        // Reached only when none of the three names matched, so nothing has been written to the
        // response yet.
        throw new BadRequestException("illegal command[" + command + "] for this request");
    }

    /**
     * Returns a set, representing the group of jobs to work on according to the specified request target.
     *
     * @param aTarget
     * @return
     * @throws BadRequestException if given target doesn't match any supported
     */
    private Set<String> parseTargets(String aTarget) throws BadRequestException {
        // Names match without regard to case, so "ALL-JOBS" yields both targets; any other name is
        // rejected rather than ignored.
        Set<String> result = new HashSet<String>();
        if (aTarget.equalsIgnoreCase(INFO_JOBS)) {
            result.add(INFO_JOBS);
        } else if (aTarget.equalsIgnoreCase(SPOOL_JOBS)) {
            result.add(SPOOL_JOBS);
        } else if (aTarget.equalsIgnoreCase("all-jobs")) {
            result.add(INFO_JOBS);
            result.add(SPOOL_JOBS);
        } else {
            throw new BadRequestException("illegal target for this request");
        }
        return result;
    }

    /**
     * Writes <name executionStatus="success">status</name>, or "ignored" when aExecuted is false;
     * the status text comes from the monitor status's toString.
     */
    private static void reportMonitor(PrintWriter aWriter, String aMonitorName, boolean aExecuted, AbstractJobsMonitor.Status aMonitorStatus) {
        aWriter.write("<");
        aWriter.write(aMonitorName);
        aWriter.write(" executionStatus=\"" + (aExecuted ? "success" : "ignored") + "\">");
        aWriter.write(aMonitorStatus.toString());
        closeTag(aWriter, aMonitorName);
    }

    /**
     * Abstract jobs processor, calling methods for specific command to process the job
     *
     */
    private static abstract class JobsProcessor {

        /**
         * Serves both as the name matched against the request command, ignoring case, and as the
         * tag that wraps the command's output.
         */
        private final String commandName;

        public JobsProcessor(String aCommandName) {
            commandName = aCommandName;
        }

        /**
         * The returned flag becomes the executionStatus attribute, true giving "success" and false
         * giving "ignored".
         */
        public abstract boolean processInfoJobs(MonitoringService aService) throws Exception;

        public abstract boolean processSpoolJobs(MonitoringService aService) throws Exception;

        public String getCommandName() {
            return commandName;
        }

    }

    /**
     * Helper processors executor (per request)
     *
     */
    private static class JobsProcessorExecutor {

        protected final MonitoringService service;
        private final PrintWriter writer;
        /**
         * Logger and user name stay null until withAccessLog is called; while logger is null,
         * execute writes no log entry.
         */
        private Logger logger;
        private String userName;

        public JobsProcessorExecutor(MonitoringService aService, PrintWriter aWriter) {
            service = aService;
            writer = aWriter;
        }

        /**
         * Returns true once it has handled the command, so the caller stops trying further
         * processors; a false result means the output is untouched.
         */
        public boolean execute(String aCommandName, Set<String> aTargets, JobsProcessor aProcessor) throws Exception {
            String commandName = aProcessor.getCommandName();
            if (!aCommandName.equalsIgnoreCase(commandName)) {
                return false;
            }
            openTag(writer, commandName);
            AbstractJobsMonitor.Status infoJobsStatus = null;
            if (aTargets.contains(INFO_JOBS)) {
                // Java evaluates the arguments from left to right, so the action runs before the
                // status is read and the report shows the state after the action; the assignment
                // also keeps that status for the log line.
                reportMonitor(writer, INFO_JOBS, aProcessor.processInfoJobs(service), infoJobsStatus = service.getInfoJobsStatus());
            }
            AbstractJobsMonitor.Status spoolJobsStatus = null;
            if (aTargets.contains(SPOOL_JOBS)) {
                reportMonitor(writer, SPOOL_JOBS, aProcessor.processSpoolJobs(service), spoolJobsStatus = service.getSpoolJobsStatus());
            }
            closeTag(writer, commandName);
            if (logger != null) {
                // Gives lines such as "stop[info_jobs, spool_jobs] invoked by user[u] ->
                // info_jobs[..] spool_jobs[..]"; the targets appear in the HashSet's own iteration
                // order.
                StringBuilder sb = new StringBuilder(commandName).append(aTargets).append(" invoked by user[").append(userName).append("] ->");
                if (infoJobsStatus != null) {
                    sb.append(" ").append(INFO_JOBS).append("[").append(infoJobsStatus).append("]");
                }
                if (spoolJobsStatus != null) {
                    sb.append(" ").append(SPOOL_JOBS).append("[").append(spoolJobsStatus).append("]");
                }
                logger.info(sb.toString());
            }
            return true;
        }

        /**
         * Sets logger and user name (used for access log data)
         */
        public JobsProcessorExecutor withAccessLog(Logger aLogger, String aUserName) {
            // Returns this so the call can be chained right after construction.
            logger = aLogger;
            userName = aUserName;
            return this;
        }

    }

}
