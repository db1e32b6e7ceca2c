/*
 * Holds the tuning and workaround switches of the IPP layer and builds them from a properties
 * file. createIppConfig loads the file with loadProperties. It then either instantiates the class
 * named by configClass through its no-argument constructor, or fills a plain IppConfig through
 * readProperties, which maps each key onto one public field after printerType and alias rewriting.
 * Finally it stores the absolute file path and calls validate, which checks only the static logDir
 * shared by all instances. info logs the resulting values, one padded line per setting.
 */
package de.welreren.spooler.ipp.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IppConfig
{
    private static Logger LOGGER = LoggerFactory.getLogger(IppConfig.class);


    // === global settings ===================================================

    public static String logDir = "log";


    // === IppConfig settings ================================================

    /**
     * the amount of time in millis between getJob(JOB-MONITORING) operations
     * printerDriver_jobMonitoringSleep valid units: ms (milliseconds)
     */
    public long printerDriver_jobMonitoringSleep = 5000;

    /**
     * the amount of time in millis to delay getJob(JOB-MONITORING) operations
     * printerDriver_delayJobMonitoring valid units: ms (milliseconds)
     */
    public long printerDriver_delayJobMonitoring = 0;

    /**
     * Turned on by the 'canon' alias or printerType=canon. As with every boolean here,
     * Boolean.parseBoolean makes any value other than a case-insensitive 'true' count as false.
     */
    public boolean printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation = false;

    /**
     * Turned on by the 'ricoh' alias or printerType=ricoh, as well as by its own key.
     */
    public boolean printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted = false;

    /**
     * IppJob.updateAttributes reads this: when true, job-impressions-completed is never copied
     * into the job, so getJobImpressionsCompleted keeps its earlier value, which is null for a new
     * job.
     */
    public boolean ippJob_ignoreAttributeImpressionsCompleted = false;

    /**
     * Has no alias, so only its own key can switch it on.
     */
    public boolean ippAttributesGroup_find_ignoreValueTypeUnknown = false;

    /**
     * workaround for Xerox printers
     * RFC 2911, Section 4.3.7:
     * job-state-reasons:

     * job-reason 'processing-to-stop-point' is present in state 'canceled'
     */
    public boolean ippJob_dontConsiderCanceledStateAsTerminatedWhenJobStateReasonIsProcessingToStopPoint = false;

    /**
     * Turned on by the 'hp' alias or printerType=hp, as well as by its own key.
     */
    public boolean ippResponse_workaroundForStringWithLanguage = false;


    // === config file parameters ============================================

    protected String printerMakeAndModel = null;

    /**
     * createIppConfig sets this to the absolute path. It stays null for instances built with the
     * constructor, and info then skips the line that names the file.
     */
    protected String configFilename = null;


    // === functions =========================================================

    public void info() {
        // %90s right-aligns the dashes in a 90-character column, so the header ends where the '='
        // of the left-aligned %-90s setting lines below begins.
        LOGGER.info(String.format("%90s %s", "----------", "IppConfig"));
        if (configFilename != null) {
            LOGGER.info(String.format("%s = %s", "configFilename", configFilename));
        }
        // Logs the runtime class, which differs from IppConfig when createIppConfig built the
        // subclass named by configClass.
        LOGGER.info(String.format("%-90s", getClass().getName()));
        LOGGER.info(String.format("%-90s= %d ms", "printerDriver_jobMonitoringSleep", printerDriver_jobMonitoringSleep));
        LOGGER.info(String.format("%-90s= %d ms", "printerDriver_delayJobMonitoring", printerDriver_delayJobMonitoring));
        LOGGER.info(String.format("%-90s= %s", "printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation", printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation));
        LOGGER.info(String.format("%-90s= %s", "printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted", printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted));
        LOGGER.info(String.format("%-90s= %s", "ippJob_ignoreAttributeImpressionsCompleted", ippJob_ignoreAttributeImpressionsCompleted));
        LOGGER.info(String.format("%-90s= %s", "ippAttributesGroup_find_ignoreValueTypeUnknown", ippAttributesGroup_find_ignoreValueTypeUnknown));
        LOGGER.info(String.format("%-90s= %s", "ippJob_dontConsiderCanceledStateAsTerminatedWhenJobStateReasonIsProcessingToStopPoint", ippJob_dontConsiderCanceledStateAsTerminatedWhenJobStateReasonIsProcessingToStopPoint));
        LOGGER.info(String.format("%-90s= %s", "ippResponse_workaroundForStringWithLanguage", ippResponse_workaroundForStringWithLanguage));
        LOGGER.info(String.format("%-90s= %s", "printerMakeAndModel", printerMakeAndModel));
        LOGGER.info(String.format("%-90s= %s", "global logDir", logDir));
    }

    // printer type aliases mapped to the setting they switch on
    private static Map<String, String> aliases = new HashMap<String,String>()
    {{
            // Keys are matched case-sensitively, so 'HP' or 'Xerox' miss this map and end in the
            // ignored-key warning of readProperties.
            put("hp",           "ippResponse_workaroundForStringWithLanguage");
            put("ricoh",        "printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted");
            put("xerox",        "ippJob_dontConsiderCanceledStateAsTerminatedWhenJobStateReasonIsProcessingToStopPoint");
            put("canon",        "printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation");
    }};

    /**
     * Every key and value must be a String, or the casts throw ClassCastException; values are
     * trimmed before use. A non-numeric value for either long setting throws NumberFormatException
     * out of the loop, and the keys handled before it stay applied. Keys arrive in the Properties'
     * own iteration order, so when two keys resolve to the same field, such as xerox=false and
     * printerType=xerox, whichever is reached last decides.
     */
    public void readProperties(final Properties properties)
    throws Exception {
        LOGGER.info("readProperties");
        for (final Object keyObject : properties.keySet()) {
            final Object valueObject = properties.get(keyObject);
            LOGGER.debug("read property key " + keyObject);
            String key = ((String)keyObject);
            String value = ((String)valueObject).trim();

            // The value of printerType names an alias rather than a setting: printerType=xerox
            // becomes key 'xerox' with value 'true', and the alias step below then turns it into
            // the Xerox setting. A value that matches no alias and no setting name is only warned
            // about.
            if (key.equals("printerType")) {
                LOGGER.info("    printerType = " + value);
                key = value;
                value = "true";

                LOGGER.info(String.format("=== interpreting as: %s = %s", key, value));
            }

            // Alias lookup also applies to plain keys, so a line such as hp=false clears the HP
            // setting directly.
            if (aliases.containsKey(key)) {
                String alias = key;
                key = aliases.get(alias);
                LOGGER.info(String.format("=== alias resolved: %s -> %s", alias, key));
            }

            // Kept only as text; within these classes it is reported by info and not read
            // elsewhere.
            if (key.equals("printerMakeAndModel")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.printerMakeAndModel = value;
            }
            else if (key.equals("printerDriver_jobMonitoringSleep")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                // Only a plain integer parses; a value with a unit such as '5000ms' throws
                // NumberFormatException.
                this.printerDriver_jobMonitoringSleep = Long.parseLong(value);
            }
            else if (key.equals("printerDriver_delayJobMonitoring")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.printerDriver_delayJobMonitoring = Long.parseLong(value);
            }
            else if (key.equals("ippResponse_workaroundForStringWithLanguage")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.ippResponse_workaroundForStringWithLanguage = Boolean.parseBoolean(value);
            }
            else if (key.equals("printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted = Boolean.parseBoolean(value);
            }
            else if (key.equals("ippJob_ignoreAttributeImpressionsCompleted")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.ippJob_ignoreAttributeImpressionsCompleted = Boolean.parseBoolean(value);
            }
            else if (key.equals("ippAttributesGroup_find_ignoreValueTypeUnknown")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.ippAttributesGroup_find_ignoreValueTypeUnknown = Boolean.parseBoolean(value);
            }
            else if (key.equals("printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation = Boolean.parseBoolean(value);
            }
            else if (key.equals("ippJob_dontConsiderCanceledStateAsTerminatedWhenJobStateReasonIsProcessingToStopPoint")) {
                LOGGER.info(String.format(">>> %s = %s", key, value));
                this.ippJob_dontConsiderCanceledStateAsTerminatedWhenJobStateReasonIsProcessingToStopPoint = Boolean.parseBoolean(value);
            }
            else {
                // Unknown keys are logged and skipped rather than rejected, and logDir is one of
                // them, so the file cannot change the log directory.
                LOGGER.warn(String.format("??? %s = %s [IGNORED]", key, value));
            }
        }
    }

    /**
     * Checks only the static logDir, which is resolved against the working directory when it is
     * relative; the instance settings are not checked here.
     */
    public void validate() {
        LOGGER.info("validate()");

        File logDirFile = new File(IppConfig.logDir);
        if (!logDirFile.exists()) {
            throw new IllegalArgumentException("logDir does not exist: " + IppConfig.logDir);
        }
        if (!logDirFile.isDirectory()) {
            throw new IllegalArgumentException("logDir ist not a directory: " + IppConfig.logDir);
        }
    }

    /**
     * When configClass is present, the named class must be IppConfig or a subclass with an
     * accessible no-argument constructor. Otherwise ClassNotFoundException,
     * InstantiationException, IllegalAccessException or ClassCastException propagates. In that
     * branch readProperties is not called, so the other keys of the file are not applied to the
     * instance.
     */
    public static IppConfig createIppConfig(final File ipp_cfg)
    throws Exception {
        LOGGER.info("createIppConfig from File " + ipp_cfg.getAbsolutePath());
        IppConfig ippConfig = null;
        final Properties ipp_properties = loadProperties(ipp_cfg);

        final String configClass = ipp_properties.getProperty("configClass");
        if (configClass != null) {
            LOGGER.info("configClass = " + configClass);
            final Class<?> clazz = Class.forName(configClass);
            ippConfig = (IppConfig)clazz.newInstance();
        }
        else {
            ippConfig = new IppConfig();
            ippConfig.readProperties(ipp_properties);
        }
        // Assigned after both branches, so a configClass instance also reports its source file in
        // info.
        ippConfig.configFilename = ipp_cfg.getAbsolutePath();
        // Dispatched on the runtime class, so a configClass subclass that overrides validate runs
        // its own checks instead.
        ippConfig.validate();

        return ippConfig;
    }

    /**
     * Properties.load reads the stream as ISO-8859-1 with escape sequences; a missing file makes
     * the FileInputStream constructor throw FileNotFoundException.
     */
    protected static Properties loadProperties(final File file)
    throws IOException {
        LOGGER.info("loadProperties " + file.getName());
        final Properties properties = new Properties();
        final InputStream inputStream = new FileInputStream(file);
        properties.load(inputStream);
        inputStream.close();

        return properties;
    }

    public static void main(final String[] args) throws Exception {
        // Reads config/123.ipp.cfg relative to the working directory and logs the result; it
        // throws if the file or the log directory is absent.
        IppConfig.createIppConfig(new File("config", "123.ipp.cfg")).info();
    }
}
