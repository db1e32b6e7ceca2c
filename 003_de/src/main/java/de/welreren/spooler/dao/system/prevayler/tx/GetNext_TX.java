/*
 * Prevayler transaction that asks the prevalent system for its next locator. The system passed in
 * must implement SystemDAOInt, or the cast throws.
 */
package de.welreren.spooler.dao.system.prevayler.tx;

import de.welreren.spooler.dao.system.SystemDAOInt;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class GetNext_TX implements TransactionWithQuery {
  private static final long serialVersionUID = 0L;

  /* (non-Javadoc)
   * @see org.prevayler.TransactionWithQuery#executeAndQuery(java.lang.Object, java.util.Date)
   */
  public Object executeAndQuery(final Object aSystem, final Date aDate) throws Exception {
    return ((SystemDAOInt)aSystem).getNext();
  }

}
