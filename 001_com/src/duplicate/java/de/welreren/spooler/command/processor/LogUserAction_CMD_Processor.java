/*
 * Accepts user-action messages and discards them: processMessage ignores its argument, sends
 * nothing back and cannot fail.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.session.Connection;

public class LogUserAction_CMD_Processor extends AbstractSpoolerCommandProcessor
{
  public LogUserAction_CMD_Processor(Connection aConnection)
  {
    super(aConnection);
  }

  @Override
  public void processMessage(Object aMessage)
    throws Exception
  {
    // user actions are not logged
  }
}
