/*
 * Adapts the spooler framework's driver interface to ConfigurablePrinterDriver. The map
 * constructor turns spooler variables into an IppConfig and keeps the map for the job name
 * fallback; print stores the command and feedback handler, wraps the job locator, then lets the
 * superclass print and close. An instance accepts only one print call, and a later call reports
 * failure to the handler and throws. The static createIppConfig and createIppClient build
 * configuration from the configDir, printerID and logDir entries and are also used by the other
 * classes here.
 */
package de.welreren.spooler.ipp;

import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;

import de.welreren.spooler.ipp.cli.FilePrintJobCommand;
import de.welreren.spooler.ipp.cli.VerbosePrinterDriverFeedbackHandler;
import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * serves as reference implementation <br>
 * TODO: make methods final<br>
 */
public class SpoolerAdapterDriver extends ConfigurablePrinterDriver implements PrinterDriverInt {
    private static Logger LOGGER = LoggerFactory.getLogger(SpoolerAdapterDriver.class);

    /**
     * Counter shared by all instances that gives each driver a sequential id for log lines; the
     * first instance gets 1.
     */
    private static long instances = 0L;
    private synchronized long newInstance() { return ++instances; }
    private long instanceId = 0L;

    /**
     * variables passed by the spooler framework
     */
    protected Map<String, String> spoolerMap = new HashMap<String, String>();
    
    /**
     * thread that called print(); an instance can only print once
     */
    protected Thread printThread = null;

    /**
     * command passed to print()
     */
    protected PrintJobCommand printJobCommand = null;

    /**
     * feedback handler passed to print()
     */
    protected PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler = null;

    /**
     * main ctor used internally
     * 
     * @param printerUri
     * @param ippConfig
     */
    public SpoolerAdapterDriver(URI printerUri, IppConfig ippConfig) {
        super(printerUri, ippConfig);
        this.instanceId = newInstance();
        LOGGER.info(String.format("new SpoolerAdapterDriver instance #%d", instanceId));
        // Every job of every instance is sent with the same fixed user name.
        setUserName("OMS-Spooler");
    }

    /**
     * ctor used by spooler framework
     */
    public SpoolerAdapterDriver(URI printerUri, Map<String, String> aVariables) {
        this(printerUri, createIppConfig(aVariables));
        // Assigned only after this(...) returns, so until then the field still holds the empty map
        // from its initializer; the caller's map is kept, not copied.
        spoolerMap = aVariables;
    }

    /**
     * logs a warning if called with the current printerUri<br>
     */
    protected void dont_setPrinterUri(URI printerUri) {
        // Nothing is stored here; a null or different URI passes silently and only an unchanged
        // URI is logged.
        if (printerUri != null && printerUri.equals(this.printerUri)) {
            LOGGER.warn("setPrinterUri() called without uri-change");
        }
    }

    /**
     * falls back to the "jobname" entry of the spoolerMap<br>
     */
    @Override
    protected String makeJobName() {
        String jobName = null;

        // Any Throwable from the superclass, errors included, is logged and treated as no name.
        try {
            jobName = super.makeJobName(); 
        } catch(Throwable t) {
            LOGGER.warn("failed to getJobName() from jobLocator: " + t.getMessage());
        }
        
        // The fallback applies only when the superclass yields null, so an empty name is kept; if
        // the map has no jobname entry either, null is returned.
        jobName = jobName == null ? spoolerMap.get("jobname") : jobName;
        return jobName;
    }

    /**
     * called by legacy framework<br>
     */
    @Override
    public void print(PrintJobCommand aPrintJobCommand,
            PrinterDriverFeedbackHandlerInt aPrinterDriverFeedbackHandler) throws Exception {
        printJobCommand = aPrintJobCommand;
        printerDriverFeedbackHandler = aPrinterDriverFeedbackHandler;
        // These fields are overwritten before the in-use check, so a rejected second call reports
        // its failure to the new handler for the new job.
        jobLocator = new IPPJobLocator(aPrintJobCommand.getJobLocator());

        Thread currentThread = Thread.currentThread();
        LOGGER.info(String.format("driverInstance #%d: print() called by thread %s", instanceId, currentThread.getName()));

        // printThread is never reset, so once one print has started every later call on this
        // instance is rejected, even after the first has finished.
        if(printThread != null) {
            LOGGER.error(String.format("%s-instance #%d in use by thread %s", getClass().getSimpleName(), instanceId, printThread.getName()));
            String message = "OMS-Spooler SpecificationException SV230816 A";
            LOGGER.error(message);
            sendFailedMessageToFeedbackHandler(message);
            throw new RuntimeException(message);
        } else {
            printThread = currentThread;
            super.print(aPrintJobCommand, aPrinterDriverFeedbackHandler);
            LOGGER.info(String.format("driverinstance #%d: print done", instanceId));
            LOGGER.info(String.format("driverInstance #%d: free all resources", instanceId));
            // Reached only when super.print returns normally; an exception from it skips this
            // close.
            super.close();
        }
    }

    /**
     * marks the job as failed and adds the message to its history<br>
     */
    @Override
    protected void sendFailedMessageToFeedbackHandler(String message) {
        LOGGER.info("sendFailedMessageToFeedbackHandler");
        try {
            // Both calls use the jobLocator set in print; any exception from the handler is
            // wrapped in a RuntimeException.
            printerDriverFeedbackHandler.setJobFailed(jobLocator);
            printerDriverFeedbackHandler.addJobHistoryMessage(jobLocator, message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static IppConfig createIppConfig(Map<String, String> configMap) {
        LOGGER.info("createIppConfig from Map");
        String configDir = configMap.get("configDir");
        LOGGER.info("configDir = " + configDir);

        String printerID = configMap.get("printerID");
        LOGGER.info("printerID = " + printerID);
        // configDir config and printerID printerID give config/printerID.ipp.cfg; a null printerID
        // yields null.ipp.cfg, and a null configDir leaves just the file name, resolved against
        // the working directory.
        File configFile = new File(configDir, printerID + ".ipp.cfg");
        IppConfig ippConfig;

        try {
            // Any exception while reading the file, not only a missing file, leads to the default
            // configuration.
            ippConfig = IppConfig.createIppConfig(configFile);
        } catch (Exception e) {
            LOGGER.info("failed to create IppConfig from configFile " + configFile.getAbsolutePath());
            LOGGER.warn(e.getClass().getSimpleName() + ": " + e.getMessage()); // to justify using standard config
            LOGGER.info("using standard configuration");
            ippConfig = new IppConfig();
        }

        String logDir = configMap.get("logDir");
        LOGGER.info("logDir = " + logDir);
        // logDir is a static field of IppConfig, so each call overwrites it for every config in
        // the process, with null when the entry is missing.
        IppConfig.logDir = logDir;

        ippConfig.info();
        // Runs on the file-based and the default config alike, and whatever it throws passes on to
        // the caller.
        ippConfig.validate();

        return ippConfig;
    }

    public static IppClient createIppClient(URI printerUri, Map<String, String> configMap) {
        // The returned client belongs to the caller, who must close it as getPrinterAttributes in
        // IppStateManager does.
        return IppClient.createIppClient(printerUri, createIppConfig(configMap));
    }

    /**
     * prints a local file with a verbose feedback handler
     */
    public static void main(String[] args) throws Exception {
        URI printerUri = new URI("ipp://localhost:8632/printers/colorlaser");
        File jobFile = new File("config/20pages.pdf");

        Map<String, String> configMap = new HashMap<String, String>();
        configMap.put("configDir", "config");
        configMap.put("printerID", "printerID");
        configMap.put("logDir", "log"); 

        // The map carries the same three keys createIppConfig reads, so a config/printerID.ipp.cfg
        // file is used when present.
        PrinterDriverInt printerDriver = new SpoolerAdapterDriver(printerUri, configMap);
        PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler = new VerbosePrinterDriverFeedbackHandler(false);
        FilePrintJobCommand filePrintJobCommand = new FilePrintJobCommand(jobFile);

        printerDriver.print(filePrintJobCommand, printerDriverFeedbackHandler);
    }
}
