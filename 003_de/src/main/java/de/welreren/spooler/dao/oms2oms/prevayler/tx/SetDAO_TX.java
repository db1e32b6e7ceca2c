/*
 * Prevayler transaction that loads a given RAMOMS2OMSDAO into the prevalent system through init
 * and returns that DAO as its query result.
 */
package de.welreren.spooler.dao.oms2oms.prevayler.tx;

import de.welreren.spooler.dao.oms2oms.ram.RAMOMS2OMSDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class SetDAO_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0;

  private RAMOMS2OMSDAO dao;

  public SetDAO_TX( RAMOMS2OMSDAO aDAO )
  {
    // Rejecting null here means a null DAO never reaches execute or the journal.
    if ( aDAO == null )
    {
      throw new IllegalArgumentException( "dao can not be null" );
    }

    dao = aDAO;
  }

  public Object executeAndQuery( Object aSystem, Date aDate ) throws Exception
  {
    ( (RAMOMS2OMSDAO) aSystem ).init( dao );

    // The DAO passed in, not the prevalent system, is returned.
    return dao;
  }
}
