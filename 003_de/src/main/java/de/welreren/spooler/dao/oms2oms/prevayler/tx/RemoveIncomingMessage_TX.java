/*
 * Prevayler transaction that removes one incoming message from the prevalent system, which must
 * implement OMS2OMSDAOInt. The message is serialized with it so replay removes the same one.
 */
package de.welreren.spooler.dao.oms2oms.prevayler.tx;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class RemoveIncomingMessage_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0;

  private final OMS2OMSMessage message;

  public RemoveIncomingMessage_TX( OMS2OMSMessage aMessage )
  {
    message = aMessage;
  }

  public Object executeAndQuery( Object aSystem, Date aDate ) throws Exception
  {
    ( (OMS2OMSDAOInt) aSystem ).removeIncomingMessage( message );

    // Nothing to query, so execute returns null to the caller.
    return null;
  }
}
