/*
 * Replaces a printer's settings with a descriptor sent by a remote session. The descriptor is read
 * from the message and wrapped in an update command for the access check. It is then validated: it
 * must carry a locator, and that locator must name a printer known to the spooler's printer
 * manager. Only then is the update applied with the optional event cause, and no reply message is
 * produced.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.command.UpdatePrinter_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class UpdatePrinterProcessor extends RemoteSessionMessageProcessor {

  public UpdatePrinterProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {

    PrinterDescriptor printerDescriptor = aMessage.getMandatory("printer", PrinterDescriptor.class);

    UpdatePrinter_CMD updatePrinter_CMD = new UpdatePrinter_CMD(printerDescriptor);
    checkAccess(aService, updatePrinter_CMD);

    PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();

    // These checks come after the access check, and both failures are reported as invalid messages
    // so the manager never receives a descriptor without a known printer.
    PrinterLocator locator = printerDescriptor.getPrinterLocator();
    if (locator == null) {
      throw new RemoteMessageProcessorException("there's no locator found in printer descriptor")
              .withDetails("no.locator.found")
              .withCode("invalid-message");
    }
    if (printerManager.findByLocator(locator) == null) {
      throw new RemoteMessageProcessorException("there's no printer with locator[" + locator + "] found")
              .withDetails("no.printer.found.by-locator")
              .with("printerLocator", locator)
              .withCode("invalid-message");
    }

    printerManager.updatePrinter(printerDescriptor, aMessage.get("eventCause", null, EventCause.class));
    return null;

  } // processSessionMessage

}
