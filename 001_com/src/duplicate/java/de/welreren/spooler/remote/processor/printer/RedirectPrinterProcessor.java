/*
 * Redirects one printer's output to another printer, or to none when no target is given. The
 * command is access-checked first, then handed to the spooler's printer manager together with an
 * optional event cause.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/** Processor for the redirectPrinter message. */

public class RedirectPrinterProcessor extends RemoteSessionMessageProcessor
{
    @SuppressWarnings("boxing")
    @Override
    public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
    {
        PrinterLocator fromLocator = new PrinterLocator(aMessage.getLongMandatory("fromPrinter"));
        // A missing "toPrinter" defaults to -1. Any negative id yields a null target locator,
        // which is passed on as is.
        Long toLocatorId = aMessage.getLong("toPrinter", -1L);
        PrinterLocator toLocator = toLocatorId >= 0 ? new PrinterLocator(toLocatorId) : null;
        // If the access check throws, nothing is redirected.
        checkAccess(aService, new RedirectPrinter_CMD(fromLocator, toLocator));
        PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();
        printerManager.redirectPrinter(fromLocator, toLocator, aMessage.get("eventCause", null, EventCause.class));
        // No reply message is built for this request.
        return null;
    }

}
