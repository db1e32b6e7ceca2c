/*
 * Turns a page request for the job table into a call on the connection: four reserved negative
 * numbers move to the previous, next, first or last page, and any other number is shown as an
 * absolute page.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.SetCurrentPage_CMD;

public class SetCurrentPage_CMD_Processor extends AbstractSpoolerCommandProcessor
{
    public SetCurrentPage_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    public void processMessage(Object aMessage) throws Exception
    {
        SetCurrentPage_CMD cmd = (SetCurrentPage_CMD) aMessage;
        // negative page numbers select a navigation step
        switch (cmd.getPageNumber())
        {
            case -20:
                getConnection().navigateJobTableToPrevPage();
                break;

            case -10:
                getConnection().navigateJobTableToNextPage();
                break;

            case -30:
                getConnection().navigateJobTableToFirstPage();
                break;

            case -40:
                getConnection().navigateJobTableToLastPage();
                break;

            default:
                getConnection().setJobTableCurrentPage(cmd.getPageNumber());
                break;
        }
    }

}
