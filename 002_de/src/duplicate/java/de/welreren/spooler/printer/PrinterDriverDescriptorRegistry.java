/*
 * Builds the fixed set of printer driver descriptors the spooler offers, each pre-filled with its
 * default connection settings. getDescriptorList creates one descriptor per driver type through
 * the static create methods, in a fixed order. It then gives each descriptor the caller's locale,
 * so its descriptions are looked up in that locale's resource bundle. The create methods can also
 * be called alone to get a single descriptor with its defaults, and every call constructs a new
 * instance.
 */
package de.welreren.spooler.printer;

import de.welreren.spooler.printer.docxworld.DocxworldSFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.mail.MailPrinterDriverDescriptor;
import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;
import de.welreren.spooler.printer.oms2oms.OMS2OMSPrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteHTTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * PrinterDriverDescriptorRegistry.
 * 
 */

public class PrinterDriverDescriptorRegistry {

	/**
	 * Ports and the LPR queue name are stored as strings and passed unchanged to the descriptor
	 * setters.
	 */
	private static final String DEFAULT_OMS2OMS_PORT = "12100";

	private static final String DEFAULT_LPR_PORT = "515";

	private static final String DEFAULT_RAW_PORT = "9100";

	private static final String DEFAULT_LPR_QUEUE = "LPT1";

	private static final String DEFAULT_SMTP_PORT = "25";

	private static final String DEFAULT_IPP_PORT = "631";

	private static final String DEFAULT_IPP_PATH = "";

	private static final String DEFAULT_OMS_REMOTE_PORT = "62616";

	private static final String DEFAULT_DOCXWORLD_REMOTE_PORT = "80";

	private static final String DEFAULT_SFTP_PORT = "22";

	/**
	 * 
	 * @param aLocale
	 * @return all known driver descriptors set to the given locale
	 */
	public static Collection<AbstractPrinterDriverDescriptor> getDescriptorList(Locale aLocale) {

		// The order of the adds below fixes the order in which callers see the nine drivers. Every
		// call builds new descriptors, so the results of separate calls share no instances.
		List<AbstractPrinterDriverDescriptor> result = new ArrayList<AbstractPrinterDriverDescriptor>();

		result.add(createDocxworldSFTPPrinterDriverDescriptor());

		result.add(createFilePrinterDriverDescriptor());

		result.add(createIPPPrinterDriverDescriptor());

		result.add(createLPRPrinterDriverDescriptor());

		result.add(createManagementPrinterDriverDescriptor());

		result.add(createOMS2OMSPrinterDriverDescriptor());

		result.add(createOMSRemoteHTTPPrinterDriverDescriptor());

		result.add(createRAWPrinterDriverDescriptor());

		result.add(createMailPrinterDriverDescriptor());

		// setLocale also drops each descriptor's cached resource bundle, so its short description
		// is looked up again for aLocale. A null locale makes that lookup use the JVM default
		// locale.
		for (AbstractPrinterDriverDescriptor driverDescriptor : result) {

			driverDescriptor.setLocale(aLocale);
		}

		return result;
	}

	public static MailPrinterDriverDescriptor createMailPrinterDriverDescriptor() {

		MailPrinterDriverDescriptor res = new MailPrinterDriverDescriptor();
		// Only the SMTP port is preset; all other mail settings stay as the constructor leaves
		// them.
		res.setSmtpPort(DEFAULT_SMTP_PORT);

		return res;
	}

	public static DocxworldSFTPPrinterDriverDescriptor createDocxworldSFTPPrinterDriverDescriptor() {

		DocxworldSFTPPrinterDriverDescriptor res = new DocxworldSFTPPrinterDriverDescriptor();
		res.setPort(DEFAULT_DOCXWORLD_REMOTE_PORT);
		res.setSftpPort(DEFAULT_SFTP_PORT);
		// The SFTP timeout and retry count go into the generic properties map as the strings
		// "30000" and "3", not into typed fields. getProperties creates that map on first use.
		res.getProperties().setProperty("eoms.input.producer.sftp.timeout", String.valueOf(30000));
		res.getProperties().setProperty("eoms.input.producer.sftp.retries", String.valueOf(3));

		return res;
	}

	public static OMSRemoteHTTPPrinterDriverDescriptor createOMSRemoteHTTPPrinterDriverDescriptor() {

		OMSRemoteHTTPPrinterDriverDescriptor res = new OMSRemoteHTTPPrinterDriverDescriptor();
		res.setPort(DEFAULT_OMS_REMOTE_PORT);

		return res;
	}

	public static ManagementPrinterDriverDescriptor createManagementPrinterDriverDescriptor() {

		// The management and file descriptors get no defaults and are returned as constructed.
		return new ManagementPrinterDriverDescriptor();
	}

	public static IPPPrinterDriverDescriptor createIPPPrinterDriverDescriptor() {

		IPPPrinterDriverDescriptor res = new IPPPrinterDriverDescriptor();
		res.setPort(DEFAULT_IPP_PORT);
		res.setPath(DEFAULT_IPP_PATH);

		return res;
	}

	public static FilePrinterDriverDescriptor createFilePrinterDriverDescriptor() {

		return new FilePrinterDriverDescriptor();
	}

	public static LPRPrinterDriverDescriptor createLPRPrinterDriverDescriptor() {

		LPRPrinterDriverDescriptor res = new LPRPrinterDriverDescriptor();
		res.setPort(DEFAULT_LPR_PORT);
		// LPR is the only driver here that gets both a port and a default queue name.
		res.setQueue(DEFAULT_LPR_QUEUE);

		return res;
	}

	public static RAWPrinterDriverDescriptor createRAWPrinterDriverDescriptor() {

		RAWPrinterDriverDescriptor res = new RAWPrinterDriverDescriptor();
		res.setPort(DEFAULT_RAW_PORT);

		return res;
	}

	public static OMS2OMSPrinterDriverDescriptor createOMS2OMSPrinterDriverDescriptor() {

		OMS2OMSPrinterDriverDescriptor res = new OMS2OMSPrinterDriverDescriptor();
		res.setPort(DEFAULT_OMS2OMS_PORT);

		return res;
	}

}
