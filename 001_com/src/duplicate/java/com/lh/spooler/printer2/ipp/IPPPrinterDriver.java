/*
 * Builds an IPP print driver from a printer descriptor and the job's variables, then hands
 * printing to a SpoolerAdapterDriver and state queries to an injected IPPPrinterStateService. The
 * constructor derives one ipp URI and one variable map. Printing and both state queries share
 * them, so every call for this printer uses the same endpoint, job name, user, printer ID and
 * directory settings.
 */
package com.lh.spooler.printer2.ipp;

import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;

import de.welreren.spooler.ipp.SpoolerAdapterDriver;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class IPPPrinterDriver implements PrinterDriverInt {
  private static Logger log = Logger.getLogger("spooler.printer.driver.ipp");

  private static final String JOB_NAME = "jobname";
  private static final String USER_NAME = "username";
  private static final String CONFIG_DIR = "configDir";
  private static final String PRINTER_ID = "printerID";
  private static final String LOG_DIR = "logDir";

  private static final String PJL_JOB_NAME = "PJL_JOBNAME";

  private SpoolerAdapterDriver printerDriver;
  private final IPPPrinterStateService stateService;
  private final URI uri;
  private final Map<String, String> printerVariables;

  public IPPPrinterDriver(PrinterDescriptor aDescriptor, Map<String, String> aVariables,
      IPPPrinterStateService aStateService) {
    IPPPrinterDriverDescriptor driverDescriptor = (IPPPrinterDriverDescriptor) aDescriptor
        .getDriverDescriptor();

    int port;
    try {
      port = Integer.parseInt(driverDescriptor.getPort());
    } catch (Exception e) {
      port = 631;
    }
    String printerURI = "ipp://" + driverDescriptor.getHostName() + ":" + port
        + driverDescriptor.getPath();
    // A malformed URI is rethrown unchecked, so construction fails; the final uri field must be
    // assigned on every path that returns normally.
    try {
      uri = new URI(printerURI);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }

    printerVariables = new HashMap<String, String>();

    // The job name comes from PRINTSHOW, falling back to PJL_JOBNAME when that is absent or blank;
    // it is stored only if one of them is non-blank.
    String jobName = aVariables.get("PrintShow".toUpperCase(Locale.ENGLISH));
    if (jobName == null || jobName.trim().length() == 0) {
      jobName = aVariables.get(PJL_JOB_NAME);
    }
    if (jobName != null && jobName.trim().length() > 0) {
      printerVariables.put(JOB_NAME, jobName);
    }

    // The map may lack jobname and username, but printerID, configDir and logDir are always
    // present.
    String userName = aVariables.get("USER".toUpperCase(Locale.ENGLISH));
    if (userName != null && userName.trim().length() > 0) {
      printerVariables.put(USER_NAME, userName);
    }
    printerVariables.put(PRINTER_ID, aDescriptor.getPrinterLocator().getPrinterID()
        .toString());
    printerVariables.put(CONFIG_DIR, "../etc/ipp");
    printerVariables.put(LOG_DIR, "../log");

    printerDriver = new SpoolerAdapterDriver(uri, printerVariables);

    stateService = aStateService;
  }

  @Override
  public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback)
      throws Exception {
    printerDriver.print(aCommand, aDriverFeedback);
  }

  /**
   * Both queries pass the same URI and variables that the print adapter was built with.
   */
  public String[] getPrinterState() {
    return stateService.getPrinterState(uri, printerVariables);
  }

  public String getPrinterAttributes() {
    return stateService.getPrinterAttributes(uri, printerVariables);
  }
}
