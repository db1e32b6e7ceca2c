/*
 * Prevayler transaction that returns nextOutgoingMessage from the prevalent system as its query
 * result, with the system cast to OMS2OMSDAOInt.
 */
package de.welreren.spooler.dao.oms2oms.prevayler.tx;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class GetNextOutgoingMessage_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0;

  public GetNextOutgoingMessage_TX()
  {
  }

  public Object executeAndQuery( Object aSystem, Date aDate ) throws Exception
  {
    return ( (OMS2OMSDAOInt) aSystem ).nextOutgoingMessage();
  }
}
