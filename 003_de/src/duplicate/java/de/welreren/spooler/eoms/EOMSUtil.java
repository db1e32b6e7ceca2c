package de.welreren.spooler.eoms;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import de.welreren.util.HashUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Static helpers that translate between spooler job variables and EOMS process properties.
 */
public class EOMSUtil
{
    private static final Logger log = Logger.getLogger("de.welreren.spooler.eoms" + "." + "eoms-util");

    /**
     * Transfers the session relevant properties (protocol, host, port, user name and password)
     * to one key that identifies the session.
     */
    public static String getSessionKey(EOMSSession aSession)
    {
        return getSessionKey(aSession.getProtocol(), aSession.getHost(), aSession.getPort(),
            aSession.getUser(), aSession.getPassword());
    }

    /**
     * Transfers the session relevant parameters (protocol, host, port, user name and password)
     * to one key that identifies the session.
     */
    public static String getSessionKey(String aProtocol, String aHost, String aPort, String aUser, String aPassword)
    {
        try
        {
            return aProtocol + "://" + aUser + ":" +
                HashUtil.shaHex(aPassword == null ? "null" : aPassword, null) +
                "@" + aHost + ":" + aPort;
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException exception)
        {
            // Checked hash and encoding failures become unchecked, since no session key can be
            // built without them.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Null job variables for protocol, host or port make Properties.put throw; only the system ID
     * is optional.
     */
    public static Properties getEOMSInvokerLocation(SpoolJob aJob)
    {
        Properties p = new Properties();
        p.put("eoms.invoker.protocol", aJob.getVar("EOMS:PROTOCOL"));
        p.put("eoms.invoker.host", aJob.getVar("EOMS:HOST"));
        p.put("eoms.invoker.port", aJob.getVar("EOMS:PORT"));
        if (aJob.getVar("EOMS:SYSTEM-ID") != null)
        {
            p.put("eoms.invoker.system.id", aJob.getVar("EOMS:SYSTEM-ID"));
        }
        return p;
    }

    /**
     * Copies all properties from the given into a new map and transforms:
     * <ul>
     * <li>the key into uppercase and the character '.' into ':'</li>
     * <li>every value into String</li>
     * </ul>
     * Additionally a given property <code>someProperty</code> into
     * <code>EOMS:PROCESS:SOMEPROPERTY</code> if it does not already
     * start with this prefix. The given keys can also directly start with
     * this prefix.
     *
     * @param aProperties
     *            original property map, case of the keys is irrelevant, e.g. <i>someProperty</i>
     *            represents the same property as <i>SOMEProperty</i>
     * @return the new result map
     */
    public static Map eoms2oms(Map aProperties)
    {
        Map result = new HashMap();

        for (Iterator i = aProperties.keySet().iterator(); i.hasNext(); )
        {
            Object key = i.next();
            // Example: "my.prop" becomes "EOMS:PROCESS:MY:PROP"; "eoms.process.x" becomes
            // "EOMS:PROCESS:X" without a second prefix.
            String keyTranslated = key.toString().toUpperCase().replaceAll("\\.", ":");
            keyTranslated = keyTranslated.startsWith("EOMS:PROCESS:") ?
                keyTranslated :
                ("EOMS:PROCESS:" + keyTranslated);
            // Keys that differ only in case or in '.' versus ':' collapse into one entry, and the
            // last one iterated wins.
            Object value = aProperties.get(key);
            String valueTranslated = value == null ? null : value.toString();
            result.put(keyTranslated, valueTranslated);
        }
        return result;
    }

    /**
     * Copies all properties with the prefix OMS:SPOOLER: from the given job into a
     * new map and transforms them into keys specific for EOMS, e.g.
     * <ul>
     *     <li>OMS:SPOOLER:INFOJOBID -> oms.spooler.infojobid</li>
     *     <li>OMS:SPOOLER:SPOOLJOBID -> oms.spooler.spooljobid</li>
     *     <li>OMS:SPOOLER:SOURCENAME -> oms.spooler.sourcename</li>
     *     <li>OMS:SPOOLER:PARAMS -> oms.spooler.params</li>
     *     <li>OMS:SPOOLER:CATEGORYCHAIN -> oms.spooler.categorychain</li>
     * </ul>
     * Also the values are kept.
     */
    public static Map oms2eoms(SpoolJob aJob)
    {
        Map result = new HashMap();

        Map jobVariables = aJob.getAllVariables();
        for (Iterator i = jobVariables.keySet().iterator(); i.hasNext(); )
        {
            Object keyObject = i.next();
            // The value is looked up with the lowercased, trimmed key, so it is found only if
            // getVar ignores case and surrounding spaces.
            String key = keyObject.toString().toLowerCase().trim();
            if (key.startsWith("oms:spooler:"))
            {
                // Example: "OMS:SPOOLER:INFOJOBID" becomes "oms.spooler.infojobid".
                String keyTranslated = key.replaceAll(":", ".");
                String valueTranslated = aJob.getVar(key);
                result.put(keyTranslated, valueTranslated);
            }
        }
        return result;
    }

    /**
     * Sets the given job specific EOMS property starter information into
     * the process properties.
     *
     * @param aProcessProperties
     *            properties for starting a process in the EOMS by REST
     * @param aJob
     *            the job that specifies where to get input and where to put output
     * @param aEOMSProperties
     *            the configuration and the properties of the EOMS to start a process, could
     *            contain the attribute <code>eoms.invoker.transfer</code>
     */
    public static void setInputAndOutputProperties(Map aProcessProperties, SpoolJob aJob, Properties aEOMSProperties)
    {
        // Only the exact value "http", in any case, selects HTTP transfer; a missing or other
        // value selects the file-based locators.
        if ("http".equalsIgnoreCase(aEOMSProperties.getProperty("eoms.invoker.transfer")) )
        {
            String infoJob = String.valueOf(aJob.getInfoJobID());
            String spoolJob = String.valueOf(aJob.getJobID());
            // Only the file name is kept; the directory part of the source name is dropped.
            String dataFile = new File(aJob.getSourceName()).getName();
            try
            {
                dataFile = URLEncoder.encode(dataFile, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // If encoding fails, the unencoded file name is used in the locator.
                log.error("can't encode datafile name", e);
            }
            String spoolerID = aEOMSProperties.getProperty("eoms.invoker.spooler");
            SpoolerHTTPResourceLocator resource = new SpoolerHTTPResourceLocator(infoJob, spoolJob, dataFile);
            if (spoolerID != null)
            {
                resource.spooler(spoolerID);
            }
            aProcessProperties.put("eoms.process.input", resource.toString());

            try
            {
                // A failure here is logged and the variables URL is left out, while input and
                // output are still set.
                aProcessProperties.put("eoms.process.variables",
                    Spooler.getSpoolerInstance().getHTTPService().getJobVariablesURL(aJob.getJobLocator()).toString());
            }
            catch (Throwable t)
            {
                log.error("can't add url for process variables", t);
            }

            // if we don't have a Spooler ID in the EOMS configuration, we can't specify a Spooler in the result URL
            if (spoolerID == null)
            {
                aProcessProperties.put("eoms.process.output",
                    SpoolerHTTPResourceLocator.PREFIX + infoJob + ":" + spoolJob);
            }
            else
            {
                aProcessProperties.put("eoms.process.output",
                    SpoolerHTTPResourceLocator.PREFIX + spoolerID + ":" + infoJob + ":" + spoolJob );
            }
        }
        else
        {
            // The output locator points to the job home directory, while the input points to the
            // data file inside it.
            String dataHome = aJob.getJobHomeRelative();
            String dataFile = new File(aJob.getSourceName()).getName();
            String spoolerID = aEOMSProperties.getProperty("eoms.invoker.spooler");
            SpoolerResourceLocator resource = new SpoolerResourceLocator(dataHome, dataFile);
            if (spoolerID != null) resource.spooler(spoolerID);
            aProcessProperties.put("eoms.process.input", resource.toString());

            // if we don't have a Spooler ID in the EOMS configuration, we can't specify a Spooler in the result URL
            if (spoolerID == null)
            {
                aProcessProperties.put("eoms.process.output", SpoolerResourceLocator.PREFIX + dataHome);
            }
            else
            {
                aProcessProperties.put("eoms.process.output",
                    SpoolerResourceLocator.PREFIX + spoolerID + ":" + dataHome);
            }
        }
    }
}
