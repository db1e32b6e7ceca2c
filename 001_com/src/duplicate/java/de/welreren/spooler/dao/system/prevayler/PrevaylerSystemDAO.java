/*
 * Keeps a system DAO's state persistent through Prevayler. start builds a Prevayler over a fresh
 * RAMSystemDAO, stored under prevaylerBase. getNext and resetSequence do not change that object
 * directly: each wraps its call in a transaction object and runs it through prevayler.execute, so
 * Prevayler journals the change. start must run before either call, since prevayler stays null
 * until then.
 */
package de.welreren.spooler.dao.system.prevayler;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.dao.system.SystemDAOInt;
import de.welreren.spooler.dao.system.prevayler.tx.GetNext_TX;
import de.welreren.spooler.dao.system.prevayler.tx.ResetSequence_TX;
import de.welreren.spooler.dao.system.ram.RAMSystemDAO;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

public class PrevaylerSystemDAO implements SystemDAOInt {

  private static final Logger log = Logger.getLogger( "spooler.dao.system.prevayler" );
  private final String prevaylerBase;
  private Prevayler prevayler;
  private SystemDAOInt core;
  
  public PrevaylerSystemDAO( String aPrevaylerBase ) {
    prevaylerBase = aPrevaylerBase;
  }

  public void start() throws Exception {
    // Prevayler rebuilds the prevalent system from what is already stored under prevaylerBase, so
    // a restart over the same base resumes earlier state.
    prevayler = getPrevaylerFactory().create();
    core = (SystemDAOInt)prevayler.prevalentSystem();
    log.info( "started" );
  }

  /**
   * Safe to call before start; a failing close is only logged, so shutdown goes on.
   */
  public void stop()   {
    if ( prevayler != null ) {
      try {
        prevayler.close();
      }
      catch ( Exception e ) {
        log.error( "can't close prevayler", e );
      }
    }
    log.info( "stopped" );
  }

  public String getPrevaylerBase() {
    return prevaylerBase;
  }

  public Prevayler getPrevayler() {
    return prevayler;
  }
  
  protected PrevaylerFactory getPrevaylerFactory() {
    PrevaylerFactory factory = new PrevaylerFactory();
    factory.configurePrevalentSystem( createPrevaylentSystem() );
    factory.configurePrevalenceBase( prevaylerBase );
    factory.configureTransactionFiltering( false );
    return factory;
  }
  
  /**
   * Overridable hook; start casts the result to SystemDAOInt, so any replacement must implement
   * that interface.
   */
  protected Object createPrevaylentSystem() {
    return new RAMSystemDAO();
  }

  public ObjectLocator getNext() throws Exception {
    // The cast relies on GetNext_TX returning an ObjectLocator from execute.
    return (ObjectLocator) prevayler.execute( new GetNext_TX() );
  }

  public void resetSequence( ObjectLocator aLocator ) throws Exception {
    prevayler.execute( new ResetSequence_TX( aLocator ) );
  }

}
