/*
 * Contract for a sequence that hands out locators and can be reset.
 */
package de.welreren.spooler.dao.system;

import de.welreren.spooler.ObjectLocator;

public interface SystemDAOInt {
  public ObjectLocator getNext() throws Exception;
  
  public void resetSequence(ObjectLocator aLocator) throws Exception;

}
