/*
 * Receives user action messages and discards them without logging or replying.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.session.Connection;

public class LogUserAction_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public LogUserAction_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    public void processMessage(Object aMessage) throws Exception {
    }
}
