/*
 * Moves the connection's job table to another page for a SetCurrentPage_CMD: the page number is
 * either one of the command's navigation constants (previous, next, first, last) or an explicit
 * page number.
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
        switch(cmd.getPageNumber())
        {
            case SetCurrentPage_CMD.NAVIGATE_PREV :
                getConnection().navigateJobTableToPrevPage();
                break;
                
            case SetCurrentPage_CMD.NAVIGATE_NEXT :
                getConnection().navigateJobTableToNextPage();
                break;
                
            case SetCurrentPage_CMD.NAVIGATE_FIRST :
                getConnection().navigateJobTableToFirstPage();
                break;
                
            case SetCurrentPage_CMD.NAVIGATE_LAST :
                getConnection().navigateJobTableToLastPage();
                break;
                
            // Any value that is not a navigation constant is passed on as an absolute page number,
            // so the constants must not coincide with real page numbers.
            default :
                getConnection().setJobTableCurrentPage(cmd.getPageNumber());
        }
    }
}
