/*
 * Prevayler transaction that carries a locator and, when executed, resets the prevalent system's
 * sequence to that locator. Its query result is always null.
 */
package de.welreren.spooler.dao.system.prevayler.tx;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.dao.system.SystemDAOInt;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class ResetSequence_TX implements TransactionWithQuery {
  private static final long serialVersionUID = 0L;
  
  private final ObjectLocator locator;

  public ResetSequence_TX(final ObjectLocator aLocator) {
    // Rejecting null here fails at construction, before the transaction ever reaches Prevayler.
    if (aLocator == null)
      throw new IllegalArgumentException("locator can't be NULL");
    
    this.locator = aLocator;
  }

  /* (non-Javadoc)
   * @see org.prevayler.TransactionWithQuery#executeAndQuery(java.lang.Object, java.util.Date)
   */
  public Object executeAndQuery(final Object aSystem, final Date aDate) throws Exception {
    ((SystemDAOInt)aSystem).resetSequence(locator);
    return null;
  }

}
