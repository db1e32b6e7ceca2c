/*
 * In-memory, serializable sequence counter that serves as the default prevalent system; the
 * counter is its only state.
 */
package de.welreren.spooler.dao.system.ram;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.dao.system.SystemDAOInt;

import java.io.Serializable;

public class RAMSystemDAO implements SystemDAOInt, Serializable {

  private static final long serialVersionUID = 0L;
  
  private long id = 0;
  
  public RAMSystemDAO() {
    super();
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.system.SystemDAOInt#getNext()
   */
  public ObjectLocator getNext() throws Exception {
    // Post-increment hands out the current value: starting at 0, calls yield 0, 1, 2, and after
    // resetSequence with ID 5 the next locator is 5.
    return new ObjectLocator(id++);
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.system.SystemDAOInt#resetSequence(de.welreren.spooler.ObjectLocator)
   */
  public void resetSequence(final ObjectLocator aLocator) throws Exception {
    this.id = aLocator.getID();
  }

}
