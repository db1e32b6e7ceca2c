/*
 * Answers a server-name request by sending a SetServerName_CMD back over the same connection,
 * carrying the configured spooler.server-name, or the spooler's local address as text when that
 * property is empty or unset.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.SetServerName_CMD;

public class GetServerName_CMD_Processor extends AbstractSpoolerCommandProcessor
{
  public GetServerName_CMD_Processor(Connection aConnection)
  {
    super(aConnection);
  }

  @Override
  public void processMessage(Object aMessage)
    throws Exception
  {
    String sn = Config.getProperty("spooler.server-name", "");

    // without a configured name the local address is used
    sn = sn.length() > 0 ? sn : Spooler.getSpoolerInstance().getLocalAddress().toString();

    getConnection().sendMessage(new SetServerName_CMD(sn));
  }
}
