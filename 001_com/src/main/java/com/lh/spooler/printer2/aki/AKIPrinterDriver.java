/*
 * Builds the connection settings for a remote print service from a descriptor and passes them,
 * with the print command, to the service held by the spooler singleton. A failure while handing
 * over the job is caught and reported to the feedback handler as a delivery problem, so print does
 * not throw it.
 */
package com.lh.spooler.printer2.aki;

import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.spooler.printer.aki.AKIPrinterDriverDescriptor;

import java.util.Properties;

public class AKIPrinterDriver extends AbstractPrinterDriver {
  
  private AKIPrinterDriverDescriptor descriptor = null;
  
  public AKIPrinterDriver(AKIPrinterDriverDescriptor aDescriptor) {
    descriptor = aDescriptor;
  }

  public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
    try {
      getSpooler().getEOMSPrinterService().print(aCommand, getProperties(descriptor));
    } catch (Throwable t) {
      // Catching Throwable means errors as well as exceptions end up as a delivery problem that
      // carries the cause's message.
      onJobDeliveryProblem(aDriverFeedback, aCommand.getJobLocator(), "unable to schedule aki-print-job: " + t.getMessage());
    }
  }

  private SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }

  /**
   * Returns the trimmed value, or the default when the value is null or blank; for example " abc "
   * gives "abc", and "   " or null gives the default.
   */
  private static String getCredentialValue(String aValue, String aDefault) {
    String value = aValue != null ? aValue.trim() : "";
    value = value.length() > 0 ? value : aDefault;
    return value;
  }
  private static void addCredentials(Properties aProperties, AKIPrinterDriverDescriptor aDescriptor) {
    aProperties.setProperty("eoms.invoker.user", getCredentialValue(aDescriptor.getEomsUser(), "user"));
    aProperties.setProperty("eoms.invoker.password", getCredentialValue(aDescriptor.getEomsPassword(), "password"));
  }
  /**
   * Host, port and JMS values are trimmed without a null check, so a null among them throws
   * NullPointerException; inside print that becomes a delivery problem.
   */
  public static Properties getProperties(AKIPrinterDriverDescriptor aDescriptor) {
    Properties p = new Properties();
    p.setProperty("eoms.invoker.host", aDescriptor.getEomsHost().trim());
    p.setProperty("eoms.invoker.port", aDescriptor.getEomsPort().trim());
    addCredentials(p, aDescriptor);
    p.setProperty("eoms.invoker.jms.host", aDescriptor.getJmsHost().trim());
    p.setProperty("eoms.invoker.jms.port", aDescriptor.getJmsPort().trim());
    p.setProperty("eoms.process", "aki");
    p.setProperty("eoms.process.group", "*");
    
    return p;
  }
}
