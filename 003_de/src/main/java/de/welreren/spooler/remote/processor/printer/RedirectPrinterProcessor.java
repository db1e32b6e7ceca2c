/*
 * Redirects one printer's output to another printer, or to none, for a remote session. Both
 * locators go into a redirection command that passes the access check before the printer manager
 * makes the change. Redirection failures reported by the manager become an error reply instead of
 * propagating, and success yields no reply.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.PrinterRedirectionException;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import javax.annotation.Nonnull;

public class RedirectPrinterProcessor extends RemoteSessionMessageProcessor {

  public RedirectPrinterProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(@Nonnull RemoteMessageService aService,
                                             @Nonnull RemoteMessage aMessage) throws Exception {
    PrinterLocator fromLocator = new PrinterLocator(aMessage.getLongMandatory("fromPrinter"));
    // The target is optional and any negative ID means no target: a missing toPrinter gives -1 and
    // so a null toLocator, while toPrinter 7 gives a locator for 7.
    Long toLocatorId = aMessage.getLong("toPrinter", -1L);
    PrinterLocator toLocator = toLocatorId >= 0 ? new PrinterLocator(toLocatorId) : null;

    RedirectPrinter_CMD redirectPrinterCmd = new RedirectPrinter_CMD(fromLocator, toLocator);
    checkAccess(aService, redirectPrinterCmd);

    PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();

    try {
      printerManager.redirectPrinter(fromLocator, toLocator, aMessage.get("eventCause", null, EventCause.class));

    } catch (PrinterRedirectionException e) {
      Long eToLocatorId = null;
      PrinterLocator eToLocator = e.getTo();
      if (eToLocator != null) {
        eToLocatorId = eToLocator.getPrinterID();
      }

      // The error reply is tied to the request by its correlation ID, and toPrinter is set only
      // when the exception carries a target locator.
      return new RemoteMessage()
          .withType("error")
          .withErrorCode(getErrorCode(e.getType()))
          .with("fromPrinter", e.getFrom().getPrinterID())
          .withOptional("toPrinter", eToLocatorId)
          .withMessage(e.getMessage())
          .withCorrelationID(aMessage);
    }

    return null;

  } // processSessionMessage

  /**
   * Maps each redirection failure type to its wire error code, and any type not listed here falls
   * back to undefined.
   */
  @Nonnull
  private static String getErrorCode(@Nonnull PrinterRedirectionException.Type aErrorType) {
    switch (aErrorType) {
      case REDIRECTION_LOOP:
        return "redirection-loop";
      case FROM_PRINTER_NOT_FOUND:
        return "from-printer-not-found";
      case TO_PRINTER_NOT_FOUND:
        return "to-printer-not-found";
      default:
        return "undefined";
    }
  } // getErrorCode

}
