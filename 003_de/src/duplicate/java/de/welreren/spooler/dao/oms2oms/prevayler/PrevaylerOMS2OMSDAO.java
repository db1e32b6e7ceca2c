/*
 * Keeps the message store in Prevayler so its state survives restarts. start() builds a factory
 * over a fresh RAMOMS2OMSDAO and the base path, opens the Prevayler, and keeps the prevalent
 * system it returns as core. Adds, removes, active-message lists, nextLocator and setRAMDAO go
 * through prevayler.execute with a transaction object that calls the same method on the prevalent
 * system, so they are journaled. nextOutgoingMessage and nextIncomingMessage call core directly.
 * start() must run before any other method, because prevayler and core are null until then, and
 * stop() closes the Prevayler.
 */
package de.welreren.spooler.dao.oms2oms.prevayler;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.AddIncomingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.AddOutgoingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.GetActiveIncomingMessages_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.GetActiveOutgoingMessages_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.GetNextMessageLocator_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.RemoveIncomingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.RemoveOutgoingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.SetDAO_TX;
import de.welreren.spooler.dao.oms2oms.ram.RAMOMS2OMSDAO;
import de.welreren.spooler.oms2oms.MessageLocator;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.service.PrevaylerFactoryProvider;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

public class PrevaylerOMS2OMSDAO implements OMS2OMSDAOInt
{
  private static final Logger log = Logger.getLogger( "spooler.dao.oms2oms.prevayler" );

  private final String prevaylerBase;
  /**
   * Null until start() succeeds; stop() checks for that case.
   */
  private Prevayler<RAMOMS2OMSDAO> prevayler;
  /**
   * Cast from prevalentSystem(), so it is the instance Prevayler actually holds, which need not be
   * the object createPrevaylentSystem() built.
   */
  private RAMOMS2OMSDAO core;

  public PrevaylerOMS2OMSDAO( String aPrevaylerBase )
  {
    prevaylerBase = aPrevaylerBase;
  }

  public void start() throws Exception
  {
    // A new factory, and a new initial system, is built on each start() call.
    prevayler = getPrevaylerFactory().create();
    core = (RAMOMS2OMSDAO) prevayler.prevalentSystem();

    log.info( "started" );
  }

  public void stop()
  {
    // Guards the case where start() was never called or failed before assigning prevayler.
    if ( prevayler != null )
    {
      try
      {
        prevayler.close();
      }
      catch ( Exception e )
      {
        // Close failures are logged and swallowed, so stop() never throws and always logs
        // "stopped".
        log.error( "can't close prevayler", e );
      }
    }

    log.info( "stopped" );
  }

  public String getPrevaylerBase()
  {
    return prevaylerBase;
  }

  public Prevayler<RAMOMS2OMSDAO> getPrevayler()
  {
    return prevayler;
  }

  protected PrevaylerFactory<RAMOMS2OMSDAO> getPrevaylerFactory()
  {
    // The fresh system is only the initial state given to the factory.
    return PrevaylerFactoryProvider.getFactory( createPrevaylentSystem(), prevaylerBase, 100L );
  }

  /**
   * Protected so a subclass can supply a different initial prevalent system.
   */
  protected RAMOMS2OMSDAO createPrevaylentSystem()
  {
    return new RAMOMS2OMSDAO();
  }

  @Override
  public MessageLocator nextLocator() throws Exception
  {
    // The transaction returns the locator as its query result, which arrives as Object and is cast
    // here.
    return (MessageLocator) prevayler.execute( new GetNextMessageLocator_TX() );
  }

  @Override
  public void addOutgoingMessage( OMS2OMSMessage aMessage ) throws Exception
  {
    prevayler.execute( new AddOutgoingMessage_TX( aMessage ) );
  }

  @Override
  public void removeOutgoingMessage( OMS2OMSMessage aMessage ) throws Exception
  {
    prevayler.execute( new RemoveOutgoingMessage_TX( aMessage ) );
  }

  @Override
  public OMS2OMSMessage nextOutgoingMessage() throws Exception
  {
    // Read straight from core without a transaction, so this call is not written to the journal.
    return core.nextOutgoingMessage();
  }

  @Override
  public Collection getActiveOutgoingMessages() throws Exception
  {
    return (Collection) prevayler.execute( new GetActiveOutgoingMessages_TX() );
  }

  @Override
  public void addIncomingMessage( OMS2OMSMessage aMessage ) throws Exception
  {
    prevayler.execute( new AddIncomingMessage_TX( aMessage ) );
  }

  @Override
  public void removeIncomingMessage( OMS2OMSMessage aMessage ) throws Exception
  {
    prevayler.execute( new RemoveIncomingMessage_TX( aMessage ) );
  }

  @Override
  public OMS2OMSMessage nextIncomingMessage() throws Exception
  {
    return core.nextIncomingMessage();
  }

  @Override
  public Collection getActiveIncomingMessages() throws Exception
  {
    return (Collection) prevayler.execute( new GetActiveIncomingMessages_TX() );
  }

  public void setRAMDAO( RAMOMS2OMSDAO aDAO ) throws Exception
  {
    // Runs as a transaction, so replaying the journal calls init with the same DAO again.
    prevayler.execute( new SetDAO_TX( aDAO ) );
  }
}
