package com.lh.spooler.printer2.ipp;

import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;

import de.welreren.spooler.ipp.SpoolerAdapterDriver;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Prints to IPP printers.
 */
public class IPPPrinterDriver implements PrinterDriverInt {
	private static final String JOB_NAME = "jobname";
	private static final String USER_NAME = "username";
	private static final String CONFIG_DIR = "configDir";
	private static final String PRINTER_ID = "printerID";
	private static final String LOG_DIR = "logDir";

	/*
	 * Variables passed to the IPP driver. The name of the job will be stored under
	 * the key {@value #JOB_NAME}. The name of the user will be stored under the key {@value #USER_NAME}. The printer id
	 * will be stored under the key {@value #PRINTER_ID}. The path to the IPP configuration directory will be stored
	 * under the key {@value #CONFIG_DIR}, respectively the path to the IPP log files directory under the key {@value #LOG_DIR}.
	 */

	private static final String PJL_JOB_NAME = "PJL_JOBNAME";
	private final SpoolerAdapterDriver printerDriver;

	private final IPPPrinterStateService stateService;

	private final URI uri;

	private final Map<String, String> printerVariables;

	public IPPPrinterDriver(@Nonnull PrinterDescriptor aDescriptor, @Nonnull SpoolerInt aSpooler) {
		this(aDescriptor, new HashMap<>(), aSpooler);
	}

	public IPPPrinterDriver(@Nonnull PrinterDescriptor aDescriptor, @Nonnull Map<String, String> aVariables, @Nonnull SpoolerInt aSpooler) {
		this(aDescriptor, aVariables, aSpooler.getIPPPrinterStateService(), aSpooler.getConfig().getIPPConfigDirectory(),
		     aSpooler.getConfig().getIPPLogsDirectory());
	}

	public IPPPrinterDriver(@Nonnull PrinterDescriptor aDescriptor, @Nonnull Map<String, String> aVariables, @Nonnull IPPPrinterStateService aStateService, @Nonnull Path aIppConfigDir, @Nonnull Path aIppLogsDir) {
		// The driver descriptor must be an IPPPrinterDriverDescriptor, otherwise the cast throws
		// ClassCastException.
		IPPPrinterDriverDescriptor driverDescriptor = (IPPPrinterDriverDescriptor) aDescriptor.getDriverDescriptor();

		// construct URI, falling back to the default IPP port
		int port;
		// Any port that cannot be parsed, including null, falls back to the standard IPP port 631.
		try {
			port = Integer.parseInt(driverDescriptor.getPort());
		}
		catch (Exception e) {
			port = 631;
		}

		String printerURI = "ipp://" + driverDescriptor.getHostName() + ":" + port + driverDescriptor.getPath();

		try {
			uri = new URI(printerURI);
		}
		catch (URISyntaxException e) {
			// A host or path that forms an invalid URI makes construction fail.
			throw new RuntimeException(e);
		}
		printerVariables = new HashMap<>();
		// The upper-cased "PrintShow" key is tried first; an absent or blank value falls back to
		// the PJL job name, and the job name is stored only when non-blank.
		String jobName = aVariables.get("PrintShow".toUpperCase(Locale.ENGLISH));
		if ((jobName == null) || (jobName.trim().length() == 0)) {
			jobName = aVariables.get(PJL_JOB_NAME);
		}
		if ((jobName != null) && (jobName.trim().length() > 0)) {
			printerVariables.put(JOB_NAME, jobName);
		}
		// The user name is passed on only when it is present and non-blank.
		String userName = aVariables.get("USER".toUpperCase(Locale.ENGLISH));
		if ((userName != null) && (userName.trim().length() > 0)) {
			printerVariables.put(USER_NAME, userName);
		}
		// Printer id and the config and log directories are always set, whatever the caller
		// passed.
		printerVariables.put(PRINTER_ID, aDescriptor.getPrinterLocator().getPrinterID().toString());
		printerVariables.put(CONFIG_DIR, aIppConfigDir.toString());
		printerVariables.put(LOG_DIR, aIppLogsDir.toString());

		printerDriver = new SpoolerAdapterDriver(uri, printerVariables);
		stateService = aStateService;
	}

	@Override
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		printerDriver.print(aCommand, aDriverFeedback);
	}

	/**
	 * State queries reuse the same URI and variables as printing.
	 */
	public String[] getPrinterState() {
		return stateService.getPrinterState(uri, printerVariables);
	}

	public String getPrinterAttributes() {
		return stateService.getPrinterAttributes(uri, printerVariables);
	}
}
