/*
 * Prevayler transaction that calls getActiveOutgoingMessages on the prevalent system and hands
 * that collection back as the query result of execute.
 */
package de.welreren.spooler.dao.oms2oms.prevayler.tx;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class GetActiveOutgoingMessages_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0;

  public GetActiveOutgoingMessages_TX()
  {
  }

  public Object executeAndQuery( Object aSystem, Date aDate ) throws Exception
  {
    return ( (OMS2OMSDAOInt) aSystem ).getActiveOutgoingMessages();
  }
}
