/*
 * Wraps a prevalent sequence object in Prevayler, so that each getNext and resetSequence call runs
 * as a transaction executed by the Prevayler instance. start must run before either call: it
 * builds the Prevayler from a factory that is given the system from createPrevaylentSystem and the
 * base path. Until then, prevayler is null and the sequence calls fail. stop closes the Prevayler
 * when one exists and logs either way; it does not clear the fields.
 */
package de.welreren.spooler.dao.system.prevayler;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.dao.system.SystemDAOInt;
import de.welreren.spooler.dao.system.prevayler.tx.GetNext_TX;
import de.welreren.spooler.dao.system.prevayler.tx.ResetSequence_TX;
import de.welreren.spooler.dao.system.ram.RAMSystemDAO;
import de.welreren.spooler.service.PrevaylerFactoryProvider;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

public class PrevaylerSystemDAO implements SystemDAOInt {
  private static final Logger log = Logger.getLogger("spooler.dao.system.prevayler");
  
  private final String prevaylerBase;
  private Prevayler prevayler;
  private SystemDAOInt core;
  
  public PrevaylerSystemDAO(final String aPrevaylerBase) {
    this.prevaylerBase = aPrevaylerBase;    
  }
  
  public void start() throws Exception {
    prevayler = getPrevaylerFactory().create();
    core = (SystemDAOInt)prevayler.prevalentSystem();
    log.info("started");
  }

  public void stop() {    
    if (prevayler != null) {
      try {
        prevayler.close();
      } catch (Exception e) {
        log.error("can't close prevayler", e);
      }
    }
    log.info("stopped");
  }

  /**
   * @return Returns the prevaylerBase.
   */
  public String getPrevaylerBase() {
    return prevaylerBase;
  }

  /**
   * @return Returns the prevayler.
   */
  public Prevayler getPrevayler() {
    return prevayler;
  } 
  
  /**
   * Subclasses can override createPrevaylentSystem to change the system handed to the factory, and
   * that method is called anew on every call here.
   */
  protected PrevaylerFactory getPrevaylerFactory() {
    return PrevaylerFactoryProvider.getFactory(createPrevaylentSystem(), prevaylerBase);
  }
  
  /**
   * module can redefine this method, if it has an own PrevalentSystem.
   * Default is a simple in-memory sequence counter.
   * @return PrevalentSystem
   */
  protected Object createPrevaylentSystem() {
    return new RAMSystemDAO();
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.system.SystemDAOInt#getNext()
   */
  public ObjectLocator getNext() throws Exception {
    // The transaction, not this class, calls getNext on the prevalent system, which lets Prevayler
    // record the call and replay it.
    return (ObjectLocator)prevayler.execute(new GetNext_TX());
  }

  /* (non-Javadoc)
   * @see de.welreren.spooler.dao.system.SystemDAOInt#resetSequence(de.welreren.spooler.ObjectLocator)
   */
  public void resetSequence(ObjectLocator aLocator) throws Exception {
    prevayler.execute(new ResetSequence_TX(aLocator));
  }

}
