/*
 * Passes the command's from and to locators to redirectPrinter, the from printer first. Exceptions
 * propagate to the caller, unlike the create and delete processors, which report them to the
 * client.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;

public class RedirectPrinter_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public RedirectPrinter_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        RedirectPrinter_CMD theCommand = (RedirectPrinter_CMD) theJob;

        getConnection().getSpooler().getPrinterManager().redirectPrinter((theCommand).getRedirectFrom(),
                theCommand.getRedirectTo());
    }
}
