/*
 * Static helpers that connect spooler jobs with EOMS sessions. They build session lookup keys and
 * read the invoker location from job variables. They translate property names between dotted
 * lower-case EOMS form and colon-separated job variable form, and set where a process reads input
 * and writes output. No state is kept besides the logger.
 */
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
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * utility methods for spooler oms interaction
 * 
 */
public class EOMSUtil {

	private static final Logger log = Logger.getLogger("de.welreren.spooler.eoms.eoms-util");

	public static String getSessionKey(EOMSSession aSession) throws Exception {
		return getSessionKey(aSession.getProtocol(), 
							 aSession.getHost(), 
			                 aSession.getPort(), 
			                 aSession.getUser(), 
			                 aSession.getPassword(), 
			                 aSession.getJmsHost(), 
			                 aSession.getJmsPort());
	}

	public static String getSessionKey(String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort) throws Exception {

		return aProtocol + "://" + aUser + ":" + HashUtil.shaHex(aPassword == null ? "null" : aPassword, null) + "@" + aHost + ":" + aPort + "|" + aJMSHost + ":" + aJMSPort;
	}

	/**
	 * Transfers the session relevant parameters (protocol, host, port, user name and password)
	 * to one key that identifies the session.
	 */
	public static String getSessionKey(String aProtocol, String aHost, String aPort, String aUser, String aPassword)
	{
		// This form has no JMS part, so its keys never equal those of the seven-argument form;
		// checked hashing errors are rethrown unchecked.
		try
		{
			return aProtocol + "://" + aUser + ":" +
				HashUtil.shaHex(aPassword == null ? "null" : aPassword, null) +
				"@" + aHost + ":" + aPort;
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	public static Properties getEOMSInvokerLocation(SpoolJob aJob) {
		Properties properties = new Properties();

		// Properties is a Hashtable and throws NullPointerException on a null value, so if getVar
		// returns null for any of these five variables this method fails; only SYSTEM-ID is
		// checked.
		properties.put("eoms.invoker.protocol", aJob.getVar("EOMS:PROTOCOL"));
		properties.put("eoms.invoker.host", aJob.getVar("EOMS:HOST"));
		properties.put("eoms.invoker.port", aJob.getVar("EOMS:PORT"));
		properties.put("eoms.invoker.jms.host", aJob.getVar("EOMS:JMS-HOST"));
		properties.put("eoms.invoker.jms.port", aJob.getVar("EOMS:JMS-PORT"));
		
		if(aJob.getVar("EOMS:SYSTEM-ID") != null)
			properties.put("eoms.invoker.system.id", aJob.getVar("EOMS:SYSTEM-ID"));

		return properties;
	}

	public static Map eoms2oms(Map aProperties) {
		Map result = new HashMap();

		for (Object key : aProperties.keySet()) {
			// Example: process.priority becomes EOMS:PROCESS:PROCESS:PRIORITY, while
			// eoms.process.message stays EOMS:PROCESS:MESSAGE; keys that translate alike overwrite
			// each other in HashMap iteration order.
			String keyTranslated = key.toString().toUpperCase().replaceAll("\\.", ":");
			keyTranslated = keyTranslated.startsWith("EOMS:PROCESS:") ? keyTranslated : "EOMS:PROCESS:" + keyTranslated;

			Object value = aProperties.get(key);
			// Values are stored as their toString form; a null value stays null.
			String valueTranslated = value == null ? null : value.toString();

			result.put(keyTranslated, valueTranslated);
		}

		return result;
	}

	public static Map oms2eoms(SpoolJob aJob) {
		Map result = new HashMap();

		for (Object keyObject : aJob.getAllVariables().keySet()) {
			String key = keyObject.toString().toLowerCase().trim();

			// Only names starting with oms:spooler: after lowercasing and trimming are copied,
			// e.g. OMS:SPOOLER:PRIORITY becomes oms.spooler.priority.
			if (key.startsWith("oms:spooler:")) {
				String keyTranslated = key.replaceAll(":", ".");
				// The value is looked up by the normalized name, not the original key object.
				String valueTranslated = aJob.getVar(key);

				result.put(keyTranslated, valueTranslated);
			}
		}

		return result;
	}

	/**
	 * sets the process input and output properties so the target system can pick up the necessary data and transfer the modified data back to the spooler
	 * 
	 * @param aProcessProperties
	 * @param aJob
	 * @param aEOMSProperties
	 */
	public static void setInputAndOutputProperties(Map aProcessProperties, SpoolJob aJob, Properties aEOMSProperties) {

		// Transfer mode http, in any case, addresses input and output through the spooler's HTTP
		// resources by job IDs; any other value, or none, uses the job's relative home directory.
		if ("http".equalsIgnoreCase(aEOMSProperties.getProperty("eoms.invoker.transfer"))) {
			String infoJob = String.valueOf(aJob.getInfoJobID());
			String spoolJob = String.valueOf(aJob.getJobID());
			String dataFile = new File(aJob.getSourceName()).getName();

			try {
				// If encoding fails, the raw file name is kept and the error logged.
				dataFile = URLEncoder.encode(dataFile, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				log.error("can't encode datafile name",e);
			}
			String spoolerID = aEOMSProperties.getProperty("eoms.invoker.spooler");

			SpoolerHTTPResourceLocator resource = new SpoolerHTTPResourceLocator(infoJob, spoolJob, dataFile);

			if (spoolerID != null)
				resource.spooler(spoolerID);

			aProcessProperties.put("eoms.process.input", resource.toString());
			
			// add url of the job variables
			try {
				// A failure here is logged and the variables property is left out; input and
				// output are still set.
				aProcessProperties.put("eoms.process.variables", Spooler.getSpoolerInstance().getHTTPService().getJobVariablesURL(aJob.getJobLocator()).toString());
			}
			catch (Throwable t) {
				log.error("can't add url for process variables", t);
			}

			// Example: info job 12, spool job 34 and no spooler ID give PREFIX + 12:34; with
			// spooler s1 it is PREFIX + s1:12:34.
			if (spoolerID == null)
				aProcessProperties.put("eoms.process.output", SpoolerHTTPResourceLocator.PREFIX + infoJob + ":" + spoolJob);
			else
				aProcessProperties.put("eoms.process.output", SpoolerHTTPResourceLocator.PREFIX + spoolerID + ":" + infoJob + ":" + spoolJob);
		}
		else {
			String dataHome = aJob.getJobHomeRelative();
			String dataFile = new File(aJob.getSourceName()).getName();
			String spoolerID = aEOMSProperties.getProperty("eoms.invoker.spooler");

			SpoolerResourceLocator resource = new SpoolerResourceLocator(dataHome, dataFile);

			if (spoolerID != null)
				resource.spooler(spoolerID);

			aProcessProperties.put("eoms.process.input", resource.toString());

			// Output points at the job home: PREFIX + home, or PREFIX + s1: + home with spooler ID
			// s1.
			if (spoolerID == null)
				aProcessProperties.put("eoms.process.output", SpoolerResourceLocator.PREFIX + dataHome);
			else
				aProcessProperties.put("eoms.process.output", SpoolerResourceLocator.PREFIX + spoolerID + ":" + dataHome);
		}
	}

}
