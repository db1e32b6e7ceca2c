/*
 * Replies with a SetServerName_CMD carrying the configured spooler.server-name. When that property
 * is empty or unset, it sends the spooler's local address as text instead.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.SetServerName_CMD;

public class GetServerName_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public GetServerName_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    public void processMessage(Object aMessage) throws Exception {

        String serverName = Config.getProperty("spooler.server-name", "");
        serverName = (serverName.length() > 0) ? serverName : Spooler.getSpoolerInstance().getLocalAddress().toString();

        getConnection().sendMessage(new SetServerName_CMD(serverName));
    }
}
