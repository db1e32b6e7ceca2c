/*
 * Prevayler transaction that returns nextLocator from the prevalent system, so issuing a locator
 * is journaled and replay repeats the call.
 */
package de.welreren.spooler.dao.oms2oms.prevayler.tx;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class GetNextMessageLocator_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0;


  public GetNextMessageLocator_TX()
  {
  }

  public Object executeAndQuery( Object aSystem, Date aDate ) throws Exception
  {
    return ( (OMS2OMSDAOInt) aSystem ).nextLocator();
  }
}
